/*
 * Lets the user pick a school from a server-supplied list, or type in one that is not listed, and
 * saves the choice to the server and to stored preferences. On creation it fetches all schools and
 * groups them by upper-cased state into a location list headed by an "ALL STATES" entry. The
 * location spinner's selection then refills the school spinner from that group. The no-school
 * checkbox switches between the two spinners and the two free-text fields. Continue checks the
 * active mode and calls addUserSchool or addMissingSchool; on a successful reply university_pref,
 * myschool_id, myschool_name and my_location are saved, the activity moves to the profile or
 * course-list fragment, and onCreateView reads those values back to restore the choice.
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
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.domain.SaveMissingSchoolsRS;
import com.gardemex.jambite.domain.SaveUserSchoolRS;
import com.gardemex.jambite.domain.SchoolLocation;
import com.gardemex.jambite.domain.SchoolName;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Serves as the click listener for the Continue button only; the checkbox and the location spinner
 * use their own anonymous listeners.
 */
public class SchoolSelectionFragment extends TopNavigationFragment implements View.OnClickListener {
	ProgressDialog progressDialog;
	private Spinner mySchool;
	Long selectedType = null;
	private Spinner myLoc;
	private Button next;
	private CheckBox noschool;
	RestClient rs;
	private EditText newschool;
	private static final String TAG = "SchoolSelectionFragment";
	/**
	 * Both adapters wrap schoolnames and schoollocs directly, so those lists must be changed in
	 * place and followed by notifyDataSetChanged; reassigning either field would detach it from
	 * its spinner.
	 */
	ArrayAdapter<SchoolName> schoolNamesAdapter;
	ArrayAdapter<SchoolLocation> schoolLocationAdapter;
	/**
	 * True from the start of getAllSchool until either of its callbacks runs.
	 */
	boolean isSchoolStillLoading = false;
	List<SchoolName> schoolnames = new ArrayList<SchoolName>();
	List<SchoolLocation> schoollocs = new ArrayList<SchoolLocation>();
	private Menu optionsMenu;
	CheckBox filterBox;
	private TextView schoolLabel;
	String schname, schlocation;
	/**
	 * Restored from preferences in onCreateView: pref is "1" for a school picked from the list and
	 * "0" for a typed one, and pref with location lets getAllSchool's reply reselect the saved
	 * state.
	 */
	String schoolId, location, pref;
	private Long examType;
	private EditText schoollocation;
	private Bundle bundle;
	
	/**
	 * Id of the school last submitted through addUserSchool.
	 */
	Long id = null;

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The application object serves as the REST client and the preference store, so the host
		// activity's application must be a RestClient.
		rs = (RestClient)getActivity().getApplication();
		// Kept so edit_profile can be read after saving and so the same Bundle can be handed to a
		// fresh fragment on refresh.
		bundle = getArguments();	
		// Adapters are built and the school fetch starts here, before onCreateView, so the
		// spinners receive existing adapters and the reply fills them whenever it arrives.
		CreateAdapter();
	}
	
	public void resetItems() {
		// Only the backing list is emptied; schoolNamesAdapter must be notified separately before
		// the spinner shows the change.
		schoolnames.clear();
	}
	
	public void CreateAdapter(){
		schoolNamesAdapter = new ArrayAdapter<SchoolName>(getActivity(), R.layout.my_spinner_item, schoolnames);
		schoolLocationAdapter = new ArrayAdapter<SchoolLocation>(getActivity(), R.layout.my_spinner_item, schoollocs);
		schoolNamesAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		schoolLocationAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        getAllSchool();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		final View rootView = inflater.inflate(R.layout.school_selection, container, false);
		mySchool = (Spinner)rootView.findViewById(R.id.schoolname);  
		mySchool.setAdapter(schoolNamesAdapter);
		// Both spinners start disabled; setFields at the end of this method enables them unless
		// the no-school box is checked.
		mySchool.setEnabled(false);

		myLoc = (Spinner) rootView.findViewById(R.id.location);
		myLoc.setAdapter(schoolLocationAdapter);
		myLoc.setEnabled(false);
		
		myLoc.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id2) {
            	
            	// Position 0 is the ALL STATES entry, so choosing it shows every school; other
            	// positions show only that state's schools. The list is refilled in place so the
            	// adapter keeps its reference.
            	schoolnames.clear();
            	    	
        		// Guards against a selection event arriving before the location list has been
        		// filled.
        		if (schoollocs.size() > 0) { 
        			schoolnames.addAll(schoollocs.get(position).getSchools());
        			schoolNamesAdapter.notifyDataSetChanged();
        		 
        		}
        		
            }

            public void onNothingSelected(AdapterView<?> parent) {
            }
        });
		next = (Button)rootView.findViewById(R.id.buttonContinue);
		next.setOnClickListener(this); 		
		
		noschool = (CheckBox)rootView.findViewById(R.id.noschool);		
		noschool.setEnabled(true);
		noschool.setOnClickListener(new View.OnClickListener(){
			@Override
			public void onClick(View v){
				setFields();    		
			} 			  
		});	
		newschool = (EditText) rootView.findViewById(R.id.newschool);
		newschool.setVisibility(View.GONE);
		
		schoollocation = (EditText) rootView.findViewById(R.id.schoolLocation);
		schoollocation.setVisibility(View.GONE);
		
		// Restores the last saved choice: "1" only records location for getAllSchool to reselect,
		// while "0" refills the typed fields and checks the box; any other value, or none, leaves
		// the defaults.
		pref = rs.loadSavedPreferences(rs,"university_pref");
		if(pref != null){
			if(pref.equals("1")){
				location = rs.loadSavedPreferences(rs,"my_location");
				schoolId = rs.loadSavedPreferences(rs,"myschool_id");
				noschool.setChecked(false); 
			}
			else if(pref.equals("0")){
				String universityName = rs.loadSavedPreferences(rs,"myschool_name");		  
				location = rs.loadSavedPreferences(rs,"my_location");
				newschool.setText(universityName == null ? "" : universityName);
				schoollocation.setText(location == null ? "" : location);
				noschool.setChecked(true);	
			}
		}
		// Called after the checkbox state is restored so that visibility and enabled state match
		// it.
		setFields();
		return rootView;
	}

	@Override
	public void onClick(View v){
		List<String> errors = new LinkedList<String>();
		switch(v.getId()){
		case R.id.buttonContinue :  
			if(noschool.isChecked() == true){
				schname = newschool.getText().toString();
				schlocation = schoollocation.getText().toString();
				// matches("") is true only for an empty string, so input made only of spaces
				// passes.
				if(schname.matches(""))
					errors.add(getActivity().getResources().getString(R.string.school_name_required));
				if(schlocation.matches(""))
					errors.add(getActivity().getResources().getString(R.string.school_location_required));    			

				// Each message is followed by "<br />", e.g. both fields empty gives the
				// school_name_required text, "<br />", the school_location_required text, "<br
				// />".
				if(errors.size() > 0 ){   			 				
					String error = "";
					for(String er : errors){
						error += er + "<br />";
					}   	    				
					rs.displayError(getActivity(), error);
				}else{
					this.addMissingSchool();
				} 

			}else{
				// An empty schoolnames means the list has not loaded or the chosen location has no
				// schools, so there is no selection to submit.
				if(!schoolnames.isEmpty()){
					SchoolName schName = (SchoolName)mySchool.getSelectedItem();
					SchoolLocation location = (SchoolLocation)myLoc.getSelectedItem();
					id = schName.getId();

		    		// The location name is passed only so it can be saved as a preference after
		    		// success; the server call sends just the id.
		    		this.addUserSchool(id, location.getName());		
				}
				else{
					errors.add(getActivity().getResources().getString(R.string.school_name_required)); 				

					if(errors.size() > 0 ){   	
						String error = "";
						for(String er : errors){
							error += er + "<br />";
						}   	    				
						rs.displayError(getActivity(), error);
					}
				}  
			} 	
            
			// Runs after either path, whether or not the input passed the checks.
			bundle.remove("just_registered");
			break;
		}
	}


	/**
	 * Checked means the user's school is not listed: the text fields are shown and both spinners
	 * disabled; unchecked reverses this.
	 */
	private void setFields(){
		if(noschool.isChecked() == true){
			newschool.setVisibility(View.VISIBLE);
			schoollocation.setVisibility(View.VISIBLE);
			myLoc.setEnabled(false);
			mySchool.setEnabled(false); 	
		}else{
			newschool.setVisibility(View.GONE);
			schoollocation.setVisibility(View.GONE);
			myLoc.setEnabled(true);
			mySchool.setEnabled(true); 	
		}  	
	}
	
	
	public void getAllSchool() {
		isSchoolStillLoading = true;
		
		// Not cancelable, so the screen stays blocked until one of the callbacks cancels the
		// dialog.
		progressDialog = new ProgressDialog(getActivity());
    	progressDialog.setMessage(getString(R.string.cbt_getting_list_of_school));
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setCancelable(false);
	    progressDialog.setIndeterminate(false);
	    progressDialog.show();
    	
		// Credentials are sent as an HTTP Basic authorization value; exactly one of failure or
		// success is called back.
		rs.apiService.getSchoolNames("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), new Callback<List<SchoolName>>() {
			@Override
			public void failure(RetrofitError error) {
				progressDialog.cancel();
				isSchoolStillLoading = false;
				if (Utils.isFragmentUIActive(SchoolSelectionFragment.this)) {
					rs.displayError(getActivity(), error);
				}
			}

			@Override
			public void success(List<SchoolName> result, Response response) {
				progressDialog.cancel();
				isSchoolStillLoading = false;	
				bundle.remove("just_registered"); 
				if(result != null){
					  
                    // Created here but inserted at index 0 only after sorting, so it heads the
                    // list whatever its name.
                    SchoolLocation all = new SchoolLocation("ALL STATES");

                    // Fill the "ALL STATES" entry with the full school list
                    for (SchoolName r : result) {
                           String state = r.getState().toUpperCase().trim();
                           if (!state.isEmpty()) {
                                  // The first school with a non-empty state is not yet present, so
                                  // the whole result is appended; later schools are then already
                                  // in it, so the append happens at most once and also brings in
                                  // schools without a state. If no school has a state, ALL STATES
                                  // stays empty.
                                  int index = all.getSchools().indexOf(r);
                                  if (index < 0) {
                                        all.getSchools().addAll(result);
                                  }
                           }
                     }

                    // Group schools by state
                    for (SchoolName r : result) {
                           // Upper-casing and trimming merge spellings, e.g. " ogun " and "Ogun"
                           // both become "OGUN"; schools with a blank state join no state group.
                           String state = r.getState().toUpperCase().trim();
                           if (!state.isEmpty()) {

                                 SchoolLocation loc = new SchoolLocation(state);
                                 // A fresh SchoolLocation is looked up with indexOf, which relies
                                 // on SchoolLocation's equals; on a match the school joins that
                                 // entry, otherwise the new location is listed holding it.
                                 int index = schoollocs.indexOf(loc);
                                 if (index >= 0) {
                                        schoollocs.get(index).getSchools().add(r);
                                 } else {
                                        loc.getSchools().add(r);
                                        schoollocs.add(loc);
                                 }
                           }
                     }
                    // Ordered by name through SchoolLocationComparator, e.g. ABIA before OGUN.
                    Collections.sort(schoollocs, new SchoolLocationComparator());
                    schoollocs.add(0, all);
					
					schoolLocationAdapter.notifyDataSetChanged();
					
					// Reselection is tried only when the previous choice came from the list.
					if(pref != null && pref.equals("1")){ 
						if(location != null ){
							try{
								// indexOf gives -1 when the saved location is absent; if
								// setSelection throws, the catch falls back to ALL STATES.
								myLoc.setSelection(schoollocs.indexOf(new SchoolLocation(location)));
							}catch(Exception e) {
								myLoc.setSelection(0); 
							}
						} else {
							myLoc.setSelection(0); 
						}	 
					}
					
				} 	
			} 
		});
	}
	
	
	public void addMissingSchool(){
		progressDialog = new ProgressDialog(getActivity());
    	progressDialog.setMessage("Saving school info please wait ...");
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setCancelable(false);
	    progressDialog.setIndeterminate(false);
	    progressDialog.show();
		// Sends the texts as they are at call time; the success path reads the same fields again
		// when the reply arrives and saves those values.
		rs.apiService.setUserMissingSchool("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), newschool.getText().toString(), schoollocation.getText().toString(),
				new Callback<SaveMissingSchoolsRS>(){
			    @Override
				public void failure(RetrofitError error) {
			    	progressDialog.cancel();
			    	if (Utils.isFragmentUIActive(SchoolSelectionFragment.this)) {
						rs.displayError(getActivity(), error);	
					}    
				} 
			    
				@Override
				public void success(SaveMissingSchoolsRS result, Response response) {  		
		           progressDialog.cancel();
		           if(result != null){  
		        	   // This message is shown for every non-null reply, before getSuccess is
		        	   // checked.
		        	   rs.displayError(getActivity(), getResources().getString(R.string.cant_find_school)); 
		        	   if(result.getSuccess()){
								// myschool_id "0" and university_pref "0" mark a typed school,
								// which onCreateView uses to refill the text fields on the next
								// visit.
								rs.savePreferences(getActivity().getApplicationContext(),
										"myschool_id", "0");
								rs.savePreferences(getActivity().getApplicationContext(),
										"myschool_name", newschool.getText().toString());
								rs.savePreferences(getActivity().getApplicationContext(),
										"university_pref", "0");
								rs.savePreferences(getActivity().getApplicationContext(),
										"my_location", schoollocation.getText().toString());
								Bundle lbundle = new Bundle();
								Fragment fragment;

								// edit_profile equal to "yes" returns to the profile view; any
								// other value or none goes to the course list. Either way the next
								// fragment is told to load all courses.
								if (bundle.getString("edit_profile") != null && bundle.getString("edit_profile").equals("yes")) {
									fragment = new UserViewProfileFragment();
								} else {
									fragment = new LearnCourseListFragment();
								}

								lbundle.putString("load_all_courses", "yes");
								fragment.setArguments(lbundle);
								((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
							} else {
								rs.displayError(getActivity(), "Could not add your school to your profile try again.");
							}
						} else {
							rs.displayError(getActivity(), "Could not add your school to your profile try again.");
						}   		
					} 			    
				}); 
	}
	
	public void addUserSchool(Long id, String location){
		progressDialog = new ProgressDialog(getActivity());
    	progressDialog.setMessage("Saving school Please wait ...");
	    progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	    progressDialog.setCancelable(false);
	    progressDialog.setIndeterminate(false);
	    progressDialog.show();
		rs.apiService.setUserSchool("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), id,
				new Callback<SaveUserSchoolRS>(){
			    @Override
				public void failure(RetrofitError error) {
			    	progressDialog.cancel();
			    	if (Utils.isFragmentUIActive(SchoolSelectionFragment.this)) {
						rs.displayError(getActivity(), error);	
					}    
				}

				@Override
				public void success(SaveUserSchoolRS result, Response response) {  		
		           progressDialog.cancel();
		           if(result != null){  
		        		   if(result.getSuccess()){
		        			    rs.setSchoolSelected(getActivity().getApplicationContext());
								// The name is read from the spinner's selection at reply time;
								// university_pref "1" with my_location lets the next visit
								// reselect the state.
								SchoolName schName = (SchoolName)mySchool.getSelectedItem();
								rs.savePreferences(getActivity().getApplicationContext(),
										"myschool_id", Long.toString(id));
								rs.savePreferences(getActivity().getApplicationContext(),
										"myschool_name", schName.getName());
								rs.savePreferences(getActivity().getApplicationContext(),
										"university_pref", "1");
								rs.savePreferences(getActivity().getApplicationContext(),
										"my_location", location);
								Bundle lbundle = new Bundle();
								Fragment fragment;

								if (bundle.getString("edit_profile") != null && bundle.getString("edit_profile").equals("yes")) {
									fragment = new UserViewProfileFragment();
								} else {
									fragment = new LearnCourseListFragment();
								}

								lbundle.putString("load_all_courses", "yes");
								fragment.setArguments(lbundle);
								((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
							} else {
								rs.displayError(getActivity(), "Could not add your school to your profile try again.");
							}
						} else {
							rs.displayError(getActivity(), "Could not add your school to your profile try again.");
						}   		
					} 			    
				}); 
	}
	  
	/**
	 * Orders locations by name with String.compareTo, which is case-sensitive; the names built in
	 * getAllSchool are upper-cased, so the order is alphabetical.
	 */
	public class SchoolLocationComparator implements Comparator<SchoolLocation> {
        @Override
        public int compare(SchoolLocation o1, SchoolLocation o2) {
              return o1.getName().compareTo(o2.getName());
        }

  }
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		// Kept so setRefreshActionButtonState can find the refresh item later.
		optionsMenu = menu;
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(true);
		}
	}

	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean res = false;
        switch (item.getItemId()) {
            case R.id.action_menu_refresh:
            	// Shows progress on the refresh item, then swaps in a new fragment that shares
            	// this Bundle; the new fragment's onCreate starts its own fetch, and this instance
            	// also calls getAllSchool.
            	this.setRefreshActionButtonState(true);
            	SchoolSelectionFragment frag = new SchoolSelectionFragment();
				frag.setArguments(bundle);
				((FragmentContainerActivity) getActivity()).replaceFragment(frag);
				this.getAllSchool();
            	res = true; 
                break;
            default:
            	res = super.onOptionsItemSelected(item);
                break;
        }
        return res;  
    }

	/**
	 * Swaps the refresh item's action view for the indeterminate progress layout when true and
	 * clears it when false; does nothing before the menu exists.
	 */
	public void setRefreshActionButtonState(final boolean refreshing) {
        if (optionsMenu != null) {
            final MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }
	
	
}
