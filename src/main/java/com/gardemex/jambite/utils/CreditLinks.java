/*
 * Adapts two parallel string arrays into list rows, each showing a title and the matching URL text
 * from the credit items layout. The row count comes from the titles array handed to the
 * superclass.
 */
package com.gardemex.jambite.utils;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.gardemex.jambite.R;

public class CreditLinks extends ArrayAdapter<String> {
    private final Activity context;
    private String[] bookTitles;
    private String[] bookUrls;

    /**
     * The arrays are matched by index. bookurls needs at least as many entries as books, or
     * getView fails with an out-of-bounds index.
     */
    public CreditLinks(Activity context, String[] books,String[] bookurls) {
        super(context, R.layout.credit_items, books);
        this.context = context;
        this.bookTitles = books;
        this.bookUrls = bookurls;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        LayoutInflater inflater = context.getLayoutInflater();
        // Inflates a fresh row on every call, with no parent attached; the view argument is not
        // reused.
        View rowView = inflater.inflate(R.layout.credit_items, null, true);

        TextView txtTitle = (TextView) rowView.findViewById(R.id.credit_title);
        TextView credeit_url = (TextView) rowView.findViewById(R.id.credit_url);

        txtTitle.setText(bookTitles[position]);
        credeit_url.setText(bookUrls[position]);

        return rowView;
    };
}
