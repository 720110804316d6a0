/*
 * Shows a fixed confirmation screen after a payment is submitted. onCreateView fills two text
 * views from string resources. The options menu is inflated from the subscription status menu with
 * search and refresh hidden. The arguments are stored in onCreate, and the list-click handler has
 * an empty body.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

public class PaymentSuccessFragment extends Fragment implements
		AdapterView.OnItemClickListener {

	private Bundle bundle;
	private TextView description;
	private TextView title;
	private ListView mainList;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		bundle = getArguments();
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Required for the fragment to receive onCreateOptionsMenu.
		setHasOptionsMenu(true);

		View rootView = inflater.inflate(R.layout.payment_success, container,
				false);

		title = (TextView) rootView.findViewById(R.id.textView2);
		description = (TextView) rootView.findViewById(R.id.textView3);

		title.setText(getString(R.string.payment_succefully_submited));
		description.setText(getString(R.string.payment_notified_on_confirm));

		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.subscription_status, menu);

		// Search and refresh are hidden because this screen has nothing to search or reload.
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);

		}
		super.onCreateOptionsMenu(menu, inflater);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();

		switch (id) {
		// Submit is consumed with no action; other items fall through to the default handling.
		case R.id.action_submit:
			return true;
		default:

			return super.onOptionsItemSelected(item);
		}
	}
}
