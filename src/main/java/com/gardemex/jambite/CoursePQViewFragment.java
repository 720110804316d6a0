/*
 * Shows the image attachments of one past-question exam, taken from the "exam_id" argument, in a
 * grid filled by the REST service's loadAttachmentsForExam call with Basic credentials. onCreate
 * sets the host title to "Attachments" and onDestroy sets it back. onCreateView attaches
 * GridviewAdapter over the attachments list and starts the fetch, whose success callback refills
 * that list and notifies the adapter. Each cell loads its picture through imageLoader from a URL
 * built from two string resources plus the attachment name, and tapping the picture shows it in a
 * bottom-anchored dialog through openProfile.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.content.Context;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardemex.jambite.domain.directory.ExamdayPqAttachment;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

@SuppressLint("NewApi")
public class CoursePQViewFragment extends Fragment implements
		IndexActivity.BackClickedCallbacks {

	private RestClient rs;
	private Bundle bundle;
	/**
	 * True only while a loadAttachmentsForExam request is outstanding; both callbacks clear it.
	 */
	private boolean pqLoading;
	private LinearLayout loadingLayout;
	private ArrayList<ExamdayPqAttachment> attachments = new ArrayList<ExamdayPqAttachment>();
	private long exam_id;
	private GridView gridView;
	private String exam_name;
	private GridviewAdapter adapter;
	/**
	 * Assigned in onCreate and again in the GridviewAdapter constructor, which runs right after,
	 * so the adapter's loader is the one kept; grid cells and openProfile share it.
	 */
	private ImageLoader imageLoader;
	public String title = "Attachments";
	private Menu optionsMenu;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = ((RestClient) getActivity().getApplication());
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		adapter = new GridviewAdapter(getActivity().getApplicationContext(),
				this.attachments);
		bundle = getArguments();
		// The caller must set the arguments, as CoursePQListFragment does with "exam_id"; a
		// missing key yields 0.
		exam_id = bundle.getLong("exam_id");
		exam_name = bundle.getString("exam_name");

		((FragmentContainerActivity) getActivity()).updateTitle(title);
	}

	@Override
	public void onDestroy(){
		super.onDestroy();
		String fTitle = "Jambite";
		// Both sides are fixed strings that differ, so fTitle stays "Jambite".
		if ("jambite".equalsIgnoreCase("examday2")) {
			fTitle = "Examday";
		}
		((FragmentContainerActivity) getActivity()).updateTitle(fTitle);
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.pq_grid, container, false);
		gridView = (GridView) rootView.findViewById(R.id.gridView);
		gridView.setAdapter(adapter);
		// The fetch runs each time the view is created, and its results replace the contents of
		// attachments.
		getAttachmentsFromServer();
		
		return rootView;
	}

	@Override
	public void onBackPressedCallback() {
	}

	public void getAttachmentsFromServer() {
		this.pqLoading = true;
		rs.apiService.loadAttachmentsForExam("Basic "
				+ Utils.loadCredentials(getActivity().getApplicationContext()),
				exam_id, new Callback<List<ExamdayPqAttachment>>() {
					@Override
					public void success(List<ExamdayPqAttachment> attachmentsRs,
							Response response) {
						CoursePQViewFragment.this.pqLoading = false;
						CoursePQViewFragment.this.attachments.clear();
						for (ExamdayPqAttachment q : attachmentsRs) {
							CoursePQViewFragment.this.attachments.add(q);
						}
						// notifyDataSetChanged has to follow the list change so the grid redraws
						// from the new contents.
						adapter.notifyDataSetChanged();
						
					}

					@Override
					public void failure(RetrofitError error) {
						// A failure only clears the loading flag: no error is shown and the grid
						// keeps whatever it held before.
						CoursePQViewFragment.this.pqLoading = false;
					}
				});
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;
		// review_menu is inflated here and four of its items are hidden at once, so none of those
		// actions appear on this screen.
		inflater.inflate(R.menu.review_menu, menu);
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		item.getItemId();
		// No item is handled here; every selection goes to the superclass.
		return super.onOptionsItemSelected(item);
	}

	public class GridviewAdapter extends ArrayAdapter<ExamdayPqAttachment> {
		LayoutInflater inflater;

		public GridviewAdapter(Context context,
				ArrayList<ExamdayPqAttachment> items) {
			// grid_item_layout is given as the default resource, but getView inflates it itself
			// and fills in the image and text.
			super(context, R.layout.grid_item_layout, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			imageLoader = new ImageLoader(context);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Get the data item for this position
			ExamdayPqAttachment contact = getItem(position);
			View v = inflater
					.inflate(R.layout.grid_item_layout, parent, false);
			// Lookup view for data population
			ImageView image = (ImageView) v.findViewById(R.id.image);
			TextView text = (TextView) v.findViewById(R.id.text);

			// Example: for an attachment named a.jpg the URL is base_url, then the
			// attachment-photo path, then a.jpg, joined with no separator added.
			final String picturePath = getString(R.string.base_url)
					+ getString(R.string.examday_load_pq_attachment_photo)
					+ contact.getAttachment();
			// Labels count from 1: position 0 shows "Image 1".
			text.setText("Image " + (position + 1));
			imageLoader.DisplayImage(picturePath, image);
			image.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// The cell's own URL is passed on, so the dialog displays that same picture.
					openProfile(picturePath);
				}
			});
			// Return the completed view to render on screen
			return v;
		}

	}

	/**
	 * Builds a dialog in the MaterialDialogSheet style, stretched to full width and anchored at
	 * the bottom of the window; it closes through the cancel button or, since it is cancelable,
	 * the back key.
	 */
	public void openProfile(String profilePic) {
		final Dialog mBottomSheetDialog = new Dialog(getActivity(), R.style.MaterialDialogSheet);
		View view = getActivity().getLayoutInflater().inflate(
				R.layout.view_pq_image_layout, null);
		ImageView image = (ImageView) view.findViewById(R.id.image);
		ImageButton cancel = (ImageButton) view.findViewById(R.id.cancel);
		cancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				mBottomSheetDialog.cancel();
			}
		});
		// With a null path the dialog still opens, but no picture is loaded.
		if (profilePic != null) {
			image.setTag(200);
			imageLoader.DisplayImage(profilePic, image);
		}
		mBottomSheetDialog.setContentView(view);
		mBottomSheetDialog.setCancelable(true);
		mBottomSheetDialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.WRAP_CONTENT);
		mBottomSheetDialog.getWindow().setGravity(Gravity.BOTTOM);
		mBottomSheetDialog.show();

	}
	/**
	 * Scales by xdpi, the physical horizontal density, over the 160-dpi baseline: with xdpi 320,
	 * dpToPx(10) returns 10 * 2 = 20.
	 */
	public int dpToPx(int dp) {
		DisplayMetrics displayMetrics = getActivity().getApplicationContext()
				.getResources().getDisplayMetrics();
		return Math.round(dp
				* (displayMetrics.xdpi / DisplayMetrics.DENSITY_DEFAULT));
	}

}
