/*
 * Builds one pager page for each entry of two string arrays, paired by index, and keeps a page
 * indicator and the Next button label in step with the selected page. Next moves forward until the
 * last page, where it reads Done; Done and Skip both end the tour.
 */
package com.gardemex.jambite;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.CustomPagerAdapter;

/**
 * The tour a logged-out user sees before the Login and Sign-up choice. Done or Skip records
 * "shown_tour_key" and goes back to FragmentContainerActivity, which then shows that choice.
 */
public class IntroActivity extends Activity implements View.OnClickListener {

    private ViewPager pager;
    private Button next;
    private TextView indicator;
    /**
     * Set from the titles array and used for the indicator, the last-page test and the Next limit.
     */
    private int pageCount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_intro);

        pager = (ViewPager) findViewById(R.id.intro_pager);
        indicator = (TextView) findViewById(R.id.intro_indicator);
        next = (Button) findViewById(R.id.intro_next);
        next.setOnClickListener(this);
        findViewById(R.id.intro_skip).setOnClickListener(this);

        String[] titles = getResources().getStringArray(R.array.intro_titles);
        String[] texts = getResources().getStringArray(R.array.intro_texts);
        // The titles array sets the page count, and texts is read at the same indexes, so it needs
        // at least as many entries.
        pageCount = titles.length;
        CustomPagerAdapter adapter = new CustomPagerAdapter(this);
        for (int i = 0; i < pageCount; i++) {
            adapter.addView(createPage(titles[i], texts[i]));
        }
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showPosition(position);
            }
        });
        showPosition(0);
    }

    private View createPage(String title, String text) {
        // 24dp converted to pixels, so a density of 2.0 gives 48px. It is used around the page and
        // above the body text.
        int padding = (int) (24 * getResources().getDisplayMetrics().density);
        LinearLayout page = new LinearLayout(this);
        page.setOrientation(LinearLayout.VERTICAL);
        page.setGravity(Gravity.CENTER);
        page.setPadding(padding, padding, padding, padding);

        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(24);
        titleView.setGravity(Gravity.CENTER);
        page.addView(titleView);

        TextView textView = new TextView(this);
        textView.setText(text);
        textView.setTextSize(16);
        textView.setGravity(Gravity.CENTER);
        textView.setPadding(0, padding, 0, 0);
        page.addView(textView);
        return page;
    }

    private void showPosition(int position) {
        // Shown counting from one: position 0 of 4 pages reads as page 1 of 4.
        indicator.setText(getString(R.string.intro_page_indicator, position + 1, pageCount));
        next.setText(position == pageCount - 1 ? R.string.intro_done : R.string.intro_next);
    }

    @Override
    public void onClick(View v) {
        // Next moves on unless the last page is showing; there, and for Skip, the tour ends.
        if (v.getId() == R.id.intro_next && pager.getCurrentItem() < pageCount - 1) {
            pager.setCurrentItem(pager.getCurrentItem() + 1);
        } else {
            finishTour();
        }
    }

    private void finishTour() {
        RestClient application = (RestClient) getApplication();
        // Saved before leaving so the tour is not shown again.
        application.savePreferences(getApplicationContext(), "shown_tour_key", "true");
        startActivity(new Intent(this, FragmentContainerActivity.class));
        // Finished so Back from the main screen does not come back to the tour.
        finish();
    }
}
