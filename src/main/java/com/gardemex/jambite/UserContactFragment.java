/*
 * Loads the phone's contacts, finds out from a server which ones are registered users, and lists
 * them with invite buttons for the rest and profile links for the registered ones. onCreate starts
 * GetContact, whose background step reads the contacts provider into mcontacts, normalises each
 * number and merges it with its stored UserContactRS record (inserted or updated through dbHelper)
 * into unsorted_contacts. onPostExecute sends the numbers of entries without a known uid to
 * getContactFromServer, or sorts and shows the local list at once. The server callbacks copy
 * profile fields onto matching entries, sort registered users first and copy the result into
 * contacts, the list the adapter displays. viewStatus, applied by setViewStatus, switches the list
 * header between a spinner, a reload panel and nothing.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.domain.Contact;
import com.gardemex.jambite.domain.UserContactRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class UserContactFragment extends TopNavigationFragment implements OnClickListener, OnItemClickListener{
	private static final String TAG = "ContactReadFrg";
	/**
	 * Values for viewStatus. setViewStatus hides both header views for any value other than
	 * LOADING_STATUS and ERROR_STATUS. NO_CONTACT_STATUS also attaches the empty-list text.
	 */
	public static int ERROR_STATUS = 2, LOADED_STATUS = 1, NO_CONTACT_STATUS = 3, LOADING_STATUS = 0;
	
	ContactAdapter adapter; 
	RestClient application;
	EditText filterContact;
	ProgressDialog progressDialog;
	
	ListView list; 
	TextView sendContact, messageTextView, empty;
	RelativeLayout relativeLayout1, messageLayout;
	CheckBox selectAll;

	LinearLayout networkLayout;
	ProgressBar loading;
	Button reloadButton;
	
	/**
	 * This is the same list instance handed to the adapter in onCreate. It must be changed in
	 * place and followed by notifyDataSetChanged, not reassigned.
	 */
	private ArrayList<UserContactRS> contacts = new ArrayList<UserContactRS>();
	/**
	 * Filled off the main thread by getContacts, then merged with server data, sorted and copied
	 * into contacts on the main thread.
	 */
	private ArrayList<UserContactRS> unsorted_contacts = new ArrayList<UserContactRS>();
	/**
	 * Raw name and number pairs read from the contacts provider. Duplicates are skipped with
	 * contains, so what counts as a duplicate depends on Contact's equals.
	 */
	private ArrayList<Contact> mcontacts = new ArrayList<Contact>();
	private ArrayList<Contact> selectedcontacts = new ArrayList<Contact>();
	private boolean loadedContactFromServer = false;
	 
	Boolean checkFilter = false;
	ImageLoader imageLoader;
	Bundle bundle, savedInstanceState;
	Boolean loadedContact = false;
	
	private DbHelper dbHelper;
	String countryCode = null;
	/**
	 * Starts as LOADING_STATUS, so the first setViewStatus from onCreateView shows the spinner.
	 */
	int viewStatus = LOADING_STATUS;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The adapter is built here, before any view exists, so the task started below can notify
		// it. The list only attaches it in onCreateView.
		adapter = new ContactAdapter(getActivity(), contacts);
		application = ((RestClient) getActivity().getApplication());
		bundle = getArguments();
		
		// getContacts and the server callbacks read and write UserContactRS records through this
		// helper.
		dbHelper = new DbHelper(getActivity());
		imageLoader = new ImageLoader(getActivity().getApplicationContext());
		
		//Load phones now
		new GetContact().execute(new String[]{""});
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.default_listing, container, false);
		relativeLayout1 = (RelativeLayout) rootView.findViewById(R.id.RelativeLayout1);
		// Inflated without a parent because it is added as the list's header row. It holds the
		// spinner and the reload panel that setViewStatus toggles.
		View headerview = inflater.inflate(R.layout.contact_list_header, null, false);
		
		loading = (ProgressBar) headerview.findViewById(R.id.loading);
		networkLayout = (LinearLayout) headerview.findViewById(R.id.networkLayout);
		reloadButton = (Button) headerview.findViewById(R.id.reloadButton);
		
		empty = (TextView) rootView.findViewById(R.id.empty);
		empty.setText(getString(R.string.you_have_no_contact));
		empty.setVisibility(View.GONE);
		
		// A reload runs a fresh GetContact. Its onPreExecute clears contacts and mcontacts and
		// shows the spinner again.
		reloadButton.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				new GetContact().execute(new String[]{""});
			}
		});
		
		
		list = (ListView) rootView.findViewById(R.id.list);
		// The header is added before setAdapter, which older Android versions require. Its row has
		// no data item, so onItemClick gets null for it.
		list.addHeaderView(headerview);
		list.setAdapter(adapter);
		list.setOnItemClickListener(this);
		// The task may have finished before the view existed, so the current status is applied
		// again once the header views are found.
		setViewStatus();
		return rootView;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	public void setViewStatus(){
	// loading is null until onCreateView runs. Task callbacks that arrive earlier only change
	// viewStatus, and the header is updated later.
	if(loading != null){
		if(viewStatus == LOADING_STATUS){ //loading
			loading.setVisibility(View.VISIBLE);
			networkLayout.setVisibility(View.GONE);
		}
		else if(viewStatus == ERROR_STATUS){ //has no network connectio
			loading.setVisibility(View.GONE);
			networkLayout.setVisibility(View.VISIBLE);
		}
		else{
			loading.setVisibility(View.GONE);
			networkLayout.setVisibility(View.GONE);
			
			if(viewStatus == NO_CONTACT_STATUS) //has no contact
				list.setEmptyView(empty);
		}
	}
	}
	
	/**
	 * Sends the numbers with Basic credentials. Whichever callback runs, it sorts and publishes
	 * unsorted_contacts and then refreshes the header.
	 */
	public void getContactFromServer(ArrayList<String> phones){
		setViewStatus();
		
		application.apiService.loadContacts("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				phones, new Callback<List<UserContactRS>>() {
					
					@Override
					public void success(List<UserContactRS> result, Response response) {
						viewStatus = LOADED_STATUS;
						loadedContactFromServer = true;
						
						// Each returned user is matched with the first local entry whose
						// realNumber, with control characters (\p{C}) stripped, equals the
						// returned phone ignoring case. Returned users with no match are dropped.
						for(UserContactRS r : result){
							UserContactRS existing = null;
							for(UserContactRS e : unsorted_contacts){
								String exist = e.getRealNumber().replaceAll("\\p{C}", "");
								if(exist.equalsIgnoreCase(r.getPhone())){
									existing = e;
									break;
								}
							}
							
							if(existing != null){
								existing.setBio(r.getBio());
								existing.setUid(r.getUid());
								existing.setIsFollowing(r.isFollowing());
								existing.setIsBlocked(r.isBlocked());
								existing.setFirstName(r.getFirstName());
								existing.setLastName(r.getLastName());
								existing.setPhoto(r.getPhoto());
								// The contact is now a registered user, so any earlier invite flag
								// is reset and saved with the other fields.
								existing.setInviteSent(false);
								UserContactRS.updateUser(existing, dbHelper);
							}
						}
						
						// Registered users first
						Collections.sort(unsorted_contacts, new Comparator<UserContactRS>() {
		
							@Override
							public int compare(UserContactRS o1, UserContactRS o2) {
								int same = 0;
								
								// Registered entries (uid not null, 0 or -1) rank 1 and others 0,
								// and registered ones go first. Ties return 0, and
								// Collections.sort is stable, so display-name order from the query
								// is kept inside each group. Example: [Ann uid null, Bob 7, Cy -1,
								// Dee 3] becomes [Bob, Dee, Ann, Cy].
								int o1V = ((o1.getUid() != null && o1.getUid() != 0 && o1.getUid() != -1) ? 1 : 0);
								int o2V = ((o2.getUid() != null && o2.getUid() != 0 && o2.getUid() != -1) ? 1 : 0);
								if(o1V != o2V)
									return o1V > o2V ? -1 : 1;
								else
									return same;
							}
		
							
						});
						
						// contacts was emptied in onPreExecute, so this fills it with just the
						// current load.
						contacts.addAll(unsorted_contacts);
						adapter.notifyDataSetChanged();
						setViewStatus();
					}
					
					@Override
					public void failure(RetrofitError error) {
						// If the lookup fails, local entries are still shown, unmatched and sorted
						// the same way. The error panel with its reload button appears only when
						// there is nothing local to show.
						if(unsorted_contacts.size() > 0){
							viewStatus = LOADED_STATUS;
							Collections.sort(unsorted_contacts, new Comparator<UserContactRS>() {
		
								@Override
								public int compare(UserContactRS o1, UserContactRS o2) {
									int same = 0;
									
									int o1V = ((o1.getUid() != null && o1.getUid() != 0 && o1.getUid() != -1) ? 1 : 0);
									int o2V = ((o2.getUid() != null && o2.getUid() != 0 && o2.getUid() != -1) ? 1 : 0);
									if(o1V != o2V)
										return o1V > o2V ? -1 : 1;
									else
										return same;
								}
		
								
							});
							
							contacts.addAll(unsorted_contacts);
							adapter.notifyDataSetChanged();
						}
						else{
							viewStatus = ERROR_STATUS;
						}				
						
						setViewStatus();
					}
				});
	}
	
	/**
	 * The button stays disabled until a callback runs, which blocks repeat taps. The request
	 * carries a single contact at index 0. One ProgressDialog is created on first use and reused
	 * for later invites.
	 */
	public void inviteContact(final Button button, final UserContactRS user){
		button.setEnabled(false);
		
		Map<String, String> fields = new HashMap<String, String>();
		fields.put("contacts[0].name", user.getName());
		fields.put("contacts[0].phoneNumber", user.getRealNumber());
		
		if(progressDialog == null){
			progressDialog = new ProgressDialog(getActivity());
			 
			progressDialog.setMessage(getString(R.string.progress_dialog_title));
			progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			progressDialog.setCancelable(false);
			progressDialog.setIndeterminate(false);
		}
		
		progressDialog.show();
		
		application.apiService.inviteFriends("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				fields, new Callback<MessageRS>() {
					
					@Override 
					public void success(MessageRS result, Response response) {
						button.setEnabled(true);
						progressDialog.cancel();
						
						// A null result re-enables the button and closes the dialog but shows no
						// toast.
						if(result != null){
							if(result.getSuccess()){//sent
								user.setInviteSent(true);
								UserContactRS.updateUser(user, dbHelper);
								
								// The fragment may have been detached by the time the reply
								// arrives, so the toast needs the activity check.
								if(getActivity() != null)
									Toast.makeText(getActivity().getApplicationContext(), getString(R.string.invite_successful_your_friend)+" "+user.getName()+" "+getString(R.string.invite_successful_invited_successfully), Toast.LENGTH_LONG).show();
							}
							else{ //not send
								if(getActivity() != null)
									Toast.makeText(getActivity().getApplicationContext(), getString(R.string.could_notcomplete_invite), Toast.LENGTH_LONG).show();
							}
						}
						
						adapter.notifyDataSetChanged();
					}
					
					@Override
					public void failure(RetrofitError error) {
						button.setEnabled(true);
						adapter.notifyDataSetChanged();
						progressDialog.cancel();
						if(getActivity() != null)
							Toast.makeText(getActivity().getApplicationContext(), getString(R.string.could_notcomplete_invite), Toast.LENGTH_LONG).show();
					}
				});
	}

	/**
	 * The string parameter and result are not used. onPreExecute and onPostExecute run on the main
	 * thread, and doInBackground runs getContacts off it.
	 */
	@SuppressLint("NewApi")
	class GetContact extends AsyncTask<String, Integer, String> {

		@Override
		protected String doInBackground(String... params) {
			getContacts();
			return "";

		}
		@Override
		protected void onPostExecute(String result) {
			
				loadedContact = true;
				
				if(unsorted_contacts.size() > 0){
					ArrayList<String> phones = new ArrayList<String>();
					for(UserContactRS user : unsorted_contacts){
						// Only entries without a known uid are looked up. Already registered
						// entries keep their stored data.
						if(user.getUid() == null || user.getUid() == 0 || user.getUid() == -1)
							phones.add(user.getRealNumber().replaceAll("\\p{C}", ""));
					}
					
					// When no number needs a lookup (all are known users), or without an API service, the
					// local list is sorted and shown directly.
					{
						// The server is asked only when there are numbers to look up and the API
						// service exists.
						if(phones.size() > 0 && application != null && application.apiService != null){
							getContactFromServer(phones);
						}
						else{
							Collections.sort(unsorted_contacts, new Comparator<UserContactRS>() {
				
								@Override
								public int compare(UserContactRS o1, UserContactRS o2) {
									int same = 0;
									
									int o1V = ((o1.getUid() != null && o1.getUid() != 0 && o1.getUid() != -1) ? 1 : 0);
									int o2V = ((o2.getUid() != null && o2.getUid() != 0 && o2.getUid() != -1) ? 1 : 0);
									if(o1V != o2V)
										return o1V > o2V ? -1 : 1;
									else
										return same;
								}
				
								
							});
							
							contacts.addAll(unsorted_contacts);
							viewStatus = LOADED_STATUS;
							adapter.notifyDataSetChanged();
							setViewStatus();
						}
					}
				}
				else{
					viewStatus = NO_CONTACT_STATUS;
					setViewStatus();
				}
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			viewStatus = LOADING_STATUS;
			// Clears the previous load before the background read. Both lists are changed only
			// from the main thread here.
			contacts.clear();
			mcontacts.clear();
			
				viewStatus = LOADING_STATUS;
			setViewStatus();
		}
		
	}

	/**
	 * Queries phone rows flagged with a number, ordered by display name. An exception during the
	 * query is printed, and processing continues with whatever was gathered into mcontacts.
	 */
	private void getContacts() {
		try {

			String[] projection = new String[] { 
					ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, 
					ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER, 
					ContactsContract.CommonDataKinds.Phone._ID,
					ContactsContract.CommonDataKinds.Phone.NUMBER };

			String selection = ContactsContract.CommonDataKinds.Phone.HAS_PHONE_NUMBER + "=?";
			Cursor phones = getActivity().getContentResolver().query(
					   ContactsContract.CommonDataKinds.Phone.CONTENT_URI,           
					   projection,
					   selection,
					   new String[] { "1" },
					   ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME);

			while (phones.moveToNext()) {        	
				Contact contact = new Contact();
				contact.setContactName(phones
						.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME)));
				contact.setPhonenumber(phones
						.getString(phones
								.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));
				// Stops a contact that appears on several phone rows from being added twice.
				if (!mcontacts.contains(contact)) {
					mcontacts.add(contact);
				}
			}
			phones.close();
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		String phone;
		ArrayList<String> phones = new ArrayList<String>();
		// Accepts "+" followed by 7 to 15 digits, each optionally followed by one space and none
		// at the end. Example: "+1 555 0100 22" matches and becomes "+1555010022". Numbers with
		// dashes or brackets go to formatNumber.
		Pattern pattern = Pattern.compile("^\\+(?:[0-9] ?){6,14}[0-9]$");
		for (Contact c : mcontacts) {
			// Records are looked up by the raw provider number, which is stored as phone.
			// realNumber holds the normalised form sent to the server.
			UserContactRS user = UserContactRS.getUser(c.getPhonenumber(), dbHelper);
			
			String ph = c.getPhonenumber();
			if(ph == null) ph = "";
			
			Matcher matcher = pattern.matcher(ph);
			{
				
				phone = matcher.matches() ? ph.replaceAll(" ", "") : formatNumber(ph);
				System.out.println(c.getContactName() + " : " +phone+" : "+ph);
				
				if(user == null){
					user = new UserContactRS();
					user.setPhone(c.getPhonenumber());
					user.setRealNumber(phone);
					user.setIsBlocked(false);
					user.setIsFollowing(false);
					user.setBio("");
					user.setInviteSent(false);
					
					UserContactRS.insertUser(user, dbHelper);
				}
				else{
					user.setRealNumber(phone);
					UserContactRS.updateUser(user, dbHelper);
				}
				
				// The display name comes from the current contacts entry and is set after the
				// database write.
				user.setName(c.getContactName());
				unsorted_contacts.add(user);
			}
		}
	}
	
	/**
	 * The country code is fetched once and cached in countryCode, with spaces and a leading "+"
	 * removed. A number that has no "+" and does not start with the code has its first character
	 * replaced by the code. Then "+" is added and spaces are removed. Example: code "+44" turns
	 * "07700 900123" into "+447700900123". An empty number becomes "+".
	 */
	private String formatNumber(String phone) {
		String formmatedNumber = "" + phone;
		
		if(countryCode == null){
			countryCode = Utils.getUserCountryCode(getActivity().getApplicationContext(), application);
			countryCode = countryCode.replaceAll(" ", "").trim();
			if(!countryCode.isEmpty() && countryCode.startsWith("+"))
				countryCode = countryCode.substring(1);
		}
		
			if(!formmatedNumber.startsWith("+") && !countryCode.isEmpty() && !formmatedNumber.startsWith(countryCode))
			    if(formmatedNumber.length() > 0)
			    	formmatedNumber = countryCode+formmatedNumber.substring(1);
			
			if(!formmatedNumber.startsWith("+")){
				formmatedNumber = "+" + formmatedNumber;
			}
		return formmatedNumber.replaceAll(" ", "").trim();
	}
	
	public class ContactAdapter extends ArrayAdapter<UserContactRS> {
		String[] sections; 
		HashMap<String, Integer> alphaIndexer;
		LayoutInflater inflater;
		public ContactAdapter(Context context, ArrayList<UserContactRS> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		
		public int getPositionForSection(int section) {
			return alphaIndexer.get(sections[section]);
		}

		public int getSectionForPosition(int position) {
			// Every position reports section 1.
			return 1;
		}

		public Object[] getSections() {
			return sections;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final UserContactRS contact = getItem(position);
			View view = inflater.inflate(R.layout.user_contact_row, parent, false);
			TextView username = (TextView) view.findViewById(R.id.user);
			username.setText(contact.getName());
			
			TextView bio = (TextView) view.findViewById(R.id.bio);
			// Registered users show their bio, or a default text if it is empty. Everyone else
			// shows the raw phone number.
			if(contact.getUid() != null && contact.getUid() != 0 && contact.getUid() != -1){
				if(contact.getBio() != null && !contact.getBio().isEmpty())
					bio.setText(contact.getBio());
				else
					bio.setText(getString(R.string.contact_bio));
			}
			else{
				bio.setText(contact.getPhone());
			}
			
			final Button invite = (Button) view.findViewById(R.id.invite);
			final TextView inviteSent = (TextView) view.findViewById(R.id.inviteSent);
			
			if(contact.getUid() != null && contact.getUid() != 0 && contact.getUid() != -1)
				invite.setVisibility(View.GONE);
			else{
				// Unregistered contacts show either the "invite sent" label or the invite button.
				// Only the button gets a click listener.
				if(contact.isInviteSent()){
					inviteSent.setVisibility(View.VISIBLE);
					invite.setVisibility(View.GONE);
				}
				else{
					invite.setVisibility(View.VISIBLE);
					inviteSent.setVisibility(View.GONE);
					
					invite.setOnClickListener(new OnClickListener() {
						
						@Override
						public void onClick(View v) {
							inviteContact(invite, contact);
						}
					});
				}
			}
			ImageView pictureView = (ImageView) view.findViewById(R.id.imageViewProfilePix);
			
			// The photo URL is built from string resources plus the stored photo path. Only
			// registered users open a profile.
			pictureView.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					String picturePath = null;
					if(contact.getPhoto() != null && !contact.getPhoto().isEmpty()){
						picturePath = getString(R.string.base_url) + getString(R.string.loginuser_loadprofile_photo)+contact.getPhoto();
					}
			
					if(contact.getUid() != null && contact.getUid() != 0 && contact.getUid() != -1){
						application.openProfile(contact.getName(), Long.valueOf(contact.getUid()), getActivity(), picturePath, imageLoader);
					}
				}
			});
			
			
			// The image loader is called only when a photo path exists. Otherwise the row keeps
			// the layout's default image.
			if(contact.getPhoto() != null && !contact.getPhoto().isEmpty()){
				String picturePath = getString(R.string.base_url) + getString(R.string.loginuser_loadprofile_photo)+contact.getPhoto();
				imageLoader.DisplayImage(picturePath, pictureView);
			}
			
			return view;
		}
		
	}

	/**
	 * Required by the OnClickListener interface; clicks are handled by the per-row listeners
	 * instead.
	 */
	@Override
	public void onClick(View v) {
		
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The header row returns null, so tapping it does nothing.
		UserContactRS contact = (UserContactRS) parent.getItemAtPosition(position);
		if(contact != null){
			// An unregistered contact is invited through its row's button, unless an invite was
			// already sent, in which case the tap does nothing. Registered users open their
			// profile.
			if(contact.getUid() == null || contact.getUid() == 0 || contact.getUid() == -1){
				if(!contact.isInviteSent()){
					Button invite = (Button) view.findViewById(R.id.invite);
					inviteContact(invite, contact);
					return;
				}
				
				return;
			}
			
			String picturePath = null;
			if(contact.getPhoto() != null && !contact.getPhoto().isEmpty()){
				picturePath = getString(R.string.base_url) + getString(R.string.loginuser_loadprofile_photo)+contact.getPhoto();
			}
			
			if(contact.getUid() != null && contact.getUid() != 0 && contact.getUid() != -1){
				application.openProfile(contact.getName(), Long.valueOf(contact.getUid()), getActivity(), picturePath, imageLoader);
			}
		}
	}
	
	private String loadSavedPreferences(String key) {
		SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// Returns an empty string when the key is missing.
		return sharedPreferences.getString(key, "");
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.review_add_menu, menu);
		// The shared menu is inflated and then the search, refresh and submit items are hidden.
		if(menu != null){
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
			menu.findItem(R.id.action_submit).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;
		switch (item.getItemId()) {
	      // The toolbar's home button acts as back. All other items go to the parent class.
	      case android.R.id.home:
	          getActivity().onBackPressed();
	          handled = true;
	          break;
	        
	      default:
	    	  handled = super.onOptionsItemSelected(item);
	          break;
	    }
		return handled;
	}

	
	
}
