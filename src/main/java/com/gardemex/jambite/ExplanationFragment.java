/*
 * Shows the solution for one exam question, decoded in onCreate from the JSON "explanation"
 * argument into fti, so onCreate must run before onCreateView reads it. When the item has video,
 * onCreate also builds a MediaController with the audio, gif and titles. onCreateView then
 * attaches it to the media widget and adds a VIDEO tab between SOLUTION and EXPLANATION. The two
 * vote buttons toggle the user's rating through the API, and fti's rating changes only after a
 * successful reply, so the icons and later taps follow the server's answer. Teardown destroys the
 * controller and frees the widget.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.TextView;

import com.gardemex.jambite.mediaplayer.MediaContent;
import com.gardemex.jambite.mediaplayer.MediaController;
import com.gardemex.jambite.mediaplayer.MediaWidget;
import com.gardemex.jambite.messaging.ExplanationItemRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;
import com.google.gson.Gson;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ExplanationFragment extends Fragment {
	Gson gson = new Gson();
	private Bundle bundle;
	ProgressDialog progressDialog;
	ExplanationItemRS fti;
	RestClient rs;
	MediaController mediaController;
	MediaWidget mediaWidget;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = (RestClient)getActivity().getApplication();

		bundle = getArguments();

		fti=gson.fromJson(bundle.getString("explanation"), ExplanationItemRS.class);
		if(fti.getVideo()==true){
		         // The album takes the exam title and the title takes the question title; the
		         // controller is only created here and is attached to a view later in
		         // onCreateView.
		         MediaContent media = new MediaContent(1);
				 media.setAudioFile(fti.getAudioUrl());
			     media.setGif(fti.getGif());
				 media.setAudioDuration(fti.getAudioDuration());
				 media.setAlbum(fti.getExamTitle());
				 media.setTitle(fti.getQuestionTitle());
				 mediaController = new MediaController(rs, getActivity());
				 mediaController.setContent(media);
		}
	}

	

	@Override
	public View onCreateView(
		LayoutInflater inflater, ViewGroup container,
		Bundle savedInstanceState
	) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.explanation_view, container, false);
			getActivity().setTitle("Solution and Explanation");
			
			// A total of -1 hides the counter block entirely; any other value, for example 3, is
			// shown as "3".
			if(fti.getTotalLeft().intValue()==-1){
				RelativeLayout rl=(RelativeLayout)rootView.findViewById(R.id.explanationLeftContainer);
				rl.setVisibility(View.GONE);	
			}else{
				TextView taglv = (TextView)rootView.findViewById(R.id.explanationLeftValue);
				taglv.setText(Integer.toString(fti.getTotalLeft().intValue()));
				}
			WebView tag = (WebView)rootView.findViewById(R.id.explanationTag);
			//To make background tranparent and swiping possible
			tag.setBackgroundColor(0x00000000);
			// Setting a WebViewClient keeps link navigation inside the WebView instead of handing
			// it to an external browser. The content is loaded from the item's HTML string with no
			// base URL, so relative links have nothing to resolve against.
			tag.setWebViewClient(new WebViewClient());
			tag.setWebChromeClient(new WebChromeClient());
			tag.loadDataWithBaseURL(null, fti.getExplanationTag(), "text/html", "utf-8", null);
			
			mediaWidget=(MediaWidget)rootView.findViewById(R.id.mediaWidget);
			WebView ex = (WebView)rootView.findViewById(R.id.explanation);
			//To make background tranparent and swiping possible
			ex.setBackgroundColor(0x00000000);
			ex.setWebViewClient(new WebViewClient());
			ex.setWebChromeClient(new WebChromeClient());
			ex.loadDataWithBaseURL(null, fti.getExplanationText(), "text/html", "utf-8", null);
			
			
			// Only video items get the widget wired and shown; otherwise it stays hidden and gets
			// no tab.
			if(fti.getVideo()==true){
				mediaWidget.initVar(rs,  mediaController);
				mediaWidget.setVisibility(View.VISIBLE);
			}else{
				mediaWidget.setVisibility(View.GONE);
			}
			TabHost mTabHost =(TabHost)rootView.findViewById(android.R.id.tabhost);
	        // setup() is required before addTab when the TabHost is looked up by id rather than
	        // hosted by a TabActivity. The tab order is SOLUTION, then the optional VIDEO, then
	        // EXPLANATION, each pointing at an existing child view by id.
	        mTabHost.setup();
	        mTabHost.addTab(mTabHost.newTabSpec("SOLUTION").setIndicator("SOLUTION").setContent(R.id.explanation));
	        if(fti.getVideo()==true){
	        mTabHost.addTab(mTabHost.newTabSpec("VIDEO").setIndicator("VIDEO").setContent(R.id.mediaWidget));
	        }
	        mTabHost.addTab(mTabHost.newTabSpec("EXPLANATION").setIndicator("EXPLANATION").setContent(R.id.explanationTag));
	        
	        // Every direct child of the TabHost gets the selected-tab background.
	        for(int i=0;i<mTabHost.getChildCount();i++)
		      
			  {
		      mTabHost.getChildAt(i).setBackgroundResource(R.drawable.tab_bg_selected);//selected
			  }
	        
			// A rating of 1 means voted up, -1 means voted down, and any other value means
			// neither; the buttons are final so the callbacks below can update them.
			final ImageButton voteUp = (ImageButton)rootView.findViewById(R.id.voteUp);
			voteUp.setBackgroundResource(fti.getExplanationRating()==1 ? R.drawable.ic_action_like : R.drawable.ic_action_null_like);
			final ImageButton voteDown = (ImageButton)rootView.findViewById(R.id.voteDown);
			voteDown.setBackgroundResource(fti.getExplanationRating()==-1 ? R.drawable.ic_action_dontlike : R.drawable.ic_action_null_dontlike);
			
			voteUp.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Tapping up toggles the rating: if it is not already up the tap sends a
					// rating of 1, otherwise it clears the rating. For example, from -1 a tap
					// sends 1, and a second tap clears it to 0.
					if (fti.getExplanationRating() != 1){
						// One dialog is created lazily and reused by both buttons; it is
						// reconfigured on every tap because the message differs between sending
						// and clearing.
						if (progressDialog == null){
					        progressDialog = new ProgressDialog(getActivity());
						}
						progressDialog.setMessage("Sending feedback...");
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(false);
						progressDialog.setIndeterminate(false);
						progressDialog.show();
						
						// The question id from the decoded item identifies which explanation is
						// rated.
						rs.apiService.rateExplanation("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()),fti.getQuestionId(),1,new Callback<MessageRS>() {
							
							@Override
							public void failure(RetrofitError error) {
								progressDialog.cancel();
								rs.displayError(getActivity(), error);
								
							}
		
							@Override
							public void success(MessageRS result, Response arg1) {
								progressDialog.cancel();
								// The icons and fti change only on success, so a rejected vote
								// leaves both unchanged; the server's message is shown either way.
								if (result.getSuccess()){
									
									fti.setExplanationRating(1);
		
									voteUp.setBackgroundResource(R.drawable.ic_action_like);
									voteDown.setBackgroundResource(R.drawable.ic_action_null_dontlike);
								}
								rs.displayError(getActivity(), result.getMessage());
							}
						});
					}else {
						if (progressDialog == null){
					        progressDialog = new ProgressDialog(getActivity());
						}
						progressDialog.setMessage("Clearing feedback...");
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(false);
						progressDialog.setIndeterminate(false);
						progressDialog.show();

						rs.apiService.clearExplanation("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()),fti.getQuestionId(),new Callback<MessageRS>() {
							
							@Override
							public void failure(RetrofitError error) {
								progressDialog.cancel();
								rs.displayError(getActivity(), error);
								
							}
		
							@Override
							public void success(MessageRS result, Response arg1) {
								progressDialog.cancel();
								if (result.getSuccess()){
									
									fti.setExplanationRating(0);
		
									voteUp.setBackgroundResource(R.drawable.ic_action_null_like);
									voteDown.setBackgroundResource(R.drawable.ic_action_null_dontlike);
								}
								rs.displayError(getActivity(), result.getMessage());
							}
						});
					}
				}
			});
			
			voteDown.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View arg0) {
					// Mirror of voteUp: it sends -1 unless the rating is already down, in which
					// case it clears the rating to 0.
					if (fti.getExplanationRating() != -1){
						if (progressDialog == null){
					        progressDialog = new ProgressDialog(getActivity());
						}
						progressDialog.setMessage("Sending feedback...");
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(false);
						progressDialog.setIndeterminate(false);
						progressDialog.show();
						
						rs.apiService.rateExplanation("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()),fti.getQuestionId(),-1,new Callback<MessageRS>() {
							
							@Override
							public void failure(RetrofitError error) {
								progressDialog.cancel();
								rs.displayError(getActivity(), error);
								
							}

							@Override
							public void success(MessageRS result, Response arg1) {
								progressDialog.cancel();
								if (result.getSuccess()){
									
									// Turning the down vote on also resets the up icon, since only
									// one of the two can be active.
									fti.setExplanationRating(-1);

									voteUp.setBackgroundResource(R.drawable.ic_action_null_like);
									voteDown.setBackgroundResource(R.drawable.ic_action_dontlike);
								}
								rs.displayError(getActivity(), result.getMessage());
							}
						});
					}else {
						if (progressDialog == null){
					        progressDialog = new ProgressDialog(getActivity());
						}
						progressDialog.setMessage("Clearing feedback...");
						progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
						progressDialog.setCancelable(false);
						progressDialog.setIndeterminate(false);
						progressDialog.show();

						rs.apiService.clearExplanation("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()),fti.getQuestionId(),new Callback<MessageRS>() {
							
							@Override
							public void failure(RetrofitError error) {
								progressDialog.cancel();
								rs.displayError(getActivity(), error);
								
							}
		
							@Override
							public void success(MessageRS result, Response arg1) {
								progressDialog.cancel();
								if (result.getSuccess()){
									
									fti.setExplanationRating(0);
		
									voteUp.setBackgroundResource(R.drawable.ic_action_null_like);
									voteDown.setBackgroundResource(R.drawable.ic_action_null_dontlike);
								}
								rs.displayError(getActivity(), result.getMessage());
							}
						});
					}
				}
			});


		return rootView;
	}
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// The menu is not inflated here, so the search and refresh items must already be in it.
		if (menu != null){
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	  switch (item.getItemId()) {
	      
	      // Home restores the title "Test Summary" before going back, replacing the title set in
	      // onCreateView.
	      case android.R.id.home:			
			
				getActivity().setTitle("Test Summary");
				getActivity().onBackPressed();
				return true;
				
	default: return super.onOptionsItemSelected(item);
	}
	}
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onDetach() {
		 // The framework calls onDestroy before onDetach, so this repeats the teardown already
		 // done there.
		 if(fti.getVideo()){
			 mediaController.destroy();
			 mediaWidget.setBeenUsed(false);
		}
		super.onDetach();
	}

	@Override
	public void onDestroy() {
		// Runs only for video items, since mediaController is created only when getVideo is true.
		if(fti.getVideo()){
		                mediaController.destroy();
		                mediaWidget.setBeenUsed(false);
		}
		// A rating still in flight must not leave its dialog on a window that is going away.
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
		super.onDestroy();
	}
}
