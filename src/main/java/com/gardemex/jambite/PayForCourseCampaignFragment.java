/*
 * Shows a course campaign fetched by title and lets the user pay for it, either from a wallet
 * balance after a confirmation dialog or through the application's payment dialog. onCreate starts
 * the fetch once, and setRetainInstance keeps this instance across activity recreation.
 * loadingStatus records how far the fetch has got, so onCreateView can put a freshly inflated
 * layout into the matching loaded, loading or failed state. The success callback stores campaign
 * and status, which display(), onClick and openPaymentDialog then read. One progress dialog is
 * shared by loading and enrollment, and it is rebuilt whenever the hosting activity changes.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.app.Fragment;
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
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.messaging.CourseCampaignRS;
import com.gardemex.jambite.messaging.CourseCampaignWrapper;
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

public class PayForCourseCampaignFragment extends Fragment implements View.OnClickListener, IndexActivity.BackClickedCallbacks{

	private static final String TAG = "TopicListFragment";
	private Menu optionsMenu;
	ScrollView main_view;
	LinearLayout button_view,error_view;
	private TextView message,courseTitle;
	private WebView paymentDescription;
	private Button continueToPay;

	private ListView topicListView;
	RestClient rs;
	private int forumId = 0;
	private TableRow table;
	private Spinner spinner;
	private TextView noItem;
	int replyOffset = 0;
	boolean stillMoreReplies = false;

	ProgressDialog progressDialog;
	private List<JambiteCourseModuleItemRS> forumItemList = new ArrayList<JambiteCourseModuleItemRS>();
	Boolean isTopicStillLoading = false;
	Boolean isCategoryStillLoading = false;


	public int index = -1;
	private int top = 0;
	
	/**
	 * Load states held in loadingStatus: loadCampaign sets LOADING, its callbacks set LOADED or
	 * LOAD_FAILED, and onCreateView branches on the value.
	 */
	static final int CAMPAIGN_NOT_LOADED_STATUS = 0;
	static final int CAMPAIGN_LOADING_STATUS = 1;
	static final int CAMPAIGN_LOADED_STATUS = 2;
	static final int CAMPAIGN_LOAD_FAILED_STATUS = 3;
	
	int loadingStatus = CAMPAIGN_NOT_LOADED_STATUS;

	/**
	 * These values match the literals enrollForCourse compares result.getStatus() against: 1 is
	 * success, 0 is insufficient balance, and any other value is treated as an error.
	 */
	static final int COURSE_SUBSCRIPTION_SUCCESS_STATUS = 1;
	static final int COURSE_SUBSCRIPTION_INSUFFICIENT_BALANCE_STATUS = 0;
	static final int COURSE_SUBSCRIPTION_ERROR_STATUS = -1;

	String campaignTitle;
	CourseCampaignRS campaign;
	/**
	 * Status returned with the campaign, which display() uses to choose between the pay button and
	 * an explanatory message.
	 */
	int status = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object doubles as the REST client and supplies apiService, preference
		// storage and the shared payment and error dialogs.
		rs =((RestClient) getActivity().getApplication());
		Bundle bundle = this.getArguments();

		// The title is the key loadCampaign sends to the server, so the arguments bundle must
		// carry it.
		campaignTitle = bundle.getString("title");

		buildProgressDialog();
		// Keeps this instance, and the request started below, alive across configuration changes,
		// so onCreate and the fetch run once per instance.
		setRetainInstance(true);

		imageLoader = new ImageLoader(this.getActivity().getApplicationContext());

		// The request starts before any view exists; its outcome is recorded in loadingStatus so
		// onCreateView can re-apply it.
		loadCampaign();
		rs.savePreferences(this.getActivity().getApplicationContext(), "deepFrag", "");

	}

	/** The non-cancelable loading dialog, owned by the current activity. */
	private void buildProgressDialog() {
		progressDialog = new ProgressDialog(getActivity());
		// The recorded owner lets onCreateView and onDestroy tell whether this dialog belongs to
		// the current activity.
		progressDialog.setOwnerActivity(getActivity());
		progressDialog.setMessage("Please wait loading...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			final Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.pay_for_course_campaign, container, false);

		// After recreation the retained fragment has a new activity, and a dialog tied to the old
		// one cannot be shown, so a new dialog is built.
		if (progressDialog.getOwnerActivity() != getActivity()) {
			buildProgressDialog();
		}

		main_view = (ScrollView) rootView.findViewById(R.id.main_view);
		button_view = (LinearLayout) rootView.findViewById(R.id.button_view);
		error_view = (LinearLayout) rootView.findViewById(R.id.error_view);

		courseTitle = (TextView) rootView.findViewById(R.id.courseTitle);
		message = (TextView) rootView.findViewById(R.id.message);
		paymentDescription = (WebView) rootView.findViewById(R.id.paymentDescription);
		// Installing a WebViewClient keeps link navigation inside this WebView instead of handing
		// it to an external browser.
		paymentDescription.setWebViewClient(new WebViewClient());
		WebSettings ws = paymentDescription.getSettings();
		ws.setJavaScriptEnabled(true);

		paymentDescription.setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int progress) {
				// After a successful load with a description the progress dialog is hidden here,
				// once the description page reaches 100, because success() does not hide it.
				if (progress == 100) {
					progressDialog.hide();
				}
			}
		});

		continueToPay = (Button) rootView.findViewById(R.id.continueToPay);
		continueToPay.setOnClickListener(this);

		// CAMPAIGN_NOT_LOADED_STATUS has no branch, so the layout's default visibilities stay in
		// effect.
		if(loadingStatus == CAMPAIGN_LOADED_STATUS){

			display();
			
		}else if(loadingStatus == CAMPAIGN_LOADING_STATUS){
			
			hide();

		}else if(loadingStatus ==  CAMPAIGN_LOAD_FAILED_STATUS){

			error();
		}

		return rootView;
	}

	private void hide(){

		main_view.setVisibility(View.GONE);
		button_view.setVisibility(View.GONE);
		error_view.setVisibility(View.GONE);
	}
	
	private void error(){

		main_view.setVisibility(View.GONE);
		button_view.setVisibility(View.GONE);
		error_view.setVisibility(View.VISIBLE);
	}

	ImageLoader imageLoader;
	
	private void display(){
		
		courseTitle.setVisibility(View.GONE);

		String content = campaign.getDescription();
		if(content != null){

			// The stylesheet uses an absolute URL because the page is loaded with a null base URL,
			// so relative links would not resolve.
			String head = "<html><head><link href='"+getString(R.string.web_base_url) + "/static/jambite_landing.css' rel='stylesheet'/></head><body>";
			// The three parts are joined directly, with no separator inserted between them.
			String imagePath = getString(R.string.base_url) + getString(R.string.course_photo) + campaign.getImageUrl();
			String header = "<div style='color:#ffffff; text-align:center;'> <img src='"+imagePath+"' style='position: relative; width: 100%;'/> <div style='position: absolute; top: 100px; left: 0; width: 100%;'><h1>Get your highest score ever on the 2017 JAMB math exam</h1> <h4>This online JAMB preparation course will help you make math your best subject</h4></div></div><br>";
			
			content = head + header + content;
			content = content + "</body></html>";

			paymentDescription.loadDataWithBaseURL(null, content, "text/html", "utf-8",
					null);
		} else {
			// With no description nothing is loaded, so onProgressChanged never reaches 100 and
			// the dialog has to be hidden here.
			progressDialog.hide();
		}

		main_view.setVisibility(View.VISIBLE);
		button_view.setVisibility(View.VISIBLE);
		error_view.setVisibility(View.GONE);

		// 1: payment pending, 2: already enrolled, 0: not yet paid
		if(status == 1){

			continueToPay.setVisibility(View.GONE);
			message.setText("Your Payment for this Course is been processed. You will be notified via email once it's confirmed");
			message.setVisibility(View.VISIBLE);

		}else if(status == 2){

			
			continueToPay.setVisibility(View.GONE);
			message.setText("You have already signed up for this course");
			message.setVisibility(View.VISIBLE);
			
		}else if(status == 0){

			
			continueToPay.setVisibility(View.VISIBLE);
			message.setVisibility(View.GONE);
		}

	}
	
	@Override
	public void onResume() {
		super.onResume();

	}

	/**
	 * Saving state of Main View.
	 * */
	@Override
	public void onSaveInstanceState(Bundle saved_instance) {
		super.onSaveInstanceState(saved_instance);
	}

	@Override
	public void onPause() {
		super.onPause();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// Only a dialog built for the current activity is dismissed here.
		if (progressDialog.getOwnerActivity() == getActivity()) {
			progressDialog.dismiss();
		}

	}

	@Override
	public void onClick(View v) {

		if(v.getId() == R.id.continueToPay){
									
			// A null balance means no wallet amount is known, so the user goes straight to the
			// external payment dialog.
			if(campaign.getBalance() == null){
				
				openPaymentDialog();
				
			}else{
				
				// Equality is enough: with a balance of 300 and a rate of 300 the wallet
				// confirmation is shown, while a balance of 200 opens the payment dialog.
				if(campaign.getBalance() >=  campaign.getRate()){
					
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle("Pay from wallet");
					// Html.fromHtml renders the leading HTML entity as a currency sign before the
					// rate.
					builder.setMessage(Html.fromHtml("&#8358;" + campaign.getRate() + " would be deducted from your wallet to pay for this course"));
					builder.setPositiveButton("CONTINUE", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
							enrollForCourse();
						}
					});
					
					builder.setNegativeButton("CANCEL",new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});
					builder.show();
					
				}else{
					
					openPaymentDialog();
				}
			}	

		}else{
			((FragmentContainerActivity) getActivity()).goBack();
		}
	}

	private void openPaymentDialog(){
		
		// Both amount and amountToPay carry the full rate, not the shortfall: with a rate of 300
		// and a balance of 200, both are 300.
		Bundle b = new Bundle();
		b.putString("type", "Course Campaign");
		b.putInt("amount", campaign.getRate());
		b.putInt("amountToPay", campaign.getRate());
		b.putLong("campaign", campaign.getId());
		// The campaign id is passed twice, once as a long under campaign and once as text under
		// itemId.
		b.putString("itemId", campaign.getId().toString());
		b.putString("itemType", "Course Campaign");
		b.putString("itemName", campaign.getTitle());

		rs.openPaymentDialog(getActivity(), b);
	}
	
	/**
	 * Override the callback for when the user presses the Back button.
	 * 
	 */
	@Override
	public void onBackPressedCallback() {
		((FragmentContainerActivity) getActivity())
		.setBackClickedCallback(null);

		// Back clears this fragment as the back handler and then replaces it with a new home
		// landing fragment with empty arguments, rather than popping the back stack.
		HomeLandingFragment fragment = new HomeLandingFragment();
		Bundle b_index = new Bundle();
		fragment.setArguments(b_index);
		((FragmentContainerActivity) this.getActivity())
		.replaceFragment(fragment);

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		optionsMenu = menu;

		inflater.inflate(R.menu.review_menu, menu);

		if(menu != null){

			// The shared review menu is reused, with four of its actions hidden on this screen.
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);

		}

	}

	public void loadCampaign(){

		// The status is set before the request is sent, so a view created while it is in flight
		// starts hidden.
		loadingStatus = CAMPAIGN_LOADING_STATUS;
		progressDialog.setMessage("Please wait loading...");
		progressDialog.show();

		// Sends a Basic authorization header built from the stored credentials, and looks the
		// campaign up by its title.
		this.rs.apiService.loadCampaign("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),campaignTitle, new Callback<CourseCampaignWrapper>() {

			@Override
			public void failure(RetrofitError retrofitError) {

				progressDialog.hide();
				loadingStatus = CAMPAIGN_LOAD_FAILED_STATUS;
				error();

			}

			@Override
			public void success(CourseCampaignWrapper result, Response response) {

				// campaign must be set before display() and before any later click, because those
				// read its rate, balance and id.
				campaign = result.getCampaign();
				status = result.getStatus();
				
				loadingStatus = CAMPAIGN_LOADED_STATUS;
				display();

			}
		});


	}

	public void enrollForCourse(){

		// The same dialog used for loading is reused here with a different message.
		progressDialog.setMessage("Processing...");
		progressDialog.show();

		// The API takes the campaign id as an int, so the long id is narrowed.
		this.rs.apiService.enrollForCourseCampaign("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),campaign.getId().intValue(), new Callback<MessageRS>() {

			@Override
			public void failure(RetrofitError retrofitError) {

				progressDialog.cancel();
				// The callback can arrive after the user has left, so the error is shown only
				// while the fragment's UI is still active.
				if (Utils.isFragmentUIActive(PayForCourseCampaignFragment.this)) {
					rs.displayError(getActivity(), retrofitError);
				}
			}

			@Override
			public void success(MessageRS result, Response response) {
				progressDialog.cancel();

				if(result != null){
					
					if(result.getStatus() == 1){ 
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Subscription Successful");
						builder.setCancelable(false);
						builder.setMessage(Html.fromHtml("&#8358;" + campaign.getRate() + " has been deducted from your jambite wallet to pay for this course"));
						builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// The new balance is worked out locally: a balance of 500 and a
								// rate of 300 saves "200". This path is only reached from the
								// wallet dialog, which requires a non-null balance.
								String balance = Integer.toString(campaign.getBalance() - campaign.getRate());
								rs.savePreferences(getActivity(), "wallet_balance", balance);
								((FragmentContainerActivity) getActivity()).goBack();
							}
						});
						builder.show();
						
						
					}else if(result.getStatus() == 0){
						
						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle("Subscription Not Successful");
						builder.setMessage("Sorry you don't have enough in your jambite wallet to pay for this course");
						builder.setPositiveButton("Make A Payment", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
								// The insufficient-balance path offers a top-up through the same
								// payment dialog that the pay button uses.
								openPaymentDialog();
							}
						});
						
						builder.setNegativeButton("CANCEL",new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						});
						builder.show();
						
					}else{

						// Any other status shows the error object carried in the response.
						rs.displayError(getActivity(), result.getError());
					}
					
				}
			}

		});
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// No menu item is handled here; every selection falls through to the default handling.
		item.getItemId();

		return super.onOptionsItemSelected(item);
	}



}
