/*
 * Takes a user through paying for a course series from their in-app wallet. onCreate reads the
 * cached wallet balance from preferences, and onCreateView compares it with the "amount" argument
 * to choose the prompt. onClick repeats that comparison and either calls enrollForCourse or opens
 * LoadWalletFragment with a copy of the arguments. enrollForCourse sends the request, branches on
 * the returned status code, and on success writes the reduced balance back to the same preference
 * key. A balance that cannot be read is treated as enough, so in that case the server decides.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.messaging.JambiteCourseModuleItemRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class EnrollCourseSeriesDetailFragment extends Fragment implements View.OnClickListener {
	private static final String TAG = "TopicListFragment";
	private Menu optionsMenu;
	private Bundle bundle;
	int replyOffset = 0;
	boolean stillMoreReplies = false;
	private long rowId;
	private TextView subjectForum;
	private TextView walletBalance;
	private TextView courseTitle;
	private TextView courseCost;
	private TextView paymentDescription;
	private Button continueToPay;
	private Button cancel;
	private TextView noItem;

	ProgressDialog progressDialog;
	private Spinner spinner;
	private ListView topicListView;
	private List<JambiteCourseModuleItemRS> forumItemList = new ArrayList<JambiteCourseModuleItemRS>();
	ImageLoader imageLoader;
	private Double balance;
	RestClient rs;
	Boolean isTopicStillLoading=false;
	Boolean isCategoryStillLoading=false;
	private int forumId;
	public int index=-1;
	private int top=0;
	
	/**
	 * Values compared with MessageRS.getStatus() in enrollForCourse; any status other than 1 or 0,
	 * including -1, goes to the generic error branch.
	 */
	static final int COURSE_SUBSCRIPTION_ERROR_STATUS = -1;
	static final int COURSE_SUBSCRIPTION_INSUFFICIENT_BALANCE_STATUS = 0;
	static final int COURSE_SUBSCRIPTION_SUCCESS_STATUS = 1;
	
	private TableRow table;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The Application object doubles as the REST client, holding the API service and the
		// preference helpers used throughout.
		rs=(RestClient) getActivity().getApplication();
		bundle = getArguments();
		// Any failure here, whether a missing key or a non-numeric value, leaves balance null,
		// which later code reads as unknown rather than zero.
		try {
			balance=Double.parseDouble(rs.loadSavedPreferences(this.getActivity(),"wallet_balance"));
		}catch (Exception e){
			balance=null;
		}
		// Retaining the instance keeps balance, the arguments reference and the client across
		// configuration changes instead of recreating them.
		setRetainInstance(true);
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.learn_courses_enroll,
				container, false);
		
		courseTitle = (TextView) rootView.findViewById(R.id.courseTitle);
		courseTitle.setText(bundle.getString("courseTitle").toString().toUpperCase());
		walletBalance = (TextView) rootView.findViewById(R.id.walletBalance);
		// The balance is cut to whole units by intValue, so a stored 1500.75 shows as 1500; an
		// unknown balance shows as 0 here even though it is treated as sufficient below.
		walletBalance.setText("Wallet Balance : "+	(balance==null ? Html.fromHtml("&#8358;0") : Html.fromHtml("&#8358;"+Integer.toString(balance.intValue())))
				);
		courseCost = (TextView) rootView.findViewById(R.id.courseCost);
		courseCost.setText(
				"Course Cost : "+Html.fromHtml("&#8358;"+Integer.toString(bundle.getInt("amount")))
				);
		paymentDescription = (TextView) rootView.findViewById(R.id.paymentDescription);
		// Same three-way test as onClick: an unknown balance or one of at least the course amount
		// gets the deduction notice, and anything lower gets the load-wallet notice. For example,
		// a balance of 500 with an amount of 1000 takes the last branch.
		if (balance == null){
			paymentDescription.setText("To gain full access to this course, N"+Integer.toString(bundle.getInt("amount"))+" would be deducted from you jambite wallet. Please click on the CONTNUE button to proceed");
		} else if (balance >= bundle.getInt("amount")){
			paymentDescription.setText("To gain full access to this course, N"+Integer.toString(bundle.getInt("amount"))+" would be deducted from you jambite wallet. Please click on the CONTNUE button to proceed");
		} else {
			paymentDescription.setText("You do not have enough money in your jambite wallet to pay for this course. Please click on the CONTINUE button to load your wallet. and then come back to subscribe for this course");
		}
		continueToPay = (Button) rootView.findViewById(R.id.continueToPay);
		continueToPay.setOnClickListener(this);
		cancel = (Button) rootView.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		
		// Built once per view and shown by enrollForCourse and follow; it is non-cancelable so the
		// user cannot dismiss it while a request is pending.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Processing");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		
		
		return rootView;
	}
	
	@Override
	public void onResume(){
		super.onResume();
	}
	
	@Override
	public void onSaveInstanceState(Bundle saved_instance){
		super.onSaveInstanceState(saved_instance);
	}
	
	@Override
	public void onPause(){
		super.onPause();
	}
	
	@Override
	public void onDestroy(){
		super.onDestroy();
	}
	
	@Override
	public void onClick(View v) {
	    
	    // Any view other than continueToPay, which here is the cancel button, just navigates back.
	    if (v.getId() == R.id.continueToPay){
	    	if (balance == null){
		    	enrollForCourse();
		    } else if (balance >=  bundle.getInt("amount")){
		    	enrollForCourse();
		    } else{
		    	LoadWalletFragment frag = new LoadWalletFragment();
				Bundle b = new Bundle();
				// The wallet screen receives a copy of this fragment's arguments, so course,
				// courseTitle and amount travel with it.
				b.putAll(bundle);
				frag.setArguments(b);
				((FragmentContainerActivity)getActivity()).replaceFragment(frag);
		    }
	    } else {
	    	((FragmentContainerActivity)getActivity()).goBack();
	    }
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	optionsMenu = menu;
		inflater.inflate(R.menu.review_menu, menu);
		// All four actions from the shared review menu are hidden, leaving this screen with no
		// menu actions of its own.
		if (menu != null){
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
    }
	
	public void enrollForCourse(){
			progressDialog.show();
			// The credentials are sent as a Basic authorization header and the course id comes
			// from the "course" argument; the callbacks run after the request completes, possibly
			// when the fragment is no longer shown.
			rs.apiService.enrollForCourseSeries("Basic "+Utils.loadCredentials(this.getActivity().getApplicationContext()),bundle.getInt("course"),new Callback<MessageRS>() {

				@Override
				public void failure(RetrofitError error) {
					// The dialog is dismissed before the UI check so it never stays up, while the
					// error popup is shown only if the fragment is still on screen.
					EnrollCourseSeriesDetailFragment.this.progressDialog.cancel();
					if(Utils.isFragmentUIActive(EnrollCourseSeriesDetailFragment.this)){
						rs.displayError(getActivity(), error);
					}
				}

				@Override
				public void success(MessageRS result, Response response) {
					EnrollCourseSeriesDetailFragment.this.progressDialog.cancel();
					// A null result only dismisses the dialog; no message is shown.
					if(result!=null){
						if(result.getStatus()==COURSE_SUBSCRIPTION_SUCCESS_STATUS){
							if(Utils.isFragmentUIActive(EnrollCourseSeriesDetailFragment.this)){
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

								builder.setTitle("Subscription Successful");
								builder.setCancelable(false);
								builder.setMessage("N"+Integer.toString(bundle.getInt("amount"))+" has been deducted from your jambite wallet for accessing this course");
								builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										    @Override
										    public void onClick(DialogInterface dialog, int id) {
										    	dialog.cancel();
										    	// Marks the subscription active in the argument
										    	// bundle this fragment holds, so code that reads
										    	// those arguments after going back can see the new
										    	// status.
										    	bundle.putString("subStatus", "Active");
										    	// No saved balance means there is nothing to update locally
										    	if (balance != null){
										    		// The local copy is reduced by the course price in
										    		// whole units. For example, a saved 2500.0 and an
										    		// amount of 1000 store "1500"; the server's balance
										    		// is not fetched.
										    		String remaining = Integer.toString(balance.intValue()-bundle.getInt("amount")) ;
										    		rs.savePreferences(getActivity(),"wallet_balance",remaining );
										    	}
										    	((FragmentContainerActivity)getActivity()).goBack();
										    }
										});			
								builder.show();
							}
						}else if(result.getStatus()==COURSE_SUBSCRIPTION_INSUFFICIENT_BALANCE_STATUS){
							if(Utils.isFragmentUIActive(EnrollCourseSeriesDetailFragment.this)){
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

								builder.setTitle("Subscription Not Successful");
								builder.setMessage("Sorry you don't have enough in your jambite wallet to pay for this course");
							
								// Opens the wallet screen with a copy of the arguments, the same
								// as the low-balance path in onClick.
								builder.setPositiveButton("REFILL WALLET",
												new DialogInterface.OnClickListener() {
												    @Override
												    public void onClick(DialogInterface dialog, int id) {
												    	dialog.cancel();
												    	LoadWalletFragment frag = new LoadWalletFragment();
														Bundle b = new Bundle();
														b.putAll(bundle);
														frag.setArguments(b);
														((FragmentContainerActivity)getActivity()).replaceFragment(frag);
												    }
												});
	
								builder.setNegativeButton("CANCEL",
												new DialogInterface.OnClickListener() {
												    @Override
												    public void onClick(DialogInterface dialog, int id) {
												    	dialog.cancel();
												    }
												});
								builder.show();
							}
						}else{
							if(Utils.isFragmentUIActive(EnrollCourseSeriesDetailFragment.this)){
								// Here the server's error text is shown, not the transport error
								// used in failure.
								rs.displayError(getActivity(), result.getError());
							}
						}
						}
								}});
	}
	
	public void follow(Long id){
			progressDialog.show();
			// Follows the course with the given id. On a successful response the course module
			// list replaces the content frame and is pushed on the back stack, so back returns
			// here.
			rs.apiService.followCourse("Basic "+Utils.loadCredentials(this.getActivity().getApplicationContext()),id,new Callback<MessageRS>() {

				@Override
				public void failure(RetrofitError error) {
					if(Utils.isFragmentUIActive(EnrollCourseSeriesDetailFragment.this)){
						progressDialog.cancel();
						rs.displayError(getActivity(), error);
					}
				}

				@Override
				public void success(MessageRS result, Response response) {
					if(Utils.isFragmentUIActive(EnrollCourseSeriesDetailFragment.this)){
					progressDialog.cancel();
					if(result.getSuccess()){
						LearnCourseListModuleFragment frag = new LearnCourseListModuleFragment();
						Bundle b = new Bundle();
						b.putAll(bundle);
						frag.setArguments(b);
						FragmentManager fm = getFragmentManager();
						FragmentTransaction transaction = fm
								.beginTransaction();
						transaction.replace(R.id.frame_container, frag);
						transaction.addToBackStack(null);
						transaction.commit();
					}
					}
				}});
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int menuId=item.getItemId();
		
		// Every item, search included, ends in the superclass handler; the search case only breaks
		// out first.
		switch (menuId) {
		case R.id.action_search:
			break;
		default:
			return super.onOptionsItemSelected(item);
		}
		
		return super.onOptionsItemSelected(item);
	}
}
