/*
 * Pages are held in a list that only grows, and each addView tells the pager to refresh.
 * instantiateItem detaches a view from any earlier parent before adding it to the container, since
 * a view can have only one parent. getItemPosition reports a page's list index, or POSITION_NONE
 * when the object is not in the list.
 */
package com.gardemex.jambite.utils;

import android.app.Activity;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * A PagerAdapter whose pages are the views added to it, shown in the order they were added.
 */
public class CustomPagerAdapter extends PagerAdapter {

    private final List<View> views = new ArrayList<View>();

    public CustomPagerAdapter(Activity activity) {
    }

    public void addView(View view) {
        views.add(view);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return views.size();
    }

    @Override
    public boolean isViewFromObject(View view, Object object) {
        // instantiateItem returns the view itself as the page object, so an identity comparison is
        // enough.
        return view == object;
    }

    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        View view = views.get(position);
        if (view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(ViewGroup container, int position, Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getItemPosition(Object object) {
        int index = views.indexOf(object);
        return index == -1 ? POSITION_NONE : index;
    }
}
