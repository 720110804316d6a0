package com.gardemex.jambite.gist;

import android.app.Fragment;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import com.gardemex.jambite.CustomListView;
import com.gardemex.jambite.DbHelper;
import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.IndexActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.UserContactRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.FlowLayout;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * 
 * Contains logic to select one or more direct message recipients
 *
 */
public class DirectMessagingSearchFragment extends Fragment implements
		AbsListView.OnScrollListener, IndexActivity.BackClickedCallbacks {

	/**
	 * holds reference to search view
	 */
	View view;

	/**
	 * holds reference to flow layout
	 */
	FlowLayout userListLayout;

	/**
	 * holds reference to scroll view
	 */
	ScrollView scroll;

	/**
	 * holds reference to linear layout indicating loading
	 */
	LinearLayout emptySearchMessageHolder;

	/**
	 * holds reference to text view containing empty message
	 */
	TextView emptySearchMessage;

	/**
	 * boolean indicating whether cab is enabled
	 */
	boolean cabenabled = false;

	/**
	 * Loading status
	 */
	public static int LOADING_STATUS = 0;

	/**
	 * Error status
	 */
	public static int ERROR_STATUS = 2;

	/**
	 * Loaded data status
	 */
	public static int LOADED_STATUS = 1;

	/**
	 * No data status
	 */
	public static int NO_CONTACT_STATUS = 3;

	ImageLoader imageLoader;

	/**
	 * matched users
	 */

	CustomListView searchUserList;
	ContactAdapter searchUsersAdapter;
	/**
	 * Paging offset sent to the server; it advances by 10 after each full page and goes back to 0
	 * on a new keyword.
	 */
	int searchUserOffset = 0;
	private ArrayList<UserContactRS> searchUsers = new ArrayList<UserContactRS>();
	/**
	 * Becomes false once a page returns fewer than 10 rows, which stops scroll paging for the
	 * current keyword.
	 */
	boolean moreSearchUsers = true;
	/**
	 * Starts at 1, the same value as LOADED_STATUS, so the first three typed characters can start
	 * a search.
	 */
	int searchViewStatus = 1;

	EditText searchText;
	ProgressBar searchBar;
	RestClient application;
	Bundle savedInstanceState;

	ListView list;
	Bundle bundle;
	DbHelper dbHelper;

	/**
	 * holds selected user usernames
	 */
	ArrayList<String> usernames = new ArrayList<String>();

	/**
	 * holds selected recipient object ids
	 */
	ArrayList<Integer> uids = new ArrayList<Integer>();
	/**
	 * holds last key word entered on search
	 */
	String keyword = "";

	/**
	 * On create compoents initialisation
	 * 
	 */
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter wraps searchUsers itself, so adding to or clearing that list shows up after
		// notifyDataSetChanged.
		searchUsersAdapter = new ContactAdapter(getActivity(), searchUsers);
		application = (RestClient) getActivity().getApplication();
		bundle = getArguments();
		dbHelper = new DbHelper(getActivity());
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
	}

	/**
	 * Create view using passed arguments
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		super.onCreate(savedInstanceState);
		View view = inflater.inflate(R.layout.direct_messaging_search_list,
				null, false);
		emptySearchMessageHolder = (LinearLayout) view
				.findViewById(R.id.loadingLayout);

		emptySearchMessage = (TextView) view.findViewById(R.id.empty);
		emptySearchMessageHolder.setVisibility(View.GONE);
		userListLayout = (FlowLayout) view.findViewById(R.id.gridview);
		scroll = (ScrollView) view.findViewById(R.id.gridHolder);
		scroll.setVisibility(View.GONE);
		searchText = (EditText) view.findViewById(R.id.search);
		searchBar = (ProgressBar) view.findViewById(R.id.loadingSearch);
		searchBar.setVisibility(View.INVISIBLE);
		UserContactRS dRs = new UserContactRS();
		searchText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Searches only start at three or more characters. Typing while a request is
				// loading starts no new search.
				if (s.length() > 2) {
					if (searchViewStatus != LOADING_STATUS) {
						getUsersByName(searchText.getText().toString(), true);
					}
				}

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		searchUserList = (CustomListView) view.findViewById(R.id.list);
		searchUserList.setAdapter(searchUsersAdapter);
		searchUserList.setOnScrollListener(this);
		setSearchUserViewStatus();

		searchUserList.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);

		searchUserList
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapter, View v,
							int position, long id) {
						// Toggling updates uids before the check below. When the last recipient is
						// deselected, the action mode that is started and then finished runs
						// onDestroyActionMode, which clears the selection and resets cabenabled.
						searchUsersAdapter.toggleSelection(position);
						if (!cabenabled) {
							getActivity().startActionMode(
									new MyActionModeListener());
							cabenabled = true;
						}

						if (uids.size() == 0) {
							getActivity().startActionMode(
									new MyActionModeListener()).finish();
							cabenabled = false;
						}
					}

				});

		Bundle bundle = new Bundle();
		bundle.putInt("value", 1);
		FirebaseAnalytics mFirebaseAnalytics;
		mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		// Builds the analytics event name from the screen title, in lower case, with spaces and
		// colons turned into underscores. For example "New Chat: Find" becomes "new_chat__find".
		String title = getString(R.string.directMessagingSearch).replaceAll(
				" ", "_");

		title = title.toLowerCase().replaceAll(":", "_").toLowerCase();
		mFirebaseAnalytics.logEvent(title, bundle);
		return view;
	}

	/**
	 * Loads the next page of matches when the list is scrolled to the end
	 * 
	 * @param arg0
	 * @param arg1
	 * @param arg2
	 * @param arg3
	 */
	@Override
	public void onScroll(AbsListView arg0, int arg1, int arg2, int arg3) {
		if (arg0 == searchUserList) {
			// arg1 is the first visible row, arg2 the visible row count and arg3 the total. With
			// 5, 5 and 10, remaining is 0 and the next page is requested. An empty list (as
			// setOnScrollListener reports it before any search) requests nothing.
			int currentLastVisibleItem = arg1 + arg2;
			int remaining = arg3 - currentLastVisibleItem;
			if (arg3 > 0 && remaining == 0 && searchViewStatus != LOADING_STATUS
					&& moreSearchUsers) {
				// Reuses the stored keyword, not the current text, so later pages match the first
				// one.
				getUsersByName(keyword, false);
			}
		}
	}

	/**
	 * Maps to one scroll state listener
	 * 
	 * @param view
	 * @param scrollState
	 */
	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState) {

	}

	/**
	 * Maps to on resume
	 */
	public void onResume() {
		super.onResume();

	}

	/**
	 * 
	 * Loads given status
	 */
	public void setSearchUserViewStatus() {
		if (searchUserList != null) {
			if (searchViewStatus == LOADING_STATUS) {
				searchBar.setVisibility(View.VISIBLE);
				emptySearchMessageHolder.setVisibility(View.GONE);
			} else if (searchViewStatus == ERROR_STATUS) {
				searchBar.setVisibility(View.INVISIBLE);
				emptySearchMessageHolder.setVisibility(View.VISIBLE);
			} else {
				searchBar.setVisibility(View.INVISIBLE);
				if (searchViewStatus == NO_CONTACT_STATUS) {
					emptySearchMessage.setText(R.string.noSearchResult);
					emptySearchMessageHolder.setVisibility(View.VISIBLE);
				}
			}
		}
	}

	/**
	 * Loads users whose names match given keyword
	 * 
	 * @param enteredkeyword
	 * @param resetOffset
	 */
	public void getUsersByName(String enteredkeyword, boolean resetOffset)
	{
		// Stored so that scroll paging can ask for more rows with the same keyword.
		keyword = enteredkeyword;
		searchViewStatus = LOADING_STATUS;
		setSearchUserViewStatus();

		if (resetOffset) {
			// A new keyword starts again from offset 0 with an empty list. Selected recipients
			// stay in uids.
			searchUserOffset = 0;

			searchUsers.clear();
			searchUsersAdapter.notifyDataSetChanged();
		}
		application.apiService.searchUsersByName("Basic "
				+ Utils.loadCredentials(getActivity().getApplicationContext()),
				searchUserOffset, keyword,
				new Callback<List<UserContactRS>>() {
					@Override
					public void success(List<UserContactRS> listings,
							Response response) {
						searchViewStatus = LOADED_STATUS;
						for (UserContactRS listing : listings) {

							// Rows for recipients chosen in an earlier search come back already
							// marked as selected.
							if (uids.indexOf(listing.getJid()) != -1) {
								listing.setSelected(true);
							}
						}
						searchUsers.addAll(listings);
						// A page of exactly 10 means more rows may follow. After three full pages
						// the offset is 30.
						if (listings.size() == 10) {
							searchUserOffset += 10;
							moreSearchUsers = true;
						} else {
							moreSearchUsers = false;
						}
						searchUsersAdapter.notifyDataSetChanged();

						// The no-result message appears only when the whole list is empty, not
						// when a later page comes back empty.
						if (searchUsers.size() == 0) {
							searchViewStatus = NO_CONTACT_STATUS;
						}

						setSearchUserViewStatus();

					}

					@Override
					public void failure(RetrofitError error) {
						searchViewStatus = ERROR_STATUS;
						emptySearchMessage.setText(application.returnError(
								application, error));
						setSearchUserViewStatus();
					}

				});
	}

	/**
	 * 
	 * Unselects given user
	 * 
	 * @param uid
	 */
	public void removeUser(Integer uid) {
		// uids, usernames and the tag views share positions, so all three are removed at the same
		// index.
		int position = uids.indexOf(uid);
		if (position != -1) {
			uids.remove(position);
			usernames.remove(position);
			userListLayout.removeViewAt(position);

			if (uids.size() == 0) {
				scroll.setVisibility(View.GONE);

				// Finishing this action mode runs onDestroyActionMode, which also resets
				// cabenabled.
				getActivity().startActionMode(new MyActionModeListener())
						.finish();

			}

		}
		// Clears the checkmark on the matching search row, if that row is still in the current
		// results.
		for (UserContactRS user : searchUsers) {
			if (user.getJid().intValue() == uid.intValue()) {
				user.setSelected(false);
				break;
			}
		}
		searchUsersAdapter.notifyDataSetChanged();
	}

	/**
	 * Loads shared preferences
	 * 
	 * @param key
	 * @return the stored value, or an empty string
	 */
	private String loadSavedPreferences(String key) {
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		String name = sharedPreferences.getString(key, "");
		return name;
	}

	/**
	 * Injects menu options to an menu object
	 * 
	 * @param menu
	 * @param inflater
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.review_add_menu, menu);
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
			menu.findItem(R.id.action_submit).setVisible(false);
		}
	}

	/**
	 * Handle on option item selected
	 * 
	 * @param item
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean response;
		switch (item.getItemId()) {
		case android.R.id.home:
			getActivity().onBackPressed();
			response = true;
			break;

		default:
			response = super.onOptionsItemSelected(item);
			break;
		}
		return response;
	}

	/**
	 * Maps to on back pressed callback
	 */
	@Override
	public void onBackPressedCallback() {
		((FragmentContainerActivity) getActivity())
				.setBackClickedCallback(null);

		// The back callback is cleared above before the list screen replaces this one.
		DirectMessagingListFragment fs = new DirectMessagingListFragment();
		Bundle bundle = new Bundle();
		fs.setArguments(bundle);
		((FragmentContainerActivity) getActivity()).replaceFragment(fs);
	}

	/**
	 * Custom list view adapter
	 * 
	 *
	 */
	public class ContactAdapter extends ArrayAdapter<UserContactRS> {
		String[] sections;

		/**
		 * Holds reference to layout inflater
		 */
		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;

		public ContactAdapter(Context context,
				ArrayList<UserContactRS> businesses) {
			super(context, android.R.layout.simple_list_item_1, businesses);

			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		/**
		 * Maps to get position for section
		 * 
		 * @param sectionIndex
		 */
		public int getPositionForSection(int sectionIndex) {
			return alphaIndexer.get(sections[sectionIndex]);
		}

		/**
		 * Toggles the selection of a position
		 * 
		 * @param position
		 */
		public void toggleSelection(int position) {
			selectView(position);
		}

		/**
		 * Changes the view at the given position
		 * 
		 * @param position
		 */
		public void selectView(final int position) {
			// Flips the row's flag. The index check keeps a recipient from being added twice and
			// only removes a recipient that is present.
			final UserContactRS business = getItem(position);

			business.setSelected(!business.getSelected());
			int usernameposition = uids.indexOf(business.getJid());
			if (business.getSelected()) {
				if (usernameposition == -1) {
					uids.add(business.getJid());
					usernames.add(business.getFirstName() + " "
							+ business.getLastName());
					LayoutInflater layoutInflater = (LayoutInflater) getActivity()
							.getBaseContext().getSystemService(
									Context.LAYOUT_INFLATER_SERVICE);
					View view = layoutInflater.inflate(
							R.layout.direct_messaging_tag_row, null);
					TextView username = (TextView) view
							.findViewById(R.id.tagName);
					ImageButton imageButton = (ImageButton) view
							.findViewById(R.id.cancel_action);
					username.setText(business.getFirstName() + " "
							+ business.getLastName());
					imageButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							removeUser(business.getJid());
						}
					});

					// The tag view is added last, so its index matches the entries just added to
					// uids and usernames.
					userListLayout.addView(view, new LinearLayout.LayoutParams(
							LinearLayout.LayoutParams.WRAP_CONTENT,
							LinearLayout.LayoutParams.WRAP_CONTENT));
					scroll.setVisibility(View.VISIBLE);
					// scroll view
					scroll.post(new Runnable() {
						@Override
						public void run() {
							scroll.fullScroll(View.FOCUS_DOWN);
						}
					});
				}
			} else {
				if (usernameposition != -1) {
					uids.remove(usernameposition);
					usernames.remove(usernameposition);
					userListLayout.removeViewAt(usernameposition);
					if (uids.size() == 0) {
						scroll.setVisibility(View.GONE);
					}
				}
			}
			this.notifyDataSetChanged();
		}

		/**
		 * Maps section for position adapter
		 * 
		 * @param position
		 */
		public int getSectionForPosition(int position) {
			return 1;
		}

		/**
		 * Maps to get sections
		 */
		public Object[] getSections() {
			return sections;
		}

		/**
		 * Maps to remove selection
		 */
		public void removeSelection() {
			this.notifyDataSetChanged();
		}

		/**
		 * Adapter view assignment
		 * 
		 * @param position
		 * @param convertView
		 * @param parent
		 */
		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {
			final UserContactRS contact = getItem(position);
			View view;

			// A fresh row is inflated on every call, so the selected mark and the bio start from
			// the layout defaults and need no reset.
			view = inflater.inflate(R.layout.direct_messaging_contact_row,
					parent, false);
			TextView username = (TextView) view.findViewById(R.id.user);
			username.setText(contact.getName());
			ImageView selected = (ImageView) view.findViewById(R.id.selected);
			if (contact.getSelected()) {
				selected.setVisibility(View.VISIBLE);
			}
			TextView bio = (TextView) view.findViewById(R.id.bio);
			// A uid that is null, 0 or -1 marks a contact without a user account, so the phone
			// number is shown instead of the bio.
			if (contact.getUid() == null || contact.getUid() == 0
					|| contact.getUid() == -1) {
				bio.setText(contact.getPhone());
			} else {
				if (contact.getBio() != null && !contact.getBio().isEmpty()) {
					bio.setText(contact.getBio());
				}
			}

			ImageView userProfilePicImage = (ImageView) view.findViewById(R.id.imageViewProfilePix);
			userProfilePicImage.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View sourceView) {
					// Stays null when the contact has no photo.
					String imageUrl = null;
					if (contact.getPhoto() != null
							&& !contact.getPhoto().isEmpty()) {
						String prefix = getString(R.string.base_url)
								+ getString(R.string.loginuser_loadprofile_photo);
						imageUrl = prefix + contact.getPhoto();
					}
					// Only contacts with a user account have a profile to open
					if (contact.getUid() != null && contact.getUid() != 0
							&& contact.getUid() != -1) {
						application.openProfile(contact.getName(),
								contact.getUid().longValue(), getActivity(),
								imageUrl, imageLoader);
					}

				}
			});

			if (contact.getPhoto() != null && !contact.getPhoto().isEmpty()) {
				String prefix = getString(R.string.base_url)
						+ getString(R.string.loginuser_loadprofile_photo);
				String imageUrl = prefix + contact.getPhoto();

				imageLoader.DisplayImage(imageUrl, userProfilePicImage);
			}

			return view;
		}
	}

	/**
	 * Handles actions from the action mode panel
	 * 
	 *
	 */
	private class MyActionModeListener implements ActionMode.Callback {

		/**
		 * Maps to action mode create handler
		 */
		@Override
		public boolean onCreateActionMode(ActionMode mode, Menu menu) {
			mode.setTitle("New message");
			mode.getMenuInflater().inflate(
					R.menu.direct_messaging_search_menu, menu);
			return true;
		}

		/**
		 * Maps to on prepare action mode handler
		 * 
		 * @param mode
		 * @param menu
		 */
		@Override
		public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
			// Returning false tells the framework that the menu was not changed.
			return false;
		}

		/**
		 * Maps to on action item clicked handler
		 * 
		 * @param mode
		 * @param item
		 */
		@Override
		public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
			switch (item.getItemId()) {
			case R.id.action_newMessage:
				Bundle bundle = new Bundle();
				// One recipient opens a direct chat (type 0). Two or more open a group chat (type
				// 1).
				if (uids.size() == 1) {
					bundle.putInt("type", 0);
				} else {
					bundle.putInt("type", 1);
					bundle.putBoolean("groupChat", true);
				}
				bundle.putBoolean("from_notification", false);

				// Copies are needed because mode.finish() below runs onDestroyActionMode, which
				// clears uids and usernames.
				ArrayList<Integer> tuids = new ArrayList<Integer>();
				tuids.addAll(uids);
				ArrayList<String> temp = new ArrayList<String>();
				temp.addAll(usernames);
				bundle.putIntegerArrayList("uids", tuids);
				bundle.putStringArrayList("usernames", temp);
				DirectMessagingMessagesFragment fs = new DirectMessagingMessagesFragment();
				fs.setArguments(bundle);
				mode.finish();
				((FragmentContainerActivity) getActivity())
						.replaceFragment(fs);
				return true;
			default:
				break;
			}
			return false;
		}

		/**
		 * Maps to destroy action mode handler
		 */
		@Override
		public void onDestroyActionMode(ActionMode mode) {
			// Ending the action mode drops every selection: row flags, both lists, the tags, and
			// the tag strip.
			for (UserContactRS contact : searchUsers) {
				if (contact.getSelected()) {
					contact.setSelected(false);
				}
			}
			uids.clear();
			usernames.clear();
			userListLayout.removeAllViews();
			scroll.setVisibility(View.GONE);

			searchUsersAdapter.removeSelection();
			cabenabled = false;
		}

	}
}
