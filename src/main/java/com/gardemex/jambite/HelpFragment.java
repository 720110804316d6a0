/*
 * Shows a list of help options and opens the screen or external app that matches the tapped row.
 * onCreate keeps the fragment's arguments, and onCreateView fills the list from a string array and
 * logs a help-page view event to Firebase Analytics. onItemClick matches the row's text against
 * string resources: about, rules, how-to and credit rows replace the current fragment through
 * FragmentContainerActivity, while the feedback and FAQ rows start an email chooser or a browser
 * view. onCreateOptionsMenu hides app-bar items according to the "app" argument.
 */
package com.gardemex.jambite;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.google.firebase.analytics.FirebaseAnalytics;

/**
 * The Help Fragment class
 */
public class HelpFragment extends TopNavigationFragment implements AdapterView.OnItemClickListener {

	/**
	 * Filled in onCreateView, and read again in onItemClick to get the text of the tapped row.
	 */
	private ListView mainList; // list view that holds the main menus
	private String[] options; // array list of the options menu
	/**
	 * The arguments this fragment received; they are handed unchanged to every child fragment that
	 * a row opens.
	 */
	private Bundle bundle;
	String url;
	String emailhelpname;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must be read here, before onCreateView and onCreateOptionsMenu run, because both the row
		// handlers and the menu setup use it.
		bundle = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without this call, onCreateOptionsMenu and onOptionsItemSelected are never invoked for
		// this fragment.
		setHasOptionsMenu(true); // ** This is necessary for the menu buttons on the activity's app bar to work
		View rootView = inflater.inflate(R.layout.help_list, container, false);
		// initialize the help menu list
		mainList = (ListView) rootView.findViewById(R.id.listHelp);
		// Registered before the adapter is set; taps are routed to onItemClick below.
		mainList.setOnItemClickListener(this);
		//If Examday2, load Help and report a Problem menu
		if ("jambite".equalsIgnoreCase("examday2")) options = getResources().getStringArray(R.array.college_help_menu);
		else options = getResources().getStringArray(R.array.help_menu);
		// Each row shows one string from options, so a row's text is the only key onItemClick has
		// to find the action.
		mainList.setAdapter(new ArrayAdapter(getActivity(), R.layout.list_item, options));
		// Obtain the FirebaseAnalytics instance.
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		//Firebase Analytics - Help Screen;
		Bundle fBaseBundle = new Bundle();
		fBaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.helpPage));
		fBaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
		fBaseBundle.putInt("value", 1);
		mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fBaseBundle);
		return rootView;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long rowid) {
		// ArrayAdapter uses the position as the row id, so rowid gives the same index as position;
		// for example, the third row has rowid 2 and returns options[2].
		String rowValue = (String) mainList.getAdapter().getItem((int) rowid);
	// Both sides are string literals, so the comparison is false and emailhelpname is taken from
	// textReportIssueEmail.
	if ("jambite".equals("examday2")) {
			emailhelpname = getString(R.string.textReportIssueEmailExamDay);
		} else {
			emailhelpname = getString(R.string.textReportIssueEmail);
		}
		//Condition For Examday2
		//If Examday2 flavor, Load about it
		if ("jambite".equalsIgnoreCase("examday2")) {
			// Rows are matched by comparing resource text with the row text, so any renamed menu
			// string must also be renamed in the matching resource.
			if (getString(R.string.about).equals(rowValue)) {
				AboutFragment aboutFragment = new AboutFragment();
				aboutFragment.setArguments(bundle);
				((FragmentContainerActivity) getActivity()).replaceFragment(aboutFragment);
			} else if (getString(R.string.send_us_your_feed_back).equals(rowValue)) {
				// The mail app is prefilled with the help address and a fixed subject; the
				// analytics event is logged before the chooser opens.
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{emailhelpname});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
				// Obtain the FirebaseAnalytics instance.
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
				//Firebase Analytics - Sent us Feedback;
				Bundle fBaseBundle = new Bundle();
				fBaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.send_us_feedback));
				fBaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
				fBaseBundle.putInt("value", 1);
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fBaseBundle);
				// The chooser lets the user pick which app sends the mail, instead of going
				// straight to a default handler.
				startActivity(Intent.createChooser(emailIntent, getString(R.string.sending_mail)));

			} else if (getString(R.string.credit).equals(rowValue)) {
				CreditFragment creditFragment = new CreditFragment();
				creditFragment.setArguments(bundle);
				((FragmentContainerActivity) getActivity()).replaceFragment(creditFragment);
			}
		} else {
			// Handles the default menu, which has more entries than the branch above: posting
			// rules, FAQ and how-to rows are handled only here.
			if (getString(R.string.about).equals(rowValue)) {
				AboutFragment aboutFragment = new AboutFragment();
				aboutFragment.setArguments(bundle);
				((FragmentContainerActivity) getActivity()).replaceFragment(aboutFragment);
			} else if (getString(R.string.posting_rules).equals(rowValue)) {
				PostingRulesFragment rulesFragment = new PostingRulesFragment();
				rulesFragment.setArguments(bundle);
				((FragmentContainerActivity) getActivity()).replaceFragment(rulesFragment);
			} else if (getString(R.string.send_us_your_feed_back).equals(rowValue)) {
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
				emailIntent.setType("plain/text");
				// Reads the address directly rather than using emailhelpname, although here both
				// give the textReportIssueEmail value.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[]{getString(R.string.textReportIssueEmail)});
				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Subject");
				// Obtain the FirebaseAnalytics instance.
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
				//Firebase Analytics - Sent us Feedback;
				Bundle fBaseBundle = new Bundle();
				fBaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.send_us_feedback));
				fBaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
				fBaseBundle.putInt("value", 1);
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fBaseBundle);
				startActivity(Intent.createChooser(emailIntent, getString(R.string.sending_mail)));
			} else if (getString(R.string.Faq).equals(rowValue)) {
				//Open Site in a Browser
				//Navigate to the URL
				url = getString(R.string.faq_site_url);
				// An ACTION_VIEW intent with the FAQ URL lets the system choose a browser to open
				// the page.
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(url));
				FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
				//Firebase Analytics - Answers FAQS
				Bundle fBaseBundle = new Bundle();
				fBaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, getString(R.string.Faq));
				fBaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.external_page));
				fBaseBundle.putInt("value", 1);
				mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fBaseBundle);
				startActivity(i);
			} else if (getString(R.string.how_to_use_app_title).equals(rowValue)) {
				// Each fragment row builds a new fragment, gives it this fragment's arguments, and
				// lets the activity swap it in.
				HowToUseAppFragment helpFragment = new HowToUseAppFragment();
				helpFragment.setArguments(bundle);
				((FragmentContainerActivity) getActivity()).replaceFragment(helpFragment);

			} else if (getString(R.string.credit).equals(rowValue)) {
				CreditFragment creditFragment = new CreditFragment();
				creditFragment.setArguments(bundle);
				((FragmentContainerActivity) getActivity()).replaceFragment(creditFragment);
			}

		}

	}

	/**
	 * Set the menu for this activity up
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Only changes items already in the menu; this method inflates nothing.
		if (menu != null) {
			MenuItem item;
			// ** FILTER BUTTON
			if (bundle.getString("app").equalsIgnoreCase("directory")) {
				item = menu.findItem(R.id.action_search);
				item.setVisible(false);
				item = menu.findItem(R.id.action_menu_refresh);
				item.setVisible(false);
			} else {
				item = menu.findItem(R.id.action_search);
				item.setVisible(false);
			}

		}
	}


	/**
	 * Handling the click events of the buttons on the action bar
	 *
	 * @param item The menu item that was selected
	 * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			// Consumes the submit action without doing anything, so the superclass never handles
			// it.
			case R.id.action_submit:
				return true;
			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
