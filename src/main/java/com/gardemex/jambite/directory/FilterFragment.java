/*
 * Presents a search form: a text field plus five checkboxes that choose which kinds of item to
 * search, and on submit passes the query and the chosen type codes to SearchResultFragment.
 * onCreateView finds the views and wires listeners that swap a back icon in for the search icon
 * while the field is in use. The keyboard's search action, the fragment's own onClick and the
 * submit menu item all call handleClick. handleClick reads the boxes and text, then either shows
 * an error through the RestClient application object obtained in onCreate, or replaces
 * frame_container with the results on the back stack.
 */
package com.gardemex.jambite.directory;

import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.SearchResultFragment;
import com.gardemex.jambite.TopNavigationFragment;
import com.gardemex.jambite.messaging.RestClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.LinkedList;
import java.util.List;

public class FilterFragment extends TopNavigationFragment implements View.OnClickListener {
	/**
	 * Application object cast to RestClient in onCreate; handleClick uses it to display validation
	 * errors.
	 */
	RestClient application;
	private AutoCompleteTextView courseList1;
	private CheckBox discussions;
	private CheckBox courses;
	private CheckBox flashcards;
	private CheckBox pastquestions;
	private CheckBox schools;

	/**
	 * The listeners in onCreateView keep one of these two icons visible and the other gone: using
	 * the field shows back, pressing back restores search.
	 */
	ImageView back;
	ImageView search;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (RestClient) getActivity().getApplication();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.filter,
				container, false);
		
		courseList1 = (AutoCompleteTextView) rootView
				.findViewById(R.id.autoCompleteTextView1);
		
		courses = (CheckBox) rootView.findViewById(R.id.courses);
		back = (ImageView) rootView.findViewById(R.id.imageBack);
		search = (ImageView) rootView.findViewById(R.id.imageView1);
		discussions = (CheckBox) rootView.findViewById(R.id.discussion);
		flashcards = (CheckBox) rootView.findViewById(R.id.flashcard);
		schools = (CheckBox) rootView.findViewById(R.id.school);
		pastquestions = (CheckBox) rootView.findViewById(R.id.pastquestion);

		// The two literals differ, so the else branch runs and the past question, school and
		// flashcard boxes are shown.
		if ("jambite".equals("examday2")) {
			pastquestions.setVisibility(View.GONE);
			schools.setVisibility(View.GONE);
			flashcards.setVisibility(View.GONE);
		} else {
			pastquestions.setVisibility(View.VISIBLE);
			schools.setVisibility(View.VISIBLE);
			flashcards.setVisibility(View.VISIBLE);
		}
		
		// Tapping the field switches the toolbar icons to the back state.
		courseList1.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				back.setVisibility(View.VISIBLE);
				search.setVisibility(View.GONE);				
			}
		});

		// Edits switch the icons the same way before and after each change, which covers text
		// entered without a tap on the field.
		courseList1.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                back.setVisibility(View.VISIBLE);
                search.setVisibility(View.GONE);
            }

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
            public void afterTextChanged(Editable editable) {
                back.setVisibility(View.VISIBLE);
                search.setVisibility(View.GONE);
			}
        });
		
		// The keyboard is hidden before focus is cleared, because closeKeyboard needs a focused
		// view for its window token; afterwards the search icon returns and the field drops focus.
		back.setOnClickListener(new android.view.View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				closeKeyboard();
				search.setVisibility(View.VISIBLE);
				back.setVisibility(View.GONE);
				courseList1.clearFocus();				
			}
		});

		// Only the keyboard's search action submits the form; returning false for any other action
		// leaves it to the default handling.
		courseList1.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				boolean handled = false;
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {
					handleClick();
					handled = true;
				}
				return handled;
			}
		});

		// Each time the form's view is built, a SELECT_CONTENT analytics event is logged with a
		// value of 1.
		getActivity().setTitle("Search");
		setHasOptionsMenu(true);
		Bundle fBaseBundle = new Bundle();
		fBaseBundle.putString(FirebaseAnalytics.Param.ITEM_NAME, "View Search Form");
		fBaseBundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
		fBaseBundle.putInt(FirebaseAnalytics.Param.VALUE, 1);
		FirebaseAnalytics.getInstance(getActivity()).logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, fBaseBundle);
		return rootView;
	}

	/**
	 * Hides the soft keyboard using the window token of whichever view has focus; when no view has
	 * focus it does nothing.
	 */
	private void closeKeyboard() {
		View view = getActivity().getCurrentFocus();
		if (view != null) {
			InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
		}
	}
	
	/**
	 * Any view that registers this fragment as its click listener submits the form.
	 */
	@Override
	public void onClick(View v) {
		handleClick();
	}



	/**
	 * Submit, search and refresh items are all hidden, so on this screen the form is submitted
	 * from the keyboard's search action.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.review_add_menu, menu);
		menu.findItem(R.id.action_submit).setVisible(false);

		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		switch (item.getItemId()) {
        // Marks home as active before going back, so the previous screen is shown in its home
        // state.
        case android.R.id.home:
        	((FragmentContainerActivity)getActivity()).setHomeActive(true);
            getActivity().onBackPressed();
            return true;
		// Still handled even though onCreateOptionsMenu hides this item.
		case R.id.action_submit:
			handleClick();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Validates the form and opens the results screen; the query must be non-empty, and an empty
	 * type selection falls back to all types.
	 */
	public void handleClick() {
        Bundle bundle = new Bundle();
		StringBuilder itemTypes = new StringBuilder();
        List<String> errors =  new LinkedList<String>();
        String error ="";

		// Each ticked box appends its code and a comma, always in the order 1 to 5. For example,
		// ticking schools and courses gives "1,3," with the trailing comma kept.
		if (schools.isChecked()) {
			itemTypes.append("1,");
        }
		if (pastquestions.isChecked()) {
			itemTypes.append("2,");
        }
		if (courses.isChecked()) {
			itemTypes.append("3,");
        }
		if (discussions.isChecked()) {
			itemTypes.append("4,");
        }
		if (flashcards.isChecked()) {
			itemTypes.append("5,");
		}

		// With no box ticked the search covers every type. The literals also differ ignoring case,
		// so the else branch supplies "1,2,3,4,5".
		if (itemTypes.toString().trim().isEmpty()) {
			if ("jambite".equalsIgnoreCase("examday2")) {
				itemTypes.append("3,4");
			} else {
				itemTypes.append("1,2,3,4,5");
			}
		}

		// Only an exactly empty field is rejected; a field of spaces passes and is sent as typed.
		if(courseList1.getText().toString().equalsIgnoreCase("")) {
            errors.add("Enter a word to be searched");
        }
          
        // Each error is followed by "<br />", so the single possible error becomes "Enter a word
        // to be searched<br />" before displayError shows it.
        if (errors.size() > 0) {
            for (String er : errors) {
            	error = error + er + "<br />";
            }
        	application.displayError(getActivity(), error);
        } else {
            // SearchResultFragment receives the raw query under "query" and the comma list under
            // "itemTypes".
            bundle.putString("query", courseList1.getText().toString());
			bundle.putString("itemTypes", itemTypes.toString());
            SearchResultFragment searchResultFragment = new SearchResultFragment();
            ((FragmentContainerActivity)getActivity()).setHomeActive(false);
            searchResultFragment.setArguments(bundle);

            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.replace(R.id.frame_container, searchResultFragment);
            // Adding to the back stack lets the back button return to this form with its inputs.
            transaction.addToBackStack(null);
            transaction.commit();
        }        
	}

	/**
	 * List adapter for Requirement items: a row is inflated from subject_row only when there is no
	 * view to reuse, and its text1 CheckedTextView shows the requirement's subject.
	 */
	class SubjectListAdaptor extends ArrayAdapter<com.gardemex.jambite.domain.directory.Requirement> {
		LayoutInflater inflater;

		public SubjectListAdaptor(Context context,
				List<com.gardemex.jambite.domain.directory.Requirement> items) {
			super(context, android.R.layout.simple_list_item_multiple_choice, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			com.gardemex.jambite.domain.directory.Requirement sc;

			if (convertView == null) {
				convertView = inflater.inflate(R.layout.subject_row, parent, false);
			}
			sc = getItem(position);
			CheckedTextView subject = (CheckedTextView) convertView
					.findViewById(android.R.id.text1);
			subject.setText(sc.getSubject());
			return convertView;
		}
	}
}
