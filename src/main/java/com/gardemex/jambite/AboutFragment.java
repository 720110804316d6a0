/*
 * Shows the app's about screen: onCreateView inflates the layout, fills in the app name and rights
 * text, and reads the version from a properties file bundled in the assets, hiding the version row
 * when that value is empty. Each time the view is built it also logs an analytics select-content
 * event for this page. The options menu hides the activity's search and refresh items, and the
 * home button marks home as active on the hosting FragmentContainerActivity, retitles it and
 * navigates back.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

public class AboutFragment extends Fragment {
    private TextView appName;
    private TextView appRights;
    private TextView appVersion;
    private ImageView appLogo;
    /**
     * Holds the stream opened on the version asset only so the finally block in onCreateView can
     * close it; it is replaced each time the view is created.
     */
    private InputStream inputStream;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Without this flag onCreateOptionsMenu is never called, and the search and refresh items
        // would stay visible on this screen.
        setHasOptionsMenu(true);
        View rootView = inflater.inflate(R.layout.about, container, false);
        getActivity().setTitle(getResources().getString(R.string.about));
        appName = (TextView) rootView.findViewById(R.id.appName);
        appVersion = (TextView) rootView.findViewById(R.id.appVersion);
        appRights = (TextView) rootView.findViewById(R.id.appRights);
        appLogo = (ImageView) rootView.findViewById(R.id.appIcon);
        appName.setText(R.string.app_name);
        Resources resources = getResources();
        AssetManager am = resources.getAssets();
        try {
            // The value comes from the git.commit.id.describe key; if the asset cannot be opened
            // or read, the error is only printed and the version text keeps whatever the layout
            // defines.
            inputStream = am.open("version.properties");
            Properties properties = new Properties();
            properties.load(inputStream);
            String version = properties.getProperty("git.commit.id.describe");
            if (!version.isEmpty()) {
                appVersion.setText("Version: " + version);
            } else {
                appVersion.setVisibility(View.GONE);
            }

        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (inputStream != null) {
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        appRights.setText(R.string.appRights);
        // The item name and content type come from string resources, so the analytics labels
        // change with those resources rather than with code.
        Bundle params = new Bundle();
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, getResources().getString(R.string.aboutus));
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, getResources().getString(R.string.mobile_page));
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        mFirebaseAnalytics.logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
        return rootView;
    }

    private String readTextFile(InputStream inputStream) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        byte buf[] = new byte[1024];
        int len;
        try {
            while ((len = inputStream.read(buf)) != -1) {
                outputStream.write(buf, 0, len);
            }
            outputStream.close();
            inputStream.close();
        } catch (IOException e) {

        }
        return outputStream.toString();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        // Hides items the hosting activity adds to the shared menu, so this screen shows neither
        // search nor refresh.
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean output = false;
        switch (item.getItemId()) {
            // Home sets the activity's home flag and the help page title before going back; like
            // action_submit, this path returns true, so the item counts as handled.
            case android.R.id.home:
                ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                getActivity().setTitle(getResources().getString(R.string.helpPage));
                getActivity().onBackPressed();
                output = true;
            case R.id.action_submit:
                output = true;
                break;
            default:
                output = super.onOptionsItemSelected(item);
        }
        return output;
    }
}
