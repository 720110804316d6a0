/*
 * Shows a topic's title and description from the fragment arguments, copies the title into the
 * activity title, and offers an edit button. onCreateView reads the bundle and wires the button to
 * this fragment. onClick replaces the content of frame_container with a review-editing fragment.
 */
package com.gardemex.jambite.gist;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardemex.jambite.R;
import com.gardemex.jambite.directory.UserEditReviewFragment;
import com.gardemex.jambite.messaging.RestClient;

public class CreateTopicViewFragment extends  Fragment implements View.OnClickListener {
	private static final String TAG = "CreateTopicViewFrg";
	private Bundle bundle;
	private TextView title,description;
	private Button editButton;
	private Bitmap bitmap;
	private ImageView attachment;
	
	RestClient rs;
	
	
public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
	
		View rootView=inflater.inflate(R.layout.create_topic_view, container, false);
		
		title=(TextView)rootView.findViewById(R.id.topic_title);
		description=(TextView)rootView.findViewById(R.id.topic_description);
		attachment=(ImageView)rootView.findViewById(R.id.imageattachment);
		editButton=(Button)rootView.findViewById(R.id.topic_edit);
		
		
		bundle=getArguments();
		
	
		editButton.setOnClickListener(this);
		rs=((RestClient)getActivity().getApplication());
		// A missing key gives null from getString, so that view shows no text.
		title.setText(bundle.getString("title"));
		description.setText(bundle.getString("description"));
		
		getActivity().setTitle(title.getText());
		
		return rootView;
	}
	
	
	
	
/**
 * Only the edit button is handled; the new fragment gets an empty argument bundle.
 */
public void onClick(View v) {
		
		switch (v.getId()) {
		case R.id.topic_edit:
		
			Bundle showReview = new Bundle();
			

			UserEditReviewFragment fragment=new UserEditReviewFragment();
			fragment.setArguments(showReview);

			FragmentManager fm=getFragmentManager();
			FragmentTransaction transaction=fm.beginTransaction();
			transaction.replace(R.id.frame_container, fragment);
			// addToBackStack lets Back undo the replace and return to this view.
			transaction.addToBackStack(null);
			transaction.commit();
			break;
		default:
			break;
		}

	}
}
