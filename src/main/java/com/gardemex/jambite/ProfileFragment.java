/*
 * Shows one user's profile, fetched from the server by the id passed in the fragment arguments,
 * and offers follow, block and direct-message actions on it. onCreate reads the arguments, starts
 * the asynchronous fetch through loadProfile and marks any linked notification as seen.
 * onCreateView inflates the layout with only the progress panel showing and wires the buttons.
 * loadView fills the screen from the fetched result and runs either from onCreateView, if the
 * result arrived first, or from the success callback, if the views already exist. Follow and block
 * state live in the button tags, which the RestClient calls receive with the buttons.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardemex.jambite.domain.NotificationObject;
import com.gardemex.jambite.gist.DirectMessagingMessagesFragment;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.UserRS;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ProfileFragment extends TopNavigationFragment {
	Long id;
	RestClient rs;
	Button followerbutton;
	Button blockbutton;
	Button messagebutton;
	String profilePic;
	private Bundle bundle;
	String userName;
	TextView followedCount;
	TextView gender;
	TextView state;
	TextView bio;
	ImageLoader imageLoader;
	
	TextView name;
	TextView followerCount;
	ImageView profileImage;
	boolean isFollowing=false;
	boolean isBlocked=true;
	UserRS result;
	LinearLayout progressLayout;
	LinearLayout fieldLayout;
	LinearLayout messageLayout;
	LinearLayout actionLayout;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle=this.getArguments();
		// The id arrives as a string argument; a missing or non-numeric value makes parseLong
		// throw, so the fragment cannot start without it.
		id=Long.parseLong(bundle.getString("id"));
		userName=bundle.getString("userName");
		profilePic=bundle.getString("profilePic");
		
		rs =((RestClient) this.getActivity().getApplication());
		imageLoader=new ImageLoader(getActivity().getApplicationContext());
		
		// The fetch starts before any view exists, which is why loadProfile stores the result and
		// checks whether the UI is active before touching views.
		loadProfile();
		// Bundle.getLong returns 0 when "ntid" is absent; the notification is only marked seen
		// when a matching one is found.
		NotificationObject notification=NotificationObject.findById(bundle.getLong("ntid"),rs.getDbHelper());
		if(notification!=null)
		{
			notification.setSeen(true);
			NotificationObject.update(notification,rs.getDbHelper());
		}
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.profile, container, false);
		progressLayout=(LinearLayout) rootView.findViewById(R.id.progress);
		fieldLayout=(LinearLayout) rootView.findViewById(R.id.fields);
		messageLayout=(LinearLayout) rootView.findViewById(R.id.message);
		actionLayout=(LinearLayout) rootView.findViewById(R.id.actionLayout);
		fieldLayout.setVisibility(LinearLayout.GONE);
		messageLayout.setVisibility(LinearLayout.GONE);
		progressLayout.setVisibility(LinearLayout.VISIBLE);
		
		followerCount=(TextView) rootView.findViewById(R.id.followerCount);
		followedCount=(TextView) rootView.findViewById(R.id.followedCount);
		
		followerbutton=(Button) rootView.findViewById(R.id.followButton);
		
		followerbutton.setOnClickListener( new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// Relies on loadView having set the tag to an array whose first element is the
				// current follow state; true sends an unfollow request, false a follow request.
				if((boolean)((Object[])followerbutton.getTag())[0]){
					rs.unfollowUser(id, getActivity(), followerbutton,followerCount);
				}
				else{
					rs.followUser(id,getActivity(), followerbutton,followerCount);
				}
				
			}
			
		});
		messagebutton=(Button) rootView.findViewById(R.id.messageButton);
		if("jambite".equalsIgnoreCase("examday2")){

			messagebutton.setVisibility(Button.GONE);
		}
		blockbutton=(Button) rootView.findViewById(R.id.blockButton);
		// Starts as not blocked, so a click before the profile loads opens the confirmation dialog
		// rather than unblocking.
		blockbutton.setTag(false);
		blockbutton.setOnClickListener( new View.OnClickListener(){
			@Override
			public void onClick(View v){
				// Unblocking runs at once, while blocking goes through a confirmation dialog
				// first.
				if ((boolean)blockbutton.getTag()){
					rs.unblockUser(id, getActivity(), blockbutton);	
				}
				else{
				 
					 // A custom TextView title is used so the title's colour, size and padding can
					 // be set.
					 AlertDialog.Builder blockdialogue = new AlertDialog.Builder(getActivity());
					 TextView title = new TextView(getActivity());
					 title.setText("Block User");
					 title.setPadding(5, 15, 5, 15);
			         title.setTextColor(Color.parseColor("#02A8F3"));
			         title.setTextSize(25);
			         
					 blockdialogue.setCustomTitle(title)					
					 .setMessage("This user will not be able to follow you or view your post, and you will not see post or notification from this user")
						.setCancelable(false)
						.setPositiveButton("Block",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										
										rs.blockUser(id,getActivity(), blockbutton);	
									}
								})
						.setNegativeButton("Cancel",
								new DialogInterface.OnClickListener() {
									// This parameter named id shadows the user id field, but only
									// the dialog is used here.
									public void onClick(DialogInterface dialog, int id) {
										dialog.cancel();
									}
								});
				AlertDialog alertDialog = blockdialogue.create();
				alertDialog.show();
				}
			}
		});
		
		TextView name=(TextView) rootView.findViewById(R.id.profileName);
		name.setText(userName);
		profileImage=(ImageView) rootView.findViewById(R.id.imageView1);
		profileImage.setTag("200");
		if(profilePic!=null){
		imageLoader.DisplayImage(profilePic,profileImage);
		}
		gender=(TextView) rootView.findViewById(R.id.gender);
		state=(TextView) rootView.findViewById(R.id.state);
		bio=(TextView) rootView.findViewById(R.id.bio);
		// Covers the case where the fetch finished before the views were created; otherwise the
		// success callback calls loadView later.
		if(result!=null)
		loadView();

		
		return rootView;
	}
	
	private void loadView(){
		// Tag layout is {isFollowing, totalFollowing}; the follow click handler reads index 0.
		Object[] objectvalue = new Object[]{result.isFollowing(),result.getTotalFollowing()};
		followerbutton.setTag(objectvalue);
		
		blockbutton.setTag(result.isBlocked());
		messagebutton.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				ArrayList<String>  username = new ArrayList<String>(); 
				ArrayList<Integer> uids = new ArrayList<Integer>();		  
				// The Long id is narrowed to int because the messaging fragment takes an integer
				// list of user ids.
				uids.add(result.getId().intValue());
				username.add(userName);
				Bundle bundle = new Bundle();
				bundle.putInt("type", 0);
				bundle.putBoolean("from_notification",false);
				bundle.putIntegerArrayList("uids", uids);
				bundle.putStringArrayList("usernames", username);
				DirectMessagingMessagesFragment fragment = new DirectMessagingMessagesFragment();
				fragment.setArguments(bundle);
				((FragmentContainerActivity)getActivity()).replaceFragment(fragment);
						
			}	
		});
		// On the viewer's own profile the follow, block and message actions are hidden.
		if((result.isMe())){
			actionLayout.setVisibility(LinearLayout.GONE);
		}

		if (result.isFollowing()){
			 Drawable stateicon = getActivity().getResources().getDrawable(R.drawable.account_check);
			(followerbutton).setCompoundDrawablesWithIntrinsicBounds(stateicon, null, null, null);
			followerbutton.setText("  Unfollow");
		}
		else{
			Drawable followericon = getActivity().getResources().getDrawable(R.drawable.ic_person_add_24dp);
			(followerbutton).setCompoundDrawablesWithIntrinsicBounds(followericon, null, null, null);
			followerbutton.setText("  Follow");
		}
		if (result.isBlocked()){
			(blockbutton).setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
			blockbutton.setText("  Unblock");
		}
		else{
			Drawable blockicon = getActivity().getResources().getDrawable(R.drawable.ic_block_24dp);
			(blockbutton).setCompoundDrawablesWithIntrinsicBounds(blockicon, null, null, null);
			blockbutton.setText("  Block");
		}
		
		// Pluralises only above one: 1 gives "1 Follower", 3 gives "3 Followers", and the else
		// branch gives "0 Follower".
		if(result.getTotalFollowing()>0){
			followerCount.setText(result.getTotalFollowing()+" Follower"+(result.getTotalFollowing()>1?"s":""));
			followerCount.setVisibility(TextView.VISIBLE);
		}
		else{
			followerCount.setText(result.getTotalFollowing()+" Follower");
			followerCount.setVisibility(TextView.VISIBLE);
		}
		
		// Both branches show the count; the zero case differs only by a trailing space.
		if(result.getTotalFollowed()>0){
			followedCount.setText(result.getTotalFollowed()+" Following");
			followedCount.setVisibility(TextView.VISIBLE);
		}
		else{
			followedCount.setText(result.getTotalFollowed()+" Following ");
			followedCount.setVisibility(TextView.VISIBLE);
		}
		// Empty or null profile fields leave whatever text the layout already holds.
		if(!Utils.isStringNullOrEmpty(result.getGender())){ 
			gender.setText(result.getGender());
		}
		if(!Utils.isStringNullOrEmpty(result.getBio())){
			bio.setText(result.getBio());
		}
		if(!Utils.isStringNullOrEmpty(result.getState())){
			state.setText(result.getState());
		}
		// Swaps the progress panel for the filled fields once everything is set.
		fieldLayout.setVisibility(LinearLayout.VISIBLE);
		messageLayout.setVisibility(LinearLayout.GONE);	
		progressLayout.setVisibility(LinearLayout.GONE);		
	}
	
	private void loadProfile(){
		
		// Sends the stored credentials as a Basic authorization header along with the user id.
		rs.apiService.getUserProfile("Basic "
				+ Utils.loadCredentials(this
						.getActivity()
						.getApplicationContext()), id, new Callback<UserRS>(){

			@Override
			public void failure(RetrofitError arg0) {
				
				// The error panel is only shown if the fragment's views still exist, since the
				// request may finish after the screen is gone.
				if(Utils.isFragmentUIActive(ProfileFragment.this)){
					fieldLayout.setVisibility(LinearLayout.GONE);
					messageLayout.setVisibility(LinearLayout.VISIBLE);
					progressLayout.setVisibility(LinearLayout.GONE);
				}
			}
			@Override
			public void success(UserRS result,Response arg1) {
				
				// The result is stored even when the UI is inactive so that a later onCreateView
				// can render it.
				ProfileFragment.this.result=result;
				if(Utils.isFragmentUIActive(ProfileFragment.this)){
				loadView();
				}
			}
			});

		
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		if(menu!=null){
			
			// Each menu item is looked up and checked before hiding, as the menu may not contain
			// it.
			if(menu.findItem(R.id.action_search)!=null)
			menu.findItem(R.id.action_search).setVisible(false);
			if(menu.findItem(R.id.action_menu_refresh)!=null)
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// if the click on the Home Back button
		boolean back = true;
		// Home marks the activity's home state active and consumes the event; action_submit is
		// consumed with no action; anything else goes to the superclass.
		switch (item.getItemId()) {

		case android.R.id.home:
			((FragmentContainerActivity) getActivity()).setHomeActive(true);
			break;

		case R.id.action_submit:
			break;
		default:

			back = super.onOptionsItemSelected(item);
			break;
		}

		return back;

	}

}
