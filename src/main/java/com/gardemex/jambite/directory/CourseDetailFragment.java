/*
 * Shows one course from the argument Bundle kept in onCreate. onCreateView fills the name, school
 * and faculty, turns the utmeSubject text into one row per Requirement, and hides any part that
 * has no value. The name, school and faculty go through formatted, which maps null or blank to ""
 * so that showText can hide the view. The utme and directEntry values are only trimmed. The title
 * repeats the course name, and the activity menu's search and refresh items are hidden.
 */
package com.gardemex.jambite.directory;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardemex.jambite.FragmentContainerActivity;
import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.directory.Requirement;

import java.util.ArrayList;
import java.util.List;

/**
 * One programme of a school's faculty, from the course list or the cut-off marks screen. The
 * arguments carry the course as listed: "course_name", "utme", "directEntry" and "utmeSubject",
 * with "school_name" and "faculty_name". The UTME subjects are shown one requirement a row.
 */
public class CourseDetailFragment extends Fragment {

    /**
     * Every value onCreateView shows is read from here, so the fragment must be given arguments
     * before it is added; with none, bundle is null and onCreateView throws.
     */
    private Bundle bundle;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        bundle = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.course_detail_fragment, container, false);

        TextView courseName = (TextView) rootView.findViewById(R.id.courseDetailName);
        TextView schoolName = (TextView) rootView.findViewById(R.id.courseDetailSchool);
        TextView facultyName = (TextView) rootView.findViewById(R.id.courseDetailFaculty);
        LinearLayout requirementList = (LinearLayout) rootView.findViewById(R.id.courseDetailRequirements);
        TextView noRequirements = (TextView) rootView.findViewById(R.id.courseDetailNoRequirements);

        // The course name stays visible even when it formats to "". Only school and faculty are
        // hidden when empty.
        courseName.setText(formatted(bundle.getString("course_name")));
        showText(schoolName, formatted(bundle.getString("school_name")));
        showText(facultyName, formatted(bundle.getString("faculty_name")));

        List<Requirement> requirements = getRequirements(bundle.getString("utmeSubject"));
        for (Requirement requirement : requirements) {
            // attachToRoot is false so the row takes its layout params from requirementList
            // without being added twice; addView below then appends it in subject order.
            View row = inflater.inflate(R.layout.course_detail_fragment_requirement_row, requirementList, false);
            ((TextView) row.findViewById(R.id.courseDetailRequirementSubject)).setText(requirement.getSubject());
            requirementList.addView(row);
        }
        // The empty message shows when no subject survives parsing, which includes a null or blank
        // utmeSubject.
        noRequirements.setVisibility(requirements.isEmpty() ? View.VISIBLE : View.GONE);

        // Each section is hidden when its raw text is null or blank; otherwise the trimmed text is
        // shown without passing through formatted.
        showSection(rootView.findViewById(R.id.courseDetailUtmeSection),
                (TextView) rootView.findViewById(R.id.courseDetailUtme), bundle.getString("utme"));
        showSection(rootView.findViewById(R.id.courseDetailDirectEntrySection),
                (TextView) rootView.findViewById(R.id.courseDetailDirectEntry), bundle.getString("directEntry"));

        getActivity().setTitle(formatted(bundle.getString("course_name")));
        return rootView;
    }

    /**
     * The UTME subjects as one requirement each. The text is split at commas, semicolons and line
     * breaks, and its last part also at " and ", so "English, Physics and Chemistry" gives three.
     */
    static List<Requirement> getRequirements(String utmeSubject) {
        List<Requirement> requirements = new ArrayList<Requirement>();
        if (utmeSubject == null) {
            return requirements;
        }
        // Example: "English; Maths, Physics and Chemistry" splits into "English", " Maths" and "
        // Physics and Chemistry". The last part then splits into "Physics" and "Chemistry", giving
        // four subjects. Trailing empty parts are dropped by split.
        String[] parts = utmeSubject.split("[,;\\n]");
        List<String> subjects = new ArrayList<String>();
        for (int i = 0; i < parts.length; i++) {
            // Only the last part is split at "and", so "Physics and Chemistry, Biology" keeps
            // "Physics and Chemistry" as one subject.
            if (i == parts.length - 1) {
                for (String last : parts[i].split("\\s+and\\s+")) {
                    subjects.add(last);
                }
            } else {
                subjects.add(parts[i]);
            }
        }
        for (String subject : subjects) {
            // Skips blank pieces, such as the empty middle part of "English,,Maths".
            if (subject.trim().length() > 0) {
                Requirement requirement = new Requirement();
                requirement.setSubject(subject.trim());
                requirements.add(requirement);
            }
        }
        return requirements;
    }

    private static String formatted(String text) {
        // Never returns null, which showText relies on when it calls isEmpty.
        return text == null || text.trim().isEmpty() ? "" : FragmentContainerActivity.returnFormattedString(text).trim();
    }

    private static void showText(TextView view, String text) {
        view.setText(text);
        view.setVisibility(text.isEmpty() ? View.GONE : View.VISIBLE);
    }

    private static void showSection(View section, TextView value, String text) {
        if (text == null || text.trim().isEmpty()) {
            section.setVisibility(View.GONE);
        } else {
            value.setText(text.trim());
            section.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }
}
