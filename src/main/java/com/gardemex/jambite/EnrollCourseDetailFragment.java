/*
 * Shows a course-enrollment screen that pays for access from the user's wallet. onCreate reads the
 * saved pricing config, the plan list passed as JSON in the arguments, and the saved wallet
 * balance. onCreateView then builds either a radio list of time-based plans or a single one-time
 * cost, plus a message chosen by balance. The CONTINUE button leads to a confirmation sheet and
 * then enrollForCourseTimebased, straight to enrollForCourseOneTime, or to LoadWalletFragment when
 * the balance is short. Both enroll calls share progressDialog, and on success they log an
 * analytics event, mark the arguments subStatus Active, store a reduced balance locally and go
 * back.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.messaging.CourseSubscriptionRS;
import com.gardemex.jambite.messaging.JambiteCourseModuleItemRS;
import com.gardemex.jambite.messaging.JambiteCoursePlanItemRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Implements OnClickListener itself, so the CONTINUE and cancel buttons share one onClick that
 * branches on the view id.
 */
public class EnrollCourseDetailFragment extends Fragment implements OnClickListener{
	private static final String TAG = "TopicListFragment";
	ImageLoader imageLoader;
	private ListView topicListView;	
	private TextView courseTitle,walletBalance,paymentDescription;	
	private Button continueToPay,cancel;
	private TextView subjectForum;
	private TextView noItem;	
	private TableRow table;
	private Menu optionsMenu;	
	private TextView courseCost;
	private Spinner spinner;
	private int forumId;
	private Bundle bundle;
	private long rowId;
	ProgressDialog progressDialog;
	boolean progressShowing = false;
	private TextView subscriptionPlanLabel;
	private RadioGroup subscriptionPlanLayout;
    /**
     * Deserialized from the "plans" string argument and read only when useplan is true.
     */
    ArrayList<JambiteCoursePlanItemRS> plans;
	RestClient rs;
	/**
	 * Null when the saved "wallet_balance" preference is missing or not a number; every balance
	 * check below treats null as enough and sends the request to the server.
	 */
	private Double balance;
	public String appname;
	String coursePricingConfig;
	private List<JambiteCourseModuleItemRS> forumItemList = new ArrayList<>();
	Boolean isTopicStillLoading = Boolean.FALSE;
	Boolean isCategoryStillLoading = Boolean.FALSE;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        // The Application object is cast to RestClient, which supplies preferences, the API
        // service and error display.
        rs = (RestClient) getActivity().getApplication();
        bundle = this.getArguments();
        coursePricingConfig = rs.loadSavedPreferences(rs, getString(R.string.COURSE_PRICING_CONFIG_KEY));
        // The TypeToken captures the generic list type, so Gson builds JambiteCoursePlanItemRS
        // objects; gson is a field initializer and is ready before onCreate runs.
        plans = gson.fromJson(bundle.getString("plans"), new TypeToken<ArrayList<JambiteCoursePlanItemRS>>(){}.getType());
        // Plans are used only when the saved config is exactly "Timebased" and at least one plan
        // arrived; for example, "Timebased" with an empty list falls back to one-time pricing with
        // the "amount" argument.
        useplan = coursePricingConfig.equals("Timebased") && plans.size() > 0;
		try{
			// Any parse failure, including a missing preference, leaves balance null rather than
			// zero.
			balance = Double.parseDouble(rs.loadSavedPreferences(getActivity(), "wallet_balance"));
		}catch(Exception e){
			balance = null;
		}
        setRetainInstance(true); //this will prevent the fragment to be recreated on configuration changes

	    imageLoader = new ImageLoader(getActivity().getApplicationContext());
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
	    // Not cancelable, so the user cannot dismiss the spinner while a request is running.
	    // Built for the current activity whenever the view is created, since this fragment is retained.
	    progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Processing");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        // Re-shows the spinner if a request was still running when the previous view was
        // destroyed, using the flag stored in onDestroyView.
        if(progressShowing)
        {
            progressDialog.show();
        }
		View rootView = inflater.inflate(R.layout.learn_courses_enroll, container, false);
		courseTitle = (TextView) rootView.findViewById(R.id.courseTitle);
		courseTitle.setText(bundle.getString("courseTitle").toString().toUpperCase());	
		walletBalance = (TextView) rootView.findViewById(R.id.walletBalance);
		// The balance is truncated by intValue, so 1499.75 shows as 1499 after the naira sign, and
		// a null balance shows 0.
		walletBalance.setText("Wallet Balance : "+(balance == null ? Html.fromHtml("&#8358;0") : Html.fromHtml("&#8358;"+Integer.toString(balance.intValue()))));
		subscriptionPlanLabel = (TextView) rootView.findViewById(R.id.subscriptionPlanLabel);
		subscriptionPlanLayout = (RadioGroup) rootView.findViewById(R.id.subscriptionPlanLayout);
		courseCost =  (TextView) rootView.findViewById(R.id.courseCost);
		if(useplan)
		{
			courseCost.setVisibility(View.GONE);
			subscriptionPlanLabel.setVisibility(View.VISIBLE);
			// Adds one radio button per plan; the loop index is copied into a final local so each
			// listener writes its own position into selectedPlanIndex.
			for (int i=0;i < plans.size();i++)
			{
   			    final int index = i;
			    RadioButton button = new RadioButton(getActivity());
			    button.setText(Html.fromHtml(plans.get(i).getDescription()+" - &#8358;" + plans.get(i).getRate()));
			    button.setTextColor(Color.parseColor("#616161"));
			    button.setOnClickListener(new OnClickListener() {
                    @Override
					public void onClick(View v) {
						selectedPlanIndex = index;                        
					}
				});
			    subscriptionPlanLayout.addView(button);
			}
			// Checks the button at selectedPlanIndex, which starts at 0 and is kept across
			// recreation because the fragment is retained, so the first plan is preselected or an
			// earlier pick is restored.
			subscriptionPlanLayout.check(subscriptionPlanLayout.getChildAt(selectedPlanIndex).getId());
			subscriptionPlanLayout.setVisibility(View.VISIBLE);
		}else{
			courseCost.setText("Course Cost : " + Html.fromHtml("&#8358;"+Integer.toString(bundle.getInt("amount"))));
			courseCost.setVisibility(View.VISIBLE);
			subscriptionPlanLabel.setVisibility(View.GONE);
			subscriptionPlanLayout.setVisibility(View.GONE);
		}

	    appname = getString(R.string.app_name);
		if("jambite".equals("examday2"))
		{
		    appname = getString(R.string.app_name_examday);
		}

	    // cost mirrors the "amount" argument; the one-time flows below read
	    // bundle.getInt("amount") directly.
	    cost = bundle.getInt("amount");

		paymentDescription = (TextView) rootView.findViewById(R.id.paymentDescription);
		if(useplan)
		{
			paymentDescription.setText("To gain  access to this course, please select a plan below and click the CONTINUE button and the  amount associated with that plan would be deducted from your "+appname+" wallet.");

		}
		else
		{
			// A null balance or a balance of at least the amount promises the deduction; for
			// example, a balance of 300 against an amount of 500 tells the user to load the wallet
			// first.
			if(balance == null)
			{	
			   paymentDescription.setText("To gain full access to this course, N"+Integer.toString(bundle.getInt("amount"))+" would be deducted from your "+appname+" wallet. Please click on the CONTNUE button to proceed");
			}
			else
			if(balance >= bundle.getInt("amount"))
			{
			   paymentDescription.setText("To gain full access to this course, N"+Integer.toString(bundle.getInt("amount"))+" would be deducted from you "+appname+" wallet. Please click on the CONTNUE button to proceed");
			}
			else
			{
			   paymentDescription.setText("You do not have enough money in your "+appname+" wallet to pay for this course. Please click on the CONTINUE button to load your wallet. and then come back to subscribe for this course");
			}
		}
		
		continueToPay = (Button) rootView.findViewById(R.id.continueToPay);
		continueToPay.setOnClickListener(this);
		
		cancel = (Button) rootView.findViewById(R.id.cancel);
		cancel.setOnClickListener(this);
		
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	@Override
	public void onSaveInstanceState(Bundle saved_instance) {
		super.onSaveInstanceState(saved_instance);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onDestroyView() {
		// Records whether a request is in flight before dismissing the dialog tied to the old
		// activity, so the next onCreateView can show a fresh one.
		progressShowing = progressDialog.isShowing();
		progressDialog.dismiss();
		super.onDestroyView();
	}
	
	@Override
	public void onDestroy() {
        super.onDestroy();  
	}
	public int cost = 0;
	public int index = -1;

	/**
	 * Position in plans picked through the radio buttons, defaulting to the first plan.
	 */
	int selectedPlanIndex = 0;
	/**
	 * Shows a non-cancelable sheet with the plan price. Only its subscribe button calls
	 * enrollForCourseTimebased, after dismissing the sheet, so cancelling sends no request.
	 */
	public void showTimebasedWarning(final JambiteCoursePlanItemRS plan)
	{
        final Dialog warningDialog = new Dialog(getActivity(),R.style.MaterialDialogSheet);
        View view = getActivity().getLayoutInflater().inflate(R.layout.subscription_warning_layout, null);
        TextView price = (TextView) view.findViewById(R.id.price);
        Button sub = (Button) view.findViewById(R.id.startSub);
        Button cancel = (Button) view.findViewById(R.id.cancel);
        price.setText("Price : "+Html.fromHtml("&#8358;") + plan.getRate());
        sub.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				warningDialog.dismiss();
				enrollForCourseTimebased(plan);
			}
		});
        cancel.setOnClickListener(new OnClickListener(){
			@Override
			public void onClick(View arg0) {
				warningDialog.dismiss();
			}	
        });
        
        warningDialog.setContentView(view);
        warningDialog.setCancelable(false);
	    warningDialog.show();
	}
	
	private int top = 0;
	
	/**
	 * Set once in onCreate; it decides both the layout and which enroll path onClick takes.
	 */
	boolean useplan = false;
	@Override
	public void onClick(View v) {
		// Any other clicked view, which is the cancel button, returns to the previous screen.
		if(v.getId() == R.id.continueToPay)
		{
			if(useplan)
			{
			  // The selected plan's rate is compared with the balance; for example, a rate of 1000
			  // with a balance of 800 opens the insufficient-balance dialog instead of the
			  // confirmation sheet.
			  JambiteCoursePlanItemRS plan = plans.get(selectedPlanIndex);
			  if(plan!=null)
			  {
				  if(balance ==null)
				  {
					  showTimebasedWarning(plan);
				  }
				  else
				  if(balance >= plan.getRate())
				  {			  
				     showTimebasedWarning(plan);
				  }
				  else
				  {
					AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
		            builder.setTitle("Wallet balance Insufficient");
		            builder.setMessage("Sorry you don't have enough in your "+appname+" wallet to subscribe to this plan");			            
		            builder.setPositiveButton("REFILL WALLET", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
						    LoadWalletFragment frag = new LoadWalletFragment();
							Bundle b = new Bundle();							
							b.putString("itemName", bundle.getString("courseTitle").toString().toUpperCase());
							b.putString("itemId", Integer.toString(bundle.getInt("course")));
							b.putString("itemType", "Course");
							// putAll runs after the three item keys are set, so any same-named
							// keys in the original arguments replace them.
							b.putAll(bundle);							
							frag.setArguments(b);
		                    ((FragmentContainerActivity)getActivity()).replaceFragment(frag);
		                }
		            });
		            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
		                @Override
		                public void onClick(DialogInterface dialog, int id) {
		                    dialog.cancel();
		                }
		            });
		            builder.show();

				  }
			  }
			  else
			  {
				  rs.displayError(getActivity(), "Please select a plan");
			  }
			}
			else
			{
				// One-time pricing skips the confirmation sheet: a null or large enough balance
				// calls the server at once, and anything lower goes straight to the wallet screen.
				if(balance == null)
				{
				   enrollForCourseOneTime();
				}
				else
				if(balance >= bundle.getInt("amount"))
				{
				   enrollForCourseOneTime();
				}
				else
				{
				    LoadWalletFragment frag = new LoadWalletFragment();
		    		Bundle b = new Bundle();
					b.putString("itemName", bundle.getString("courseTitle").toString().toUpperCase());
					b.putString("itemId", Integer.toString(bundle.getInt("course")));
					b.putString("itemType", "Course");
					b.putAll(bundle);					
					
					frag.setArguments(b);                           			    
					((FragmentContainerActivity)getActivity()).replaceFragment(frag);
				}
			}
		}else{
            ((FragmentContainerActivity)getActivity()).goBack();
		}
	}
	
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        optionsMenu = menu;
        // Reuses the review menu but hides all four of its actions on this screen.
        inflater.inflate(R.menu.review_menu, menu);
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_add_review).setVisible(false);
            menu.findItem(R.id.action_add_topic).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }
    
	/**
	 * Sends the saved credentials as Basic auth together with the course id. Both callbacks cancel
	 * the spinner first. Status 1 means success, status 0 is shown as insufficient funds, and any
	 * other status displays result.getError(). A null result only closes the spinner.
	 */
	public void enrollForCourseOneTime()
	{
	    progressDialog.show();
		rs.apiService.enrollForCourseOneTime("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()), bundle.getInt("course"), new Callback<MessageRS>() {
			
			@Override
			public void failure(RetrofitError arg0) {
        	    progressDialog.cancel();
	   			// Shows the network error only when Utils.isFragmentUIActive passes for this
	   			// fragment.
	   			if(Utils.isFragmentUIActive(EnrollCourseDetailFragment.this))
	   			{	
				   rs.displayError(getActivity(), arg0);
	   			}
			}

			@Override
			public void success(MessageRS result, Response arg1) {
        	    progressDialog.cancel();
				if(result != null)
				{
					if(result.getStatus() == 1)
					{						
				        // Spaces and colons in the event name become underscores and the text is
				        // lowercased; for example, "Course Enrollment: Paid" becomes
				        // "course_enrollment__paid".
				        String eventName = getString(R.string.courseEnrollment).replaceAll(" ", "_").toLowerCase().replaceAll(":", "_").toLowerCase();
				        final Bundle fBundle = new Bundle();
						fBundle.putString("course",bundle.getString("courseTitle").toString());
						fBundle.putString("subscription_type", "OneTime");
						// The phone is optional, and any exception while reading the current user
						// just leaves user_phone out.
						try{fBundle.putString("user_phone", rs.getCurrentUser().getPhone());} catch (Exception e) {}
						fBundle.putString("subscription_plan", "OneTime");
						fBundle.putString("subscription_amount", Integer.toString(bundle.getInt("amount")));
						fBundle.putInt("value", bundle.getInt("amount"));						
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
						mFirebaseAnalytics.logEvent(eventName, fBundle);
					    
		            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    			builder.setTitle("Subscription Successful");
		    			builder.setCancelable(false);
			            builder.setMessage("\u20A6"+bundle.getInt("amount")+" has been deducted from your "+appname+" wallet for accessing this course");
		    			
			            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
							    // Changes this fragment's arguments Bundle in place, so any holder
							    // of that same Bundle sees the Active status after goBack.
							    bundle.putString("subStatus", "Active");	
							    // The stored balance is reduced locally instead of being fetched
							    // again: 1500 minus 500 saves "1000", and a null balance counts as
							    // 0, so it can save "-500".
							    String remaining = Integer.toString((balance == null ? 0 : balance.intValue()) - bundle.getInt("amount"));							
				    			rs.savePreferences(getActivity(), "wallet_balance", remaining);		
		                        ((FragmentContainerActivity)getActivity()).goBack();
			                }
			            });
		                builder. show();

					}
					else
					if(result.getStatus() == 0)
					{
		            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    			builder.setTitle("Subscription Not Successful");
			            builder.setMessage("Sorry you don't have enough in your "+appname+" wallet to pay for this course");
			            builder.setPositiveButton("REFILL WALLET", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
							    LoadWalletFragment frag = new LoadWalletFragment();
					    		Bundle b = new Bundle();
								// This refill path passes only the original arguments, without the
								// itemName, itemId and itemType keys that the pre-check paths add.
								b.putAll(bundle);
								frag.setArguments(b);                           			    
			                    ((FragmentContainerActivity)getActivity()).replaceFragment(frag);
			                }
			            });
			            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
			                }
			            });
			            builder.show();
					}
					else
		               rs.displayError(getActivity(), result.getError());
				}	
			}
		});
	}
	Gson gson = new Gson();
	/**
	 * Follows the same flow as the one-time enrollment, but also sends the plan id, reports the
	 * plan description and rate to analytics, and on success records the remaining time returned
	 * by the server.
	 */
	public void enrollForCourseTimebased(final JambiteCoursePlanItemRS plan)
	{
	    progressDialog.show();
		rs.apiService.enrollForCourseTimeBased("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()), bundle.getInt("course"), plan.getId(), new Callback<CourseSubscriptionRS>() {
			@Override
			public void failure(RetrofitError arg0) {
        	    progressDialog.cancel();
	   			if(Utils.isFragmentUIActive(EnrollCourseDetailFragment.this))
	   			{	
				   rs.displayError(getActivity(), arg0);
	   			}
			}

			@Override
			public void success(final CourseSubscriptionRS result, Response arg1) {
        	    progressDialog.cancel();
				if(result != null)
				{
					if(result.getStatus() == 1)
					{
				        String eventName = getString(R.string.courseEnrollment).replaceAll(" ", "_").toLowerCase().replaceAll(":", "_").toLowerCase();
				        final Bundle fBundle = new Bundle();
						fBundle.putString("course",bundle.getString("courseTitle").toString());
						fBundle.putString("subscription_type", "Timebased");
						fBundle.putString("subscription_plan", plan.getDescription());
						fBundle.putString("subscription_amount", Integer.toString(plan.getRate()));						
						try{fBundle.putString("user_phone", rs.getCurrentUser().getPhone());} catch (Exception e) {}
						fBundle.putInt("value", plan.getRate());						
						FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
						mFirebaseAnalytics.logEvent(eventName, fBundle);	
		            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    			builder.setTitle("Subscription Successful");
		    			builder.setCancelable(false);
			            builder.setMessage("\u20A6"+plan.getRate()+" has been deducted from your "+appname+" wallet for accessing this course");
			            builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
							    bundle.putString("subStatus", "Active");	
							    // The remaining subscription time comes from the server response
							    // and is not computed from the plan.
							    bundle.putLong("subscriptionTimeLeft", result.getTimeLeft());
							    // For example, a balance of 2000 and a plan rate of 1200 save
							    // "800"; a null balance would save "-1200".
							    String remaining = Integer.toString((balance == null ? 0 : balance.intValue()) - plan.getRate());							
				    			rs.savePreferences(getActivity(), "wallet_balance", remaining);
		                        ((FragmentContainerActivity)getActivity()).goBack();

			                }
			            });
					    
		                builder. show();

					}
					else
					if(result.getStatus() == 0)
					{
		            	AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    			builder.setTitle("Subscription Not Successful");
			            builder.setMessage("Sorry you don't have enough in your "+appname+" wallet to pay for this course");
			            builder.setPositiveButton("REFILL WALLET", new DialogInterface.OnClickListener() {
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
			            builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
			                @Override
			                public void onClick(DialogInterface dialog, int id) {
			                    dialog.cancel();
			                }
			            });
			            builder.show();
					}
					else{
		               rs.displayError(getActivity(), result.getError());
					}
				}	
			}
		});
	}
	
	int replyOffset = 0;
	boolean stillMoreReplies = false;
    /**
     * Asks the server to follow the course with the given id. On result.getSuccess() it opens
     * LearnCourseListModuleFragment with a copy of the arguments, replacing frame_container and
     * adding the transaction to the back stack so Back returns here.
     */
    public void follow(Long id)
    {
	    progressDialog.show();
    	rs.apiService.followCourse("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()),id,new Callback<MessageRS>() {
			@Override
			public void failure(RetrofitError arg0) {
	   			// The spinner is cancelled only while the fragment UI is active, in both the
	   			// failure and the success path.
	   			if(Utils.isFragmentUIActive(EnrollCourseDetailFragment.this))
	   			{	
            	   progressDialog.cancel();
        		   rs.displayError(getActivity(), arg0);
	   			}
			}

			@Override
			public void success(MessageRS result, Response arg1) {
	   			if(Utils.isFragmentUIActive(EnrollCourseDetailFragment.this))
	   			{
            	   progressDialog.cancel();
            	   // Success is read from getSuccess here, not from the status codes the enroll
            	   // calls use.
            	   if(result.getSuccess())
            	   {
	 				    LearnCourseListModuleFragment frag = new LearnCourseListModuleFragment();
						Bundle b = new Bundle();
						b.putAll(bundle);
						frag.setArguments(b);
						FragmentManager fm = getFragmentManager();
						FragmentTransaction transaction = fm.beginTransaction();
	                    transaction.replace(R.id.frame_container, frag);
	                    transaction.addToBackStack(null);
	                    transaction.commit();
            	   }
	   			}
			}
		});
    }
	
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        item.getItemId();
        return super.onOptionsItemSelected(item);
    }
}
