package com.gardemex.jambite.utils;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardemex.jambite.R;

import java.util.ArrayList;

/**
 * Rows of an icon, a title and a description for the learning and subscription menus. The three
 * lists are index-aligned and read live, so rows added to them show after notifyDataSetChanged.
 * getItem returns the row's title.
 */
public class LearningMenu extends BaseAdapter {

    private final Activity activity;
    private final ArrayList<String> titles;
    private final ArrayList<String> descriptions;
    private final ArrayList<Integer> imageIds;

    public LearningMenu(Activity activity, ArrayList<String> titles, ArrayList<String> descriptions,
                        ArrayList<Integer> imageIds) {
        this.activity = activity;
        this.titles = titles;
        this.descriptions = descriptions;
        this.imageIds = imageIds;
    }

    @Override
    public int getCount() {
        return titles.size();
    }

    @Override
    public Object getItem(int position) {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            row = activity.getLayoutInflater().inflate(R.layout.menu_list_row, parent, false);
        }
        ((ImageView) row.findViewById(R.id.menu_row_icon)).setImageResource(imageIds.get(position));
        ((TextView) row.findViewById(R.id.menu_row_title)).setText(titles.get(position));
        TextView description = (TextView) row.findViewById(R.id.menu_row_description);
        description.setText(descriptions.get(position));
        description.setVisibility(View.VISIBLE);
        return row;
    }
}
