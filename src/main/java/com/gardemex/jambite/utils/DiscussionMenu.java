/*
 * Adapter over two parallel arrays. titles fixes the row count, and imageIds needs at least as
 * many entries or getView throws for the extra positions. Rows are inflated from menu_list_row
 * only when no convertView is offered and are otherwise reused, with icon and title bound again on
 * each call so a reused row never shows stale data.
 */
package com.gardemex.jambite.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardemex.jambite.R;

/**
 * Rows of an icon and a title for the discussion menu. getItem returns the row's title.
 */
public class DiscussionMenu extends BaseAdapter {

    private final Activity activity;
    private final String[] titles;
    private final Integer[] imageIds;

    public DiscussionMenu(Activity activity, String[] titles, Integer[] imageIds) {
        this.activity = activity;
        this.titles = titles;
        this.imageIds = imageIds;
    }

    @Override
    public int getCount() {
        return titles.length;
    }

    @Override
    public Object getItem(int position) {
        return titles[position];
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, since rows have no other identity.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.menu_list_row, parent, false);
        }
        ((ImageView) row.findViewById(R.id.menu_row_icon)).setImageResource(imageIds[position]);
        ((TextView) row.findViewById(R.id.menu_row_title)).setText(titles[position]);
        return row;
    }
}
