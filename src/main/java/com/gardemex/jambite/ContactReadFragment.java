/*
 * Lets the user tick phone contacts and invite them through the server. Each resume starts
 * GetContact, which reads phone contacts in the background into mcontacts and pre-ticks numbers
 * already stored by ImportContact; onPostExecute then rebuilds the shown list contacts from
 * mcontacts under the current filter text. ContactAdapter displays contacts, which is the same
 * list object it was built with, so filter and select-all change what is shown by editing that
 * list and calling notifyDataSetChanged. The submit menu item checks that at least one shown
 * contact is ticked, then inviteContact posts the ticked ones, records their numbers locally and
 * opens FragmentContainerActivity.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.gardemex.jambite.domain.Contact;
import com.gardemex.jambite.domain.ImportContact;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class ContactReadFragment extends Fragment implements View.OnClickListener, AdapterView.OnItemClickListener
{

	private static final String TAG = "ContactReadFrg";

	ListView list;

	TextView sendContact;

	EditText filterContact;

	Bundle bundle;

	private DbHelper dbHelper;

	Bundle savedInstanceState;

	CheckBox selectAll;

	/**
	 * Shown, filtered list; shared with ContactAdapter as its backing list, so changes here appear
	 * after notifyDataSetChanged.
	 */
	private ArrayList<Contact> contacts = null;

	ContactAdapter adapter;

	RestClient application;

	ProgressDialog progressDialog;

	/**
	 * Full set of loaded contacts; replaced whole at the end of getContacts and read by filter.
	 */
	private ArrayList<Contact> mcontacts = null;

	/**
	 * Filled by inviteContact with the ticked contacts so the success callback can store their
	 * numbers.
	 */
	private ArrayList<Contact> selectedcontacts = new ArrayList<Contact>();

	Boolean checkFilter = false;

	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		contacts = new ArrayList<Contact>();
		mcontacts = new ArrayList<Contact>();
		// The adapter is built here on the still-empty contacts list, before any load has run.
		adapter = new ContactAdapter(getActivity(), contacts);
		application = (RestClient) getActivity().getApplication();
		bundle = this.getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{

		setHasOptionsMenu(true);
		View rootView = inflater.inflate(R.layout.contact_list, container, false);
		getActivity().setTitle("Import Contacts");
		list = (ListView) rootView.findViewById(R.id.listContact);
		list.setAdapter(adapter);
		selectAll = (CheckBox) rootView.findViewById(R.id.selectAll);
		sendContact = (TextView) rootView.findViewById(R.id.statusView);
		filterContact = (EditText) rootView.findViewById(R.id.filterContact);
		String text = "None Selected";
		sendContact.setText(text);
		dbHelper = new DbHelper(getActivity());

		// Ticks or unticks every contact in the shown list only; contacts hidden by the filter
		// keep their state.
		selectAll.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				int count = contacts.size();
				if (selectAll.isChecked())
				{

					for (int i = 0; i < count; i++)
					{
						contacts.get(i).setSelected(true);
					}
					// With the box ticked and an empty list, count is 0 and the text reads "Send
					// Friends" instead of "Send All friends".
					if (count > 0)
					{
						String text = "Send All friends";
						sendContact.setText(text);
					} else
					{
						String text = "Send Friends";
						sendContact.setText(text);
					}
				} else
				{
					for (int i = 0; i < count; i++)
					{
						contacts.get(i).setSelected(false);
					}
					String text = "None Selected";
					sendContact.setText(text);
				}
				adapter.notifyDataSetChanged();

			}
		});

		filterContact.addTextChangedListener(new TextWatcher()
		{

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{

			}

			@Override
			public void afterTextChanged(Editable s)
			{
				// Lower-cased here, and filter also lower-cases both sides, so matching ignores
				// case.
				String text = filterContact.getText().toString().toLowerCase();
				((ContactAdapter) list.getAdapter()).filter(text);
			}
		});

		return rootView;

	}

	@Override
	public void onResume()
	{
		super.onResume();
		// Reloads on every resume. The query runs in doInBackground, and the shown list is rebuilt
		// under the current filter on the main thread in onPostExecute.
		new GetContact().execute("");
	}

	@SuppressLint("NewApi")
	class GetContact extends AsyncTask<String, Integer, String>
	{

		@Override
		protected String doInBackground(String... arg0)
		{
			getContacts();
			return "";
		}

		@Override
		protected void onPostExecute(String re)
		{
			// Runs on the main thread, where changing the adapter's list is allowed, unlike
			// doInBackground.
			adapter.filter(filterContact.getText().toString().toLowerCase());
		}

		@Override
		protected void onPreExecute()
		{

			super.onPreExecute();
		}
	}

	private void getContacts()
	{
		// Numbers already invited, as stored by insertPhoneNumber in inviteContact's success
		// callback; used below to pre-tick matching contacts.
		ArrayList<String> phones = ImportContact.getAllContact(dbHelper);
		// Built apart from the adapter's list, starting from the contacts loaded before, so that a
		// reload keeps their ticks and adds each number once.
		ArrayList<Contact> found = new ArrayList<Contact>(mcontacts);
		Cursor cur1 = null;
		try
		{

			String[] projection = new String[]
				{
						ContactsContract.Contacts.DISPLAY_NAME,
						ContactsContract.Contacts.HAS_PHONE_NUMBER,
						ContactsContract.CommonDataKinds.Phone._ID,
						ContactsContract.CommonDataKinds.Phone.NUMBER
				};
			// Only rows with HAS_PHONE_NUMBER equal to "1" are returned, sorted by display name.
			String selection = ContactsContract.Contacts.HAS_PHONE_NUMBER + "=?";
			cur1 = getActivity().getContentResolver().query(
					ContactsContract.CommonDataKinds.Phone.CONTENT_URI, projection, selection,
					new String[]
						{
							"1"
						}, ContactsContract.Contacts.DISPLAY_NAME);

			while (cur1.moveToNext())
			{
				// to get the contact names
				Contact contact = new Contact();
				contact.setContactName(cur1.getString(cur1
						.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME)));

				contact.setPhonenumber(cur1.getString(cur1
						.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER)));

				// Whether a contact counts as already present depends on Contact's equality, which
				// decides if a reload duplicates rows.
				if (!found.contains(contact))
					found.add(contact);

				
				// Exact string match: "+234 801" and "+234801" are different numbers here.
				if(phones!=null && phones.contains(contact.getPhonenumber())){
					contact.setSelected(true);
				}
				
			}
			cur1.close();

		} catch (Exception e)
		{
			// On a query error the contacts added so far are still published to mcontacts below.
			e.printStackTrace();
		}
		// Assigned only after the loop, so filter on the main thread never sees a half-built list.
		mcontacts = found;

	}

	@Override
	public void onClick(View arg0)
	{

	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id)
	{

	}

	public class ContactAdapter extends ArrayAdapter<Contact>
	{

		LayoutInflater inflater;

		/**
		 * Maps each upper-cased full contact name to its first position in the list given at
		 * construction; filled from that list once and not refreshed by filter.
		 */
		HashMap<String, Integer> alphaIndexer;
		String[] sections;
		ViewHolder viewHolder;

		public ContactAdapter(Context context, ArrayList<Contact> items)
		{
			super(context, android.R.layout.simple_list_item_2, items);
			inflater = ((LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE));

			alphaIndexer = new HashMap<String, Integer>();
			int size = items.size();

			for (int x = 0; x < size; x++)
			{
				Contact s = items.get(x);

				String ch = s.getContactName();

				ch = ch.toUpperCase();

				// HashMap will prevent duplicates
				if (!alphaIndexer.containsKey(ch))
					alphaIndexer.put(ch, x);
			}

			Set<String> sectionLetters = alphaIndexer.keySet();

			// create a list from the set to sort
			ArrayList<String> sectionList = new ArrayList<String>(sectionLetters);

			// Sorted names become the section array, so section index i refers to sections[i] and
			// its first position in alphaIndexer.
			Collections.sort(sectionList);

			sections = new String[sectionList.size()];

			sectionList.toArray(sections);

		}

		public int getPositionForSection(int section)
		{
			return alphaIndexer.get(sections[section]);
		}

		public int getSectionForPosition(int position)
		{
			return 1;
		}

		public Object[] getSections()
		{
			return sections;
		}

		/**
		 * Rebuilds the shown list from mcontacts: empty text restores every contact, otherwise
		 * keeps those whose name contains the text, e.g. "ad" keeps "Adam" and "Brad".
		 */
		public void filter(String text)
		{
			contacts.clear();
			if (text.length() == 0)
			{
				contacts.addAll(mcontacts);
			} else
			{
				for (Contact wp : mcontacts)
				{
					if (wp.getContactName().toLowerCase().contains(text.toLowerCase()))
					{
						contacts.add(wp);
					}
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A fresh click listener is set on each bind, so a recycled row always updates the
			// contact currently shown in it.
			final Contact contact = getItem(position);

			// reuse views
			if (convertView == null)
			{

				convertView = inflater.inflate(R.layout.contact_list_view, parent,
						false);
				// Configure the view holder
				viewHolder = new ViewHolder();
				viewHolder.nameCheckBox = (CheckBox) convertView
						.findViewById(R.id.contactCheckBox);
				convertView.setTag(viewHolder);
			} else
			{
				// Get the ViewHolder back to get fast access to the CheckBox
				viewHolder = (ViewHolder) convertView.getTag();
			}

			// The checkbox shows the stored flag each time, so recycled rows do not keep a
			// previous contact's tick.
			viewHolder.nameCheckBox.setChecked(contact.isSelected());
			viewHolder.nameCheckBox.setText(contact.getContactName() + "\n"
					+ contact.getPhonenumber());
			viewHolder.nameCheckBox.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View arg0)
				{

					if (((CheckBox) arg0).isChecked())
					{
						contact.setSelected(true);
						String selectedNumber = contact.toString();
						selectedNumber.toLowerCase();

					} else

					{
						contact.setSelected(false);
					}

					// Counts ticks over the shown list only: with 5 shown and 2 ticked the text is
					// "Send 2 friends"; with 5 of 5 it becomes "Send all friends".
					int count = 0;
					int total = contacts.size();
					for (int i = 0; i < total; i++)
					{
						if (contacts.get(i).isSelected())
						{
							count++;
						}
					}
					if (count > 0)
					{
						String text = "Send " + count + " friends";
						if (count == total)
							text = "Send all friends";
						sendContact.setText(text);
						sendContact.setEnabled(true);
						sendContact.setClickable(true);
					} else
					{
						String text = "Send friends";
						sendContact.setText(text);
						sendContact.setEnabled(false);
						sendContact.setClickable(false);
					}
				}
			});

			return convertView;

		}

	}

	static class ViewHolder
	{
		CheckBox nameCheckBox;
	}

	/**
	 * Returns "" when the key is absent.
	 */
	private String loadSavedPreferences(String key)
	{
		SharedPreferences sharedPreferences = PreferenceManager
				.getDefaultSharedPreferences(getActivity());
		return sharedPreferences.getString(key, "");
	}

	/**
	 * Call only when at least one shown contact is ticked, as onOptionsItemSelected checks first.
	 */
	public void inviteContact()
	{
		int count = ((ContactAdapter) list.getAdapter()).getCount();
		Map<String, String> fields = new HashMap<String, String>();
		// index counts ticked contacts only, so field numbers stay consecutive: if shown items 0
		// and 2 are ticked they become contacts[0] and contacts[1].
		int index = 0;
		for (int i = 0; i < count; i++)
		{
			Contact c = ((ContactAdapter) list.getAdapter()).getItem(i);
			if (c.isSelected())
			{
				
				fields.put("contacts[" + index + "].name", c.getContactName());
				fields.put("contacts[" + index + "].phoneNumber", c.getPhonenumber());
				selectedcontacts.add(c);
				index++;
			}
		}

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Please wait ...");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		progressDialog.show();
		// Sends the stored credentials as a Basic Authorization header together with the indexed
		// form fields.
		application.apiService.inviteFriends("Basic "
				+ Utils.loadCredentials(getActivity().getApplicationContext()), fields,
				new Callback<MessageRS>()
				{
					// On failure only the spinner is closed; nothing is stored and the screen
					// stays open.
					@Override
					public void failure(RetrofitError error)
					{
						progressDialog.cancel();

					}

					@Override
					public void success(MessageRS result, Response response)
					{
						progressDialog.cancel();
						if (result != null)
						{
							for (Contact s : selectedcontacts)
							{
								// Stored numbers are read back by getContacts and pre-ticked on
								// the next load.
								ImportContact.insertPhoneNumber(dbHelper, s.getPhonenumber());
							}

							Toast.makeText(getActivity().getApplicationContext(),
									"Your contacts have been imported successfully and an SMS will be sent your contacts shortly",
									Toast.LENGTH_LONG).show();
							Intent i = new Intent(getActivity(),
									FragmentContainerActivity.class);
							Bundle b = new Bundle();
							String value = loadSavedPreferences(application.getCurrentUser()
									.getPhone() + ".hasFavorite");
							// An absent preference comes back as "", and Boolean.valueOf("") is
							// false, so the "hasFavorite" extra is only added when the stored text
							// is "true" in any letter case.
							if (value == null)
							{
								value = "false";
							}
							Boolean hasFavorite = Boolean.valueOf(value);

							if (hasFavorite)
							{
								b.putString("fragment", "hasFavorite");
							}
							i.putExtras(b);
							startActivity(i);
						}

					}
				});

	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{

		inflater.inflate(R.menu.review_add_menu, menu);
		if (menu != null)
		{

			// Needs an "app" argument; "directory" (in any case) keeps the submit item and hides
			// search and refresh, any other value keeps refresh and hides search and submit.
			if (bundle.getString("app").equalsIgnoreCase("directory"))
			{

				MenuItem program = menu.findItem(R.id.action_search);
				program.setVisible(false);

				MenuItem about = menu.findItem(R.id.action_menu_refresh);
				about.setVisible(false);
			} else
			{
				MenuItem program = menu.findItem(R.id.action_search);
				program.setVisible(false);

				MenuItem about = menu.findItem(R.id.action_submit);
				about.setVisible(false);

			}

		}

	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case android.R.id.home:
				((FragmentContainerActivity) getActivity()).setHomeActive(true);
				getActivity().setTitle("Settings");
				getActivity().onBackPressed();
				return true;

			case R.id.action_submit:

				// Counts and checks only the shown, filtered contacts, the same set inviteContact
				// sends.
				int count = ((ContactAdapter) list.getAdapter()).getCount();

				if (count == 0)
				{
					application.displayError(getActivity(),
							"You need at least one contact to proceed");
				} else
				{
					int selectedContactCount = 0;
					for (int i = 0; i < count; i++)
					{
						Contact c = ((ContactAdapter) list.getAdapter()).getItem(i);
						if (c.isSelected())
						{
							selectedContactCount++;
						}
					}
					if (selectedContactCount == 0)
					{
						application.displayError(getActivity(), "Select atleast one contact");
					} else
					{
						inviteContact();

					}
				}

				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

}
