/*
 * Drives a cascading exam picker: exam type first, then a school level for types other than jamb
 * and waec, then year, then subject, with each spinner backed by an ArrayAdapter over one of the
 * list fields. getExamType checks the network once per load and stores the answer in isInternet.
 * Every later loader (getSchool, getYears, getSubect) branches on that flag, either calling the
 * application's apiService through Retrofit or reading the local database on a background thread,
 * and each server result is also stored in the database when missing there. Each loader disables
 * the spinners, shows the progress action view, preselects the id last saved in preferences, and
 * then starts the next level, so one type selection chains down to the subject load, which finally
 * re-enables the boxes and sets completedLoading. Start, Download and History pass the shared
 * arguments bundle to the next fragment, and Start first writes the chosen year, subject and
 * school into it.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.text.Html;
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
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.domain.Exam;
import com.gardemex.jambite.domain.ExamType;
import com.gardemex.jambite.domain.ExamYear;
import com.gardemex.jambite.domain.Question;
import com.gardemex.jambite.domain.directory.School;
import com.gardemex.jambite.messaging.ExamTypeItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.messaging.SubjectItemRS;
import com.gardemex.jambite.messaging.YearsItemRS;
import com.gardemex.jambite.utils.HintPlayer;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class TestSelectionFragment extends TopNavigationFragment implements View.OnClickListener{
    private static final String TAG = "TestSelectionFragment";
    private static final int PICK_IMAGE = 1;
    private static final int PICK_Camera_IMAGE = 2;
    public static final int MEDIA_TYPE_IMAGE = 1;
    public static final String IMAGE_DIRECTORY_NAME = "jambite-pic";
	
	/**
	 * Set only by getExamType; every later loader branches on this value, so a connectivity change
	 * is picked up only on the next getExamType call, such as a refresh from the menu.
	 */
	boolean isInternet = true;
	boolean isRefresh = false;
	private Spinner type;
	private Spinner school;
	private Spinner year;
	private Spinner subject;
	private Button summit;
	private Button history;
	RestClient application;
	/**
	 * The fragment's own arguments; Start writes the selection into this same object before
	 * handing it to InstructionFragment, and Download and History pass it on as well.
	 */
	private Bundle bundle;
	private Button buttonDownload;
	CheckBox filterBox;
	private Menu optionsMenu;
	ArrayAdapter<ExamTypeItemRS> testTypeAdapter;
	ArrayAdapter<School> schoolAdapter;
	ArrayAdapter<YearsItemRS> yearAdapter;
	ArrayAdapter<SubjectItemRS> subjectAdapter;
	
	/**
	 * Each adapter keeps a reference to its list, so outside CreateAdapter these lists are changed
	 * in place with clear and addAll and then the adapter is notified, never reassigned.
	 */
	List<YearsItemRS> years = new ArrayList<YearsItemRS>();
	List<SubjectItemRS> subjects =new ArrayList<SubjectItemRS>();
	/**
	 * The subject adapter displays this list, not subjects; filterSubject rebuilds it from
	 * subjects on every load and on every checkbox toggle.
	 */
	List<SubjectItemRS> filteredSubjects =new ArrayList<SubjectItemRS>();
	List<ExamTypeItemRS> examTypes = new ArrayList<ExamTypeItemRS>();
	List<School> schools = new ArrayList<School>();
    /**
     * Ids of the current school, year and type selections; null means nothing is chosen at that
     * level.
     */
    Long selectedSchool = null;
	/**
	 * Id of the exam type chosen in doTypeSelected; used by the database queries and stored on
	 * every Exam saved from the server.
	 */
	private Long examType;
    Long selectedYear = null;
    Long selectedType = null;
    /**
     * Becomes true only after subjects have loaded; onCreateView uses it to decide whether the
     * spinners start out enabled when the view is rebuilt.
     */
    boolean completedLoading = false;
    /**
     * Read by setRefreshActionButtonState to choose between the progress action view and the plain
     * refresh item.
     */
    boolean refreshing = true;
    ImageView searchView;
	/**
	 * Display string of the chosen exam type, compared case-insensitively with "jamb", "waec" and
	 * "post utme" to decide whether a school level applies.
	 */
	private String testType;
    ImageView hint_view;
    private TextView schoolLabel;
    /**
     * Second references to the same type, year, subject and checkbox views, kept so HintPlayer can
     * point at them.
     */
    Spinner testTypeView;
    Spinner testYearView;
    Spinner testSubjectView;
    CheckBox questionWithExplanationView;

    @Override
    public void onResume(){
        super.onResume();
        // Obtain the FirebaseAnalytics instance.
        FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        Bundle bundle = new Bundle();
        bundle.putInt(FirebaseAnalytics.Param.VALUE, 1);
        // The event name comes from the screen title resource: spaces become underscores and the
        // result is lowercased, so a title such as "Test Selection" is logged as "test_selection".
        String screenName = getString(R.string.test_selection).replaceAll(" " ,"_").toLowerCase();
        firebaseAnalytics.logEvent(screenName, bundle);
    }

    @Override
    public void onCreate(Bundle savedInstanceState)  {
        super.onCreate(savedInstanceState);
        // The application object supplies apiService, the database helper, preference access and
        // error display to every method below.
        application = (RestClient) getActivity().getApplication();
        bundle = getArguments();
        // The search and hint icons are built here, not in onCreateView, because
        // onCreateOptionsMenu installs them as the action views of their menu items.
        searchView = new ImageView(application.getApplicationContext());
        searchView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FilterFragment frag = new FilterFragment();
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);
            }
        });
        hint_view = new ImageView(application.getApplicationContext());
        hint_view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Replays the hint on request; this call passes true, while the automatic play
                // after exam types arrive from the server passes false.
                HintPlayer.playPastQuestionPageHint(getActivity(),testTypeView,testYearView,testSubjectView,questionWithExplanationView,searchView,true);
            }
        });
        // setBackground exists only from API 16 (Jelly Bean), so older devices use the deprecated
        // setBackgroundDrawable.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            searchView.setBackgroundDrawable(ContextCompat.getDrawable(application,R.drawable.ic_action_search));
            hint_view.setBackgroundDrawable(ContextCompat.getDrawable(application, R.drawable.ic_hint));
        } else {
            searchView.setBackground(ContextCompat.getDrawable(application,R.drawable.ic_action_search));
            hint_view.setBackgroundDrawable(ContextCompat.getDrawable(application, R.drawable.ic_hint));
        }
        // CreateAdapter also starts the first exam type load, so data can arrive before
        // onCreateView has assigned the spinner fields; the callbacks guard with null checks or
        // isFragmentUIActive.
        CreateAdapter();
	}
	/**
	 * Empties every list and selection so a refresh starts from nothing; the menu refresh calls
	 * this just before getExamType.
	 */
	public void resetItems(){
        examTypes.clear();
        schools.clear();
        years.clear();
        subjects.clear();
        filteredSubjects.clear();
        testTypeAdapter.notifyDataSetChanged();
        schoolAdapter.notifyDataSetChanged();
        yearAdapter.notifyDataSetChanged();
        subjectAdapter.notifyDataSetChanged();
        testType = null;
        selectedSchool = null;
        selectedYear = null;
        selectedType = null;
        // The spinner fields stay null until onCreateView runs, and all four are assigned together
        // there, so checking type is enough.
        if (type != null) {
            type.setSelection(AdapterView.INVALID_POSITION);
            year.setSelection(AdapterView.INVALID_POSITION);
            subject.setSelection(AdapterView.INVALID_POSITION);
            school.setSelection(AdapterView.INVALID_POSITION);
            // Setting the adapters again after clearing makes each spinner rebind to its now empty
            // list.
            type.setAdapter(testTypeAdapter);
            year.setAdapter(yearAdapter);
            subject.setAdapter(subjectAdapter);
            school.setAdapter(schoolAdapter);
        }
	}
	/**
	 * Builds a fresh list and adapter for each level so that every adapter is paired with the list
	 * field it will later be notified about.
	 */
	public void CreateAdapter(){
        examTypes = new ArrayList<ExamTypeItemRS>();
        testTypeAdapter = new ArrayAdapter<ExamTypeItemRS>(getActivity(), R.layout.my_spinner_item, examTypes);
        testTypeAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        schools = new ArrayList<School>();
        schoolAdapter = new ArrayAdapter<School>(getActivity(), R.layout.my_spinner_item, schools);
        schoolAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        years = new ArrayList<YearsItemRS>();
        yearAdapter = new ArrayAdapter<YearsItemRS>(getActivity(), R.layout.my_spinner_item, years);
        yearAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        filteredSubjects = new ArrayList<SubjectItemRS>();
        subjects = new ArrayList<SubjectItemRS>();
        // isEnabled returning true keeps every subject row selectable in the drop-down.
        subjectAdapter = new ArrayAdapter<SubjectItemRS>(getActivity(), R.layout.my_spinner_item, filteredSubjects) {
            @Override
            public boolean isEnabled(int position) {
                return true;
            }

            // Drop-down rows render the HTML label set by filterSubject, so a subject with stored
            // questions shows a second, bold italic "(Available offline)" line; the closed spinner
            // still shows the item's toString.
            @Override
            public View getDropDownView(int position, View convertView, ViewGroup parent) {
                View view = super.getDropDownView(position, convertView, parent);
                TextView tv = (TextView) view;
                if (position != -1) {
                    SubjectItemRS s = getItem(position);
                    tv.setText(Html.fromHtml(s.getUpdatedLabel()));
                }
                return view;
            }
        };
        // getDropDownView casts the row to TextView, so this layout's root must be a TextView.
        subjectAdapter.setDropDownViewResource(R.layout.spinner_item);
        // Set before the load starts so the menu shows progress as soon as onCreateOptionsMenu
        // runs.
        refreshing = true;
        getExamType();
	}
	/**
	 * Enables or disables all four spinners together; only year is checked because onCreateView
	 * assigns the four fields together.
	 */
	public void setStateOfSelectBoxes(boolean  state){
        if (year != null) {
            year.setEnabled(state);
            school.setEnabled(state);
            type.setEnabled(state);
            subject.setEnabled(state);
        }
	}

	/**
	 * Rebuilds filteredSubjects from subjects: each subject gets an offline label when the local
	 * database holds at least one question for it, and when the checkbox is ticked only subjects
	 * with explanationCount above zero are kept. For example, three subjects with explanation
	 * counts 0, 5 and 2 give two entries with the box ticked and three without. It reads
	 * filterBox, so onCreateView must have run first.
	 */
	public void filterSubject() {
        filteredSubjects.clear();
        for (SubjectItemRS s : subjects) {
            if (Question.getQuestionsCountByExam(s.getId(), application.getDbHelper()) > 0) {
                s.setUpdatedLabel("<html>" + s.getSubject() + "<br /><i><b>(Available offline)</b></i></html>");
                s.setSpinnerLabel(s.getSubject() + "(Available offline)");
            } else {
                s.setUpdatedLabel("<html>" + s.getSubject());
                s.setSpinnerLabel(s.getSubject());
            }
            if (filterBox.isChecked()) {
                if (s.getExplanationCount() > 0) {
                    filteredSubjects.add(s);
                }
            } else {
                filteredSubjects.add(s);
            }
        }
	}

	public void getExamType() {
        // This is the only place connectivity is checked; the result steers the whole chain
        // started from here.
        isInternet = Utils.isNetworkAvailable(getActivity());
        completedLoading = false;
        if (isInternet) {
            getExamTypeFromServer();
        } else {
            // The string passed to execute is not read by doInBackground.
            new GetExamTypeFromDBTask().execute("");
        }
	}

	public void getYears(String type,Long school) {
        if (isInternet) {
            getYearsFromServer(type, school);
        } else {
            getYearsFromDB(school);
        }
	}
	/**
	 * Subjects are scoped to a school only for "post utme", compared case-insensitively, so for
	 * any other type the school id is dropped before either path runs; type must not be null.
	 */
	public void getSubect(long id,String type,Long school,Long examType) {
        if (!type.toLowerCase().equals("post utme"))
            school = null;
        if (isInternet) {
            getSubectFromServer(id, type, school, examType);
        } else {
            getSubectFromDB(id, type, school, examType);
        }
	}

	public void getSchool(String type){
        if (isInternet) {
            getSchoolFromServer(type);
        } else {
            getSchoolFromDB();
        }
	}

    /**
     * Called from the type spinner's listener; selections made while the spinner is disabled
     * during a load are ignored, as are repeats of the current type.
     */
    public void doTypeSelected(ExamTypeItemRS eType) {
        if (type.isEnabled()) {
            String ntestType = eType.toString();
            if (testType == null || !ntestType.equalsIgnoreCase(testType)) {
                testType = ntestType;
                examType = (long) eType.getId();
                // jamb and waec have no school level: the school list is cleared and hidden and
                // years are loaded with a null school, so switching from "Post UTME" to "JAMB"
                // goes straight to years, while any other type loads schools first.
                if (testType.equalsIgnoreCase("jamb") || testType.equalsIgnoreCase("waec")) {
                    schools.clear();
                    schoolAdapter.notifyDataSetChanged();
                    school.setEnabled(false);
                    school.setVisibility(View.GONE);
                    schoolLabel.setVisibility(View.GONE);
                    getYears(testType, null);
                } else {
                    getSchool(testType);
                }
            }
        }
    }

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
        // Needed for onCreateOptionsMenu to be called and install the search, hint and refresh
        // items.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.select_test_year,container, false);
        type = (Spinner) rootView.findViewById(R.id.selectTestType);
        type.setAdapter(testTypeAdapter);
        // Every control starts disabled; further down, levels that already hold data are
        // re-enabled, which matters when the view is rebuilt on an instance whose lists are
        // already filled.
        type.setEnabled(false);
        filterBox = (CheckBox) rootView.findViewById(R.id.filtercheckbox);
        filterBox.setEnabled(false);
        // Clicks on the checkbox go through onClick, which re-filters the subjects.
        filterBox.setOnClickListener(this);

        schoolLabel = (TextView) rootView.findViewById(R.id.schoolLabel);
        school = (Spinner) rootView.findViewById(R.id.selectSchool);
        school.setEnabled(false);
        school.setAdapter(schoolAdapter);

        year = (Spinner) rootView.findViewById(R.id.selectYear);
        year.setAdapter(yearAdapter);
        year.setEnabled(false);

        subject = (Spinner) rootView.findViewById(R.id.selectSubject);
        subject.setAdapter(subjectAdapter);
        subject.setEnabled(false);

        buttonDownload = (Button) rootView.findViewById(R.id.buttonDownload);
        buttonDownload.setOnClickListener(this);

        summit = (Button) rootView.findViewById(R.id.buttonStart);
        summit.setOnClickListener(this);

        history = (Button) rootView.findViewById(R.id.buttonHistory);
        history.setOnClickListener(this);
        testTypeView = (Spinner) rootView.findViewById(R.id.selectTestType);
        testYearView = (Spinner) rootView.findViewById(R.id.selectYear);
        testSubjectView = (Spinner) rootView.findViewById(R.id.selectSubject);
        questionWithExplanationView = (CheckBox) rootView.findViewById(R.id.filtercheckbox);

        // Restores the enabled state and school visibility from the lists that survived on this
        // instance.
        if (examTypes.size() > 0) type.setEnabled(true);
        if (schools.size() > 0) {
            school.setEnabled(true);
            if (testType != null && testType.equalsIgnoreCase("post utme")) {
                schoolLabel.setVisibility(View.VISIBLE);
                school.setVisibility(View.VISIBLE);
            }
        }
        if (years.size() > 0) year.setEnabled(true);
        if (subjects.size() > 0) {
            subject.setEnabled(true);
            filterBox.setEnabled(true);
        }

        // Fires both for user picks and for the setSelection calls made by the loaders, which is
        // how a finished exam type load chains into doTypeSelected.
        type.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                System.out.println("type selected at : " + arg2);
                // resetItems sets INVALID_POSITION, and that must not be treated as a selection.
                if (arg2 != AdapterView.INVALID_POSITION) {
                    ExamTypeItemRS eType = (ExamTypeItemRS) arg0.getSelectedItem();
                    doTypeSelected(eType);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        school.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                if (arg2 != AdapterView.INVALID_POSITION) {
                    if (school.isEnabled()) {
                        School sch = (School) arg0.getItemAtPosition(arg2);
                        // Years are reloaded only when the picked school differs from the one in
                        // selectedSchool, so selecting the recorded school again does no work.
                        if (selectedSchool == null || selectedSchool.longValue() != sch.getId()) {
                            getYears(testType, sch.getId());
                            selectedSchool = ((School) school.getSelectedItem()).getId();
                        }
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        year.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1,
                                       int arg2, long arg3) {
                if (arg2 != AdapterView.INVALID_POSITION) {
                    if (year.isEnabled()) {
                        // Unlike the school listener, every year pick reloads the subjects, even
                        // for the same year.
                        YearsItemRS syear = (YearsItemRS) arg0.getItemAtPosition(arg2);
                        Long shid = null;
                        // The school id is sent only for "post utme"; getSubect would drop it for
                        // other types anyway.
                        if (testType.equalsIgnoreCase("post utme")) {
                            if (school.getSelectedItem() != null) {
                                School sch = (School) school.getSelectedItem();
                                if (sch != null) shid = sch.getId();
                            }
                        }
                        getSubect(syear.getId(), testType, shid, examType);
                        selectedYear = (long) syear.getId();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        // The onboarding video is shown when the preference stored under the key "yes" is null or
        // empty.
        String shownpasquestion = application.loadSavedPreferences(application, "yes");
        if (shownpasquestion == null || shownpasquestion.isEmpty()) {
            ((FragmentContainerActivity) getActivity()).loadOnboardingForPastquestionVideo();
        }
        setRefreshActionButtonState();
        // When the view is rebuilt after a completed load the spinners come back enabled;
        // otherwise they stay disabled until a loader finishes.
        setStateOfSelectBoxes(completedLoading);
        return rootView;
	}

	@Override
	public void onClick(View v) {
        // Missing selections are collected and joined with "<br />" into one HTML string for
        // displayError, so messages A and B become "A<br />B<br />".
        List<String> errors = new LinkedList<String>();
        switch (v.getId()) {
            case R.id.buttonStart:

                if (year.getSelectedItem() == null) {
                    errors.add(getResources().getString(R.string.year_required));
                }

                if (subject.getSelectedItem() == null) {
                    errors.add(getResources().getString(R.string.subject_required));
                }

                if (errors.size() > 0) {
                    String error = "";
                    for (String er : errors) {
                        error += er + "<br />";
                    }
                    application.displayError(getActivity(), error);
                } else {
                    InstructionFragment fragment = new InstructionFragment();
                    ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                    // The chosen ids are saved under selectedType, selectedYear, selectedSubject
                    // and selectedSchool, which the loaders read later to preselect the same
                    // entries.
                    application.savePreferences(application.getApplicationContext(), "selectedType", Integer.toString(((ExamTypeItemRS) type.getSelectedItem()).getId()));
                    YearsItemRS syear = (YearsItemRS) year.getSelectedItem();

                    bundle.putString("year", syear.getYear());
                    bundle.putLong("yearId", syear.getId());
                    application.savePreferences(application.getApplicationContext(), "selectedYear", Long.toString(syear.getId()));

                    SubjectItemRS sub = (SubjectItemRS) subject.getSelectedItem();
                    bundle.putString("subject", sub.getSubject());
                    bundle.putLong("subjectId", sub.getId());
                    application.savePreferences(application.getApplicationContext(), "selectedSubject", Long.toString(sub.getId()));
                    if (school.getSelectedItem() != null) {
                        School sch = (School) school.getSelectedItem();
                        bundle.putString("schoolName", sch.getName());
                        application.savePreferences(application.getApplicationContext(), "selectedSchool", Long.toString(sch.getId()));
                    } else {
                        // Saving null for the school means the next school load finds no saved id
                        // and falls back to the first school.
                        application.savePreferences(application.getApplicationContext(), "selectedSchool", null);
                    }

                    bundle.putString("testType", testType);
                    bundle.putInt("totalQuestions", sub.getTotalQuestions());
                    fragment.setArguments(bundle);
                    ((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
                }
                break;

            case R.id.buttonDownload:
                // The bundle goes on as it stands, so it still carries any values an earlier Start
                // put into it.
                OfflineExamFragment ofragment = new OfflineExamFragment();
                ofragment.setArguments(bundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(ofragment);
                break;
            case R.id.filtercheckbox:
                // A ticked or unticked checkbox re-filters the current subjects and rebinds the
                // subject spinner.
                setSubjectSpinnerItems();
                break;
            case R.id.buttonHistory:
                HistoryFragment hfragment = new HistoryFragment();
                ((FragmentContainerActivity) getActivity()).setHomeActive(false);
                hfragment.setArguments(bundle);
                ((FragmentContainerActivity) getActivity()).replaceFragment(hfragment);
                break;
            default:
                break;
        }
	}

	/**
	 * Loads exam types over the network with a Basic authorization header built from the stored
	 * credentials, stores types missing locally, then selects the saved type or the first one,
	 * which starts the rest of the chain.
	 */
	public void getExamTypeFromServer() {
		setStateOfSelectBoxes(false);
		if (filterBox != null) filterBox.setEnabled(false);
		refreshing = true;
		setRefreshActionButtonState();
		application.apiService.getAllExamTypes("Basic "+ Utils.loadCredentials(application.getApplicationContext()),new Callback<List<ExamTypeItemRS>>() {

            @Override
			public void failure(RetrofitError arg0) {
			if (Utils.isFragmentUIActive(TestSelectionFragment.this)) {
				refreshing = false;
				setRefreshActionButtonState();
				application.displayError(getActivity(), arg0);
			}
		}

			@Override
			public void success(List<ExamTypeItemRS> result, Response arg1) {
				if (result != null) {
                    String item = "";
                    int index = 0;
                    boolean isFound = false;
                    // Finds the position of the saved type id, which is expected to be a decimal
                    // integer string as written by onClick; with a saved "3" and ids [1, 3, 5] the
                    // match is at index 1, and without a match isFound stays false and position 0
                    // is used.
                    item = Utils.loadSavedPreferences(application.getApplicationContext(), "selectedType");
                    if (item != null && !item.trim().isEmpty()) {
                        for (int i = 0; i < result.size(); i++) {
                            index = i;
                            ExamTypeItemRS r = result.get(i);
                            if (r.getId() == Integer.parseInt(item)) {
                                isFound = true;
                                break;
                            }
                        }
                    }
					// Appends without clearing, relying on the list being empty, as it is after
					// CreateAdapter or resetItems.
					examTypes.addAll(result);
                    if (Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                        if (testTypeView != null)
                            HintPlayer.playPastQuestionPageHint(getActivity(), testTypeView, testYearView, testSubjectView, questionWithExplanationView, searchView, false);
                    }

                    //save them into the db
                    for(ExamTypeItemRS s:result){
                         // Types missing from the local database are inserted so the offline path
                         // in GetExamTypeFromDBTask can list them later.
                         ExamType loaded = ExamType.getExam((long)s.getId(),application.getDbHelper());
                        if(loaded == null){
                            ExamType exam = new ExamType();
                            exam.setId((long)s.getId());
                            exam.setName(s.getName());
                            ExamType.insertExam(exam,application.getDbHelper());
                        }
                    }
					if (result.size() > 0) {
						testTypeAdapter.notifyDataSetChanged();
                        if (Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                            // Enabling before setSelection matters because doTypeSelected ignores
                            // selections while the spinner is disabled; the selection then fires
                            // the type listener and continues the chain.
                            type.setEnabled(true);
                            if (isFound)
                                type.setSelection(index);
                            else
                                type.setSelection(0);
                        }

                        if (Utils.isFragmentUIActive(TestSelectionFragment.this))
                            selectedType = (long) ((ExamTypeItemRS) type.getSelectedItem()).getId();
					}
				} else {
                    // A null result is reported with an empty message and clears selectedType.
                    StringBuilder displayErrorBuilder = new StringBuilder();
                    if (Utils.isFragmentUIActive(TestSelectionFragment.this))
                        application.displayError(getActivity(), displayErrorBuilder.toString());
                    selectedType = null;
                    if (Utils.isFragmentUIActive(TestSelectionFragment.this))
                        summit.setEnabled(true);
                }
            }

        });
    }


	/**
	 * Loads years for the exam type held in testType and the given school, stores missing years
	 * locally, selects the saved or first year and then loads its subjects.
	 */
	public void getYearsFromServer(String type,final Long school) {
	    setStateOfSelectBoxes(false);
        refreshing = true;
        setRefreshActionButtonState();
	    if(filterBox != null) filterBox.setEnabled(false);
		application.apiService.getAllYearsByType("Basic "+Utils.loadCredentials(application.getApplicationContext()),testType, school ,new Callback<List<YearsItemRS>>() {

			@Override
			public void failure(RetrofitError arg0) {
                refreshing = false;
                setRefreshActionButtonState();
                application.displayError(getActivity(), arg0);
			}

			@Override
			public void success(List<YearsItemRS> result,
					Response arg1) {
                // Cleared before the result is read, so a null result also leaves the year list
                // empty.
                years.clear();
				if (result != null) {
                    String item = "";
                    int index = 0;
                    boolean isfound = false;
                    item = Utils.loadSavedPreferences(application.getApplicationContext(), "selectedYear");
                    if (item != null && !item.trim().isEmpty()) {
                        for (int i = 0; i < result.size(); i++) {
                            index = i;
                            YearsItemRS r = result.get(i);
                            if (r.getId() == Integer.parseInt(item)) {
                                isfound = true;
                                break;
                            }
                        }
                    }

					// The saved year search runs on result, which has the same order as years, so
					// index points at the same entry in both lists.
					years.addAll(result);
                    //save them to the db
                    for (YearsItemRS s : result) {
                        ExamYear loaded = ExamYear.getExamYear(Long.valueOf(s.getId()), application.getDbHelper());
                        if (loaded == null) {
                            ExamYear exam = new ExamYear();
                            exam.setId((long) s.getId());
                            exam.setYear(s.getYear());
                            ExamYear.insertExamYear(exam, application.getDbHelper());
                        }
                    }
					// With years present the year is chosen and subjects for it are requested
					// right away using selectedSchool; with none, the year, subject and Start
					// controls are disabled and the subjects emptied.
					if (result.size() > 0) {
						yearAdapter.notifyDataSetChanged();
                        if (Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                            year.setAdapter(yearAdapter);
                            year.setEnabled(true);
                            if (isfound)
                                year.setSelection(index);
                            else
                                year.setSelection(0);
                        }
                        if (isfound) selectedYear = (long) years.get(index).getId();
                        else selectedYear = (long) years.get(0).getId();
                        getSubect(selectedYear, TestSelectionFragment.this.testType, selectedSchool, examType);
                    }else{
						subjects.clear();
                        yearAdapter.notifyDataSetChanged();
                        if (Utils.isFragmentUIActive(TestSelectionFragment.this))
                            year.setAdapter(yearAdapter);
                        subjectAdapter.notifyDataSetChanged();
                        if (Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                            subject.setAdapter(subjectAdapter);
                            year.setEnabled(false);
                            subject.setEnabled(false);
                            summit.setEnabled(false);
                        }
						selectedYear = null;
					}
				} else {
                    StringBuilder displayErrorBuilder = new StringBuilder();
                    if (Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                        application.displayError(getActivity(), displayErrorBuilder.toString());
                        // On a null result the Start button is relabelled with the registerButton
                        // text and enabled.
                        summit.setText(R.string.registerButton);
                        summit.setEnabled(true);
                    }
                }
            }

		});
	}

	/**
	 * Offline year load: a background thread gathers the year ids of locally stored exams for
	 * examType, filtered by school when the school id is non-null and non-zero, and turns each
	 * into a YearsItemRS.
	 */
	public void getYearsFromDB(final Long school){
        refreshing = true;
        setRefreshActionButtonState();
	    setStateOfSelectBoxes(false);
        if(filterBox != null) filterBox.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Long> yearIds = new ArrayList<Long>();
                if (school != null && school != 0) {
                    yearIds = Exam.getYearsThatHasExamsForSchoool(examType, school, application.getDbHelper());
                } else {
                     yearIds = Exam.getYearsThatHasExams(examType,application.getDbHelper());
                }
                final ArrayList<YearsItemRS> result =new ArrayList<YearsItemRS>();
                for(Long y:yearIds){
                    // Each year id comes from stored exams and is looked up in the local ExamYear
                    // table to get its label.
                    ExamYear year = ExamYear.getExamYear(y,application.getDbHelper());
                    YearsItemRS re = new YearsItemRS();
                    re.setId(year.getId().intValue());
                    re.setYear(year.getYear());
                    result.add(re);
                }
                final Activity activity = getActivity();
                // If the fragment is no longer attached there is no activity to post to, so the
                // results are dropped.
                if (activity == null) return;
                // All list and widget changes happen on the UI thread because the adapters and
                // spinners belong to it.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        years.clear();
                        String item = "";
                        int index = 0;
                        boolean isFound = false;
                        item= Utils.loadSavedPreferences(application.getApplicationContext(),"selectedYear");
                        if(item != null && !item.trim().isEmpty()) {
                            for(int i = 0; i < result.size(); i++) {
                                index = i;
                                YearsItemRS r = result.get(i);
                                if(r.getId() == Integer.parseInt(item)) {
                                    isFound = true;
                                    break;
                                }
                            }
                        }
                        years.addAll(result);
                        if (result.size() > 0) {
                            yearAdapter.notifyDataSetChanged();
                            if(year != null) {
                                year.setAdapter(yearAdapter);
                                year.setEnabled(true);
                                if(isFound) year.setSelection(index);
                                else year.setSelection(0);
                            }
                            // Mirrors the server path: the saved or first year is recorded and its
                            // subjects are requested.
                            if(isFound) selectedYear = (long) years.get(index).getId();
                            else selectedYear = (long) years.get(0).getId();
                            getSubect(selectedYear,TestSelectionFragment.this.testType,selectedSchool,examType);
                        }else{
                            subjects.clear();
                            yearAdapter.notifyDataSetChanged();
                            if(year != null) {
                                year.setAdapter(yearAdapter);
                                year.setEnabled(false);
                            }
                            subjectAdapter.notifyDataSetChanged();
                            if(subject != null) {
                                subject.setAdapter(subjectAdapter);
                                subject.setEnabled(false);
                            }
                            if(summit!= null) summit.setEnabled(false);
                            selectedYear = null;
                        }
                    }
                });
            }
        }).start();
	}

	/**
	 * Loads schools for the exam type held in testType, stores missing ones locally, selects the
	 * saved or first school, shows the school controls and loads that school's years.
	 */
	public void getSchoolFromServer(String type){
        setStateOfSelectBoxes(false);
        if(filterBox != null) filterBox.setEnabled(false);
        refreshing = true;
        setRefreshActionButtonState();
        application.apiService.getAllSchoolsByExamType("Basic "+Utils.loadCredentials(application.getApplicationContext()),testType, new Callback<ArrayList<School>>()  {
            @Override
            public void failure(RetrofitError arg0) {
                refreshing = false;
                setRefreshActionButtonState();
                application.displayError(getActivity(),arg0);
            }

            @Override
            public void success(ArrayList<School> result, Response arg1) {
                schools.clear();
                if(result != null){
                    if(school != null) school.setSelection(0);
                    // The list is sorted before the saved id is searched, so index refers to the
                    // sorted order, which is also the order copied into schools.
                    Collections.sort(result);
                    for(School s:result){
                        // Schools missing from the local database are stored so the offline path
                        // can find them.
                        School loaded = School.getSchool(s.getId(), application.getDbHelper());
                        if(loaded == null){
                            School.insertSchool(s,application.getDbHelper());
                        }
                    }
                    String item = "";
                    boolean isFound = false;
                    int index = 0;
                    item = Utils.loadSavedPreferences(application.getApplicationContext(),"selectedSchool");
                    if(item != null && !item.trim().isEmpty()) {
                        for(int i = 0; i < result.size(); i++) {
                            index = i;
                            School r = result.get(i);
                            if(r.getId() == Integer.parseInt(item)) {
                                isFound = true;
                                break;
                            }
                        }
                    }
                    schools.addAll(result);
                    if (result.size() > 0) {
                        schoolAdapter.notifyDataSetChanged();
                        if(school != null) {
                            school.setAdapter(schoolAdapter);
                            school.setEnabled(true);
                            if(isFound) school.setSelection(index);
                            else school.setSelection(0);
                        }
                        if(isFound) selectedSchool = schools.get(index).getId ();
                        else selectedSchool = schools.get(0).getId();
                        // Years for the chosen school are loaded right away, without waiting for
                        // the school spinner's listener.
                        getYears(TestSelectionFragment.this.testType,selectedSchool);
                        if(school!=null) school.setVisibility(View.VISIBLE);
                        if(schoolLabel!= null) schoolLabel.setVisibility(View.VISIBLE);
                    }else{
                        // With no schools, the lower levels are emptied and disabled and the
                        // school controls are hidden.
                        subjects.clear();
                        years.clear();
                        yearAdapter.notifyDataSetChanged();
                        if(year != null) {
                            year.setAdapter(yearAdapter);
                            year.setEnabled(false);
                        }
                        subjectAdapter.notifyDataSetChanged();
                        if(subject!= null){
                            subject.setAdapter(subjectAdapter);
                            subject.setEnabled(false);
                        }
                        if(summit!= null) summit.setEnabled(false);
                        if(schoolLabel!=null){
                            school.setVisibility(View.GONE);
                            schoolLabel.setVisibility(View.GONE);
                        }
                        selectedSchool=null;
                    }

                }else{
                    if(Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                        StringBuilder displayErrorBuilder = new StringBuilder();
                        application.displayError(getActivity(), displayErrorBuilder.toString());
                        summit.setEnabled(true);
                    }
                }
            }
        });
    }

    /**
     * Offline school load: a background thread collects the schools that have stored exams for
     * examType, then on the UI thread applies the same preselection and chaining as
     * getSchoolFromServer.
     */
    public void getSchoolFromDB(){
        refreshing = true;
        setRefreshActionButtonState();
        setStateOfSelectBoxes(false);
        if(filterBox != null) filterBox.setEnabled(false);
        new Thread(new Runnable() {
            @Override
            public void run() {
                ArrayList<Long>schoolIds = Exam.getSchoolsThatHasExams(examType,application.getDbHelper());
                final ArrayList<School> result =new ArrayList<School>();
                for (Long id : schoolIds) {
                    // Ids come from stored exams, and each is looked up in the local School table.
                    School school = School.getSchool(id, application.getDbHelper());
                    result.add(school);
                }
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        schools.clear();
                        if (result.size() > 0) {
                            if(school != null)  school.setSelection(0);
                            String item = "";
                            boolean isFound = false;
                            int index = 0;
                            item = Utils.loadSavedPreferences(application.getApplicationContext(),"selectedSchool");
                            if(item != null && !item.trim().isEmpty()) {
                                for(int i = 0; i < result.size(); i++) {
                                    index = i;
                                    School r = result.get(i);
                                    if(r.getId() == Integer.parseInt(item)) {
                                        isFound = true;
                                        break;
                                    }
                                }
                            }
                            schools.addAll(result);
                            schoolAdapter.notifyDataSetChanged();
                            if(school != null) {
                                school.setAdapter(schoolAdapter);
                                school.setEnabled(true);
                                if(isFound) school.setSelection(index);
                                else school.setSelection(0);
                            }
                            if(isFound) selectedSchool = schools.get(index).getId();
                            else selectedSchool = schools.get(0).getId();
                            getYears(TestSelectionFragment.this.testType,selectedSchool);
                            if(school!= null){
                                school.setVisibility(View.VISIBLE);
                                schoolLabel.setVisibility(View.VISIBLE);
                            }
                        }else{
                            subjects.clear();
                            years.clear();
                            yearAdapter.notifyDataSetChanged();
                            if(year != null) {
                                year.setAdapter(yearAdapter);
                                year.setEnabled(false);
                            }
                            subjectAdapter.notifyDataSetChanged();
                            if(subject!= null){
                                subject.setAdapter(subjectAdapter);
                                subject.setEnabled(false);
                            }
                            // With no stored schools for this type the school controls are
                            // disabled and hidden, and the lower levels are emptied.
                            if(school!=null){
                                school.setEnabled(false);
                                school.setVisibility(View.GONE);
                                schoolLabel.setVisibility(View.GONE);
                            }
                            if(summit!= null) summit.setEnabled(false);
                            selectedSchool=null;
                        }
                    }
                });
            }
        }).start();
    }

	/**
	 * Runs after each subject load and each checkbox toggle: re-filters, selects the saved subject
	 * if it is still in the filtered list and otherwise position 0, and enables Start only when
	 * there is something to pick.
	 */
	public void setSubjectSpinnerItems(){
		filterSubject();
		if (subjects.size() > 0) {
			filterSubject();
			if(filteredSubjects.size() > 0){
				// Reset to the first entry before the search, so a saved subject removed by the
				// filter falls back to position 0.
				subject.setSelection(0);
				boolean indexFound = false;
                String item = "";
				int index = 0;
				item= Utils.loadSavedPreferences(application.getApplicationContext(),"selectedSubject");
				if(item != null && !item.trim().isEmpty()) {
					// Searched in filteredSubjects because those positions are the ones the
					// spinner shows.
					for(int i = 0; i < filteredSubjects.size(); i++) {
						index = i;
						SubjectItemRS r = filteredSubjects.get(i);
						if(r.getId() == Integer.parseInt(item)) {
							indexFound = true;
							break;
						}
					}
				}
				subjectAdapter.notifyDataSetChanged();
				if(subject != null) {
					subject.setAdapter(subjectAdapter);
					subject.setEnabled(true);
					if(indexFound) subject.setSelection(index);
					summit.setEnabled(true);
				}
			}else{
				subjectAdapter.notifyDataSetChanged();
				if(subject != null) {
					subject.setAdapter(subjectAdapter);
					summit.setEnabled(false);
				}
			}
		}else{
			subjectAdapter.notifyDataSetChanged();
			if(subject != null) {
				subject.setAdapter(subjectAdapter);
				summit.setEnabled(false);
			}
		}
	}

	/**
	 * Loads subjects for a year, optionally scoped to a school, stores each new one locally as an
	 * Exam, then fills the subject spinner; this is the last step of the chain and the one that
	 * re-enables the boxes.
	 */
	public void getSubectFromServer(final long id,String type,final Long school,final Long examType){

		setStateOfSelectBoxes(false);
        if(Utils.isFragmentUIActive(TestSelectionFragment.this)) {
            refreshing = true;
            setRefreshActionButtonState();
        }
        application.apiService.getSubjectByYearId("Basic "+Utils.loadCredentials(application.getApplicationContext()), id, testType, school,new Callback<List<SubjectItemRS>>() {
            @Override
            public void failure(RetrofitError arg0) {
                if(Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                    refreshing = false;
                    setRefreshActionButtonState();
                    application.displayError(getActivity(), arg0);
                }
            }

            @Override
            public void success(List<SubjectItemRS> result,Response arg1) {
                if(Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                    filterBox.setEnabled(true);
                    refreshing = false;
                    setRefreshActionButtonState();
                }
                //add subjects to the list and save them to the db for later use
                subjects.clear();
                // Each new subject is stored with its year, school and exam type ids, update time
                // and counts, which are the fields the offline queries filter and display.
                if(result != null){
                    for(SubjectItemRS s:result) {
                        Exam loaded = Exam.getExam(Long.valueOf(s.getId()),application.getDbHelper());
                        if(loaded == null){
                            Exam exam = new Exam();
                            exam.setId(Long.valueOf(s.getId()));
                            exam.setSubject(s.getSubject());
                             exam.setYearId(id);
                             exam.setSchoolId(school);
                             exam.setExamTypeId(examType);
                             exam.setUpdateTime(s.getUpdateTime());
                             exam.setTotalQuestion(s.getTotalQuestions());
                            exam.setExplanationCount(s.getExplanationCount());
                             Exam.insertExam(exam,application.getDbHelper());
                        }
                    }
					subjects.addAll(result);
					// Only a non-null result re-enables the spinners and sets completedLoading; on
					// a null result they stay disabled.
					setSubjectSpinnerItems();
					setStateOfSelectBoxes(true);
					completedLoading = true;
                 } else{
                    if(Utils.isFragmentUIActive(TestSelectionFragment.this)) {
			        filterBox.setEnabled(false);
                    StringBuilder displayErrorBuilder = new StringBuilder();
                    application.displayError(getActivity(), displayErrorBuilder.toString());
                    summit.setEnabled(false);
                    }
                }
            }
        });
    }


    /**
     * Offline subject load: fetches stored exams for the year and type, scoped to the school when
     * its id is positive, and keeps only those with at least one stored question, so every offline
     * subject can actually be taken.
     */
    public void getSubectFromDB(final long id, String type,final  Long school, final Long examType){
        setStateOfSelectBoxes(false);
        if(Utils.isFragmentUIActive(TestSelectionFragment.this)) {
            refreshing = true;
            setRefreshActionButtonState();
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                List<Exam>exams =new ArrayList<Exam>();
                if(school != null && school > 0){
                    exams = Exam.getExamsByYearAndTypeAndSchool(id,examType,school,application.getDbHelper());
                }else{
                    exams = Exam.getExamsByYearAndType(id,examType,application.getDbHelper());
                }
                final ArrayList<SubjectItemRS> result =new ArrayList<SubjectItemRS>();
                for(Exam y:exams){
                    if(Question.getQuestionsCountByExam(y.getId(),application.getDbHelper())>0){
                        SubjectItemRS re = new SubjectItemRS();
                        re.setId(y.getId().intValue());
                        re.setSubject(y.getSubject());
                        re.setTotalQuestions(y.getTotalQuestion());
                        re.setExplanationCount(y.getExplanationCount());
                        result.add(re);
                    }
                }
                // Results are dropped when the fragment has detached, as in the other offline
                // loaders.
                final Activity activity = getActivity();
                if (activity == null) return;
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                            filterBox.setEnabled(true);
                            refreshing = false;
                            setRefreshActionButtonState();
                        }
                        // Replaces the subject list on the UI thread and ends the chain the same
                        // way as the server path.
                        subjects.clear();
                        subjects.addAll(result);
                        setSubjectSpinnerItems();
                        setStateOfSelectBoxes(true);
                        completedLoading = true;
                    }
                });

            }
        }).start();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu,MenuInflater inflater) {
    	// Kept so setRefreshActionButtonState can reach the refresh item later.
    	optionsMenu = menu;
        inflater.inflate(R.menu.hint_menu, menu);
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(true);
            menu.findItem(R.id.action_menu_refresh).setVisible(true);

            final MenuItem search = menu.findItem(R.id.action_search);
            // The search and hint icons built in onCreate become the action views, so taps on them
            // reach their own click listeners.
            search.setActionView(searchView);

            MenuItem hint = menu.findItem(R.id.action_hint);
            hint.setActionView(hint_view);
        }
		// Applies the current refreshing state, since a load started in onCreate may still be
		// running when the menu is built.
		setRefreshActionButtonState();

	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean check = true;
		switch (item.getItemId()) {

            case android.R.id.home:
                ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                getActivity().onBackPressed();
                break;

            case R.id.action_search:
                    FilterFragment frag = new FilterFragment();
                    ((FragmentContainerActivity)getActivity()).setHomeActive(false);
                    ((FragmentContainerActivity)getActivity()).replaceFragment(frag);
                    break;
            // Refresh clears every level and restarts from exam types, which also re-checks
            // connectivity.
            case R.id.action_menu_refresh:
                refreshing = true;
                setRefreshActionButtonState();
                resetItems();
                getExamType();
                break;
            default:
                // Unhandled items fall through to the parent fragment's handling.
                check = super.onOptionsItemSelected(item);
                break;
        }

        return check;
    }

	/**
	 * Does nothing before the menu exists; otherwise shows the indeterminate progress layout while
	 * refreshing is true and removes it when false.
	 */
	public void setRefreshActionButtonState() {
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

	/**
	 * Offline exam type load: reads every stored type off the UI thread, then on the UI thread
	 * fills examTypes and selects the saved or first type, which starts the chain through the type
	 * listener.
	 */
	private class GetExamTypeFromDBTask extends AsyncTask<String, Integer, Long> {

		/**
		 * Filled in doInBackground and read in onPostExecute, which AsyncTask runs after the
		 * background work ends.
		 */
		List<ExamTypeItemRS> result = new ArrayList<ExamTypeItemRS>();
		
		@Override
		protected Long doInBackground(String... urls) {
			ArrayList<ExamType> examtps = ExamType.getExamTypes(application.getDbHelper());
			for(ExamType tp:examtps){
				ExamTypeItemRS ers = new ExamTypeItemRS();
				ers.setId(tp.getId().intValue());
				ers.setName(tp.getName());
				result.add(ers);
			}
			return 0L;
		}

		@Override
		protected void onProgressUpdate(Integer... progress) {
			
		}

		@Override
		protected void onPostExecute(Long end) {
			// Clears before adding, unlike the server path, so repeated offline loads do not
			// duplicate entries.
			examTypes.clear();
            String item = "";
            boolean isFound = false;
            int index = 0;
            // The saved id is searched only while the UI is active; otherwise isFound stays false.
            if(Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                item = Utils.loadSavedPreferences(application.getApplicationContext(), "selectedType");
                type.setSelection(0);
                if (item != null && !item.trim().isEmpty()) {
                    for (int i = 0; i < result.size(); i++) {
                        index = i;
                        ExamTypeItemRS r = result.get(i);
                        if (r.getId() == Integer.parseInt(item)) {
                            isFound = true;
                            break;
                        }
                    }
                }
            }
           examTypes.addAll(result);
            if (result.size() > 0) {
                testTypeAdapter.notifyDataSetChanged();
                if (Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                    // Re-setting the adapter and enabling the spinner before setSelection lets the
                    // selection reach doTypeSelected.
                    type.setAdapter(testTypeAdapter);
                    type.setEnabled(true);
                }
                if (Utils.isFragmentUIActive(TestSelectionFragment.this)) {
                    if (isFound)
                        type.setSelection(index);
                    else
                        type.setSelection(0);
                }
                if (Utils.isFragmentUIActive(TestSelectionFragment.this))
                    selectedType = (long) ((ExamTypeItemRS) type.getSelectedItem()).getId();
            } else {
                // No stored types means nothing can be chosen offline, so a message explains it.
                if (Utils.isFragmentUIActive(TestSelectionFragment.this))
                    application.displayError(getActivity(), getString(R.string.cbt_could_not_get_list_of_exam_type));
                if (Utils.isFragmentUIActive(TestSelectionFragment.this))
                    summit.setEnabled(true);
                selectedType = null;
            }

		}

		@Override
		protected void onPreExecute() {
            // Runs on the UI thread before doInBackground, disabling the controls and showing
            // progress while the database is read.
            if(filterBox != null) filterBox.setEnabled(false);
			refreshing = true;
			setRefreshActionButtonState();
            setStateOfSelectBoxes(false);
		}
		
	}

}
