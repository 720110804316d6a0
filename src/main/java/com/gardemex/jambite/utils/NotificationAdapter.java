/*
 * Renders a list of NotificationObject entries as rows, each with a title, a description chosen by
 * the notification's type, a type-specific icon and a relative timestamp. Seen entries are drawn
 * in grey and unseen ones get a bold title. Items are read through ArrayAdapter.getItem, and the
 * selection methods flip a per-item flag and call notifyDataSetChanged so the list redraws.
 */
package com.gardemex.jambite.utils;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.gardemex.jambite.R;
import com.gardemex.jambite.domain.NotificationObject;
import com.gardemex.jambite.messaging.RestClient;

import java.util.ArrayList;
import java.util.Date;

public class NotificationAdapter extends ArrayAdapter<NotificationObject> {
	Context context;
	LayoutInflater inflater;
	ArrayList<NotificationObject> items;
	Menu optionsMenu;
	public void setOptionsMenu(Menu optionsMenu) {
		this.optionsMenu = optionsMenu;
	}
    RestClient application;
    /**
     * Field initializers run after the ArrayAdapter constructor has finished, so getContext()
     * already returns the context passed in.
     */
    ImageLoader imageLoader = new ImageLoader(getContext().getApplicationContext());
    MenuInflater inflate;
	
	public NotificationAdapter(Context context, ArrayList<NotificationObject> items) {
		// The built-in layout id only satisfies ArrayAdapter's constructor; getView inflates its
		// own row layout instead. The same list object is handed to the superclass and also kept
		// in items.
		super(context, android.R.layout.simple_list_item_1, items);
		this.context = context;
		this.items = items;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}
	
	/**
	 * Only forces a redraw; the selected flags on the items are left as they are.
	 */
	public void removeSelection() {
	    notifyDataSetChanged();
	}
	public void toggleSelection(int position) {
	    selectView(position);
	}
	/**
	 * Flips the selected flag of the item at position, so two calls restore the original state,
	 * then redraws.
	 */
	public void selectView(int position) {
	    NotificationObject n = getItem(position);
	    n.setSelected(!n.getSelected());
	    notifyDataSetChanged();
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final NotificationObject notification =  getItem(position);

		// A new row is inflated on every call and convertView is not reused, so no view state
		// carries over between rows; with a null parent the root's layout params from the XML are
		// not applied.
		View rowView = inflater.inflate(R.layout.notification_item_row, null);
		
		TextView txtTitle = (TextView) rowView.findViewById(R.id.title);
		
		TextView txtDesc = (TextView) rowView.findViewById(R.id.description);
		
		TextView time = (TextView) rowView.findViewById(R.id.time);

		ImageView notificationIcon = (ImageView) rowView.findViewById(R.id.notificationIcon);

		txtTitle.setText(notification.getTitle());
		
		// Unseen notifications get a bold title, while seen ones instead get all three texts in
		// grey below.
		if(!notification.getSeen()){
			txtTitle.setTypeface(null, Typeface.BOLD);
		}
		
		if(notification.getSeen()){
			txtTitle.setTextColor(Color.parseColor("#757575"));
			txtDesc.setTextColor(Color.parseColor("#757575"));
			time.setTextColor(Color.parseColor("#757575"));
		}
		// A null type is tested first so the equals calls below never run on null, and it gets the
		// app logo. LIKE, USER_POST and COMMENT build a sentence from the user when one is
		// present, e.g. a user value U on a LIKE gives "U liked this "; the other types show the
		// raw message.
		if(notification.getType() == null){
			notificationIcon.setImageResource(R.drawable.app_logo);
			txtDesc.setText(notification.getMessage());
		}
		else if(notification.getType().equals("GLOBAL_TOPIC")){
			notificationIcon.setImageResource(R.drawable.jambite_logo_global);
			txtDesc.setText(notification.getMessage());
		}
		else if(notification.getType().equals("LIKE")){
			notificationIcon.setImageResource(R.drawable.jambite_logo_like);
			if(notification.getUser()!=null){
				txtDesc.setText(notification.getUser()+" liked this ");
			}else{
				txtDesc.setText(notification.getMessage());
			}
		}
		else if(notification.getType().equals("DIRECT_MESSAGE")){
			notificationIcon.setImageResource(R.drawable.jambite_logo_comment);
			txtDesc.setText(notification.getMessage());
		}
		else if(notification.getType().equals("FOLLOWING")){
			notificationIcon.setImageResource(R.drawable.jambite_follow_logo);
			txtDesc.setText(notification.getMessage());
		}
		else if(notification.getType().equals("LOAD_WALLET")){
			notificationIcon.setImageResource(R.drawable.payment_notification);
			txtDesc.setText(notification.getMessage());
		}
		else if(notification.getType().equals("USER_POST")){
			notificationIcon.setImageResource(R.drawable.jambite_logo_post);
			if(notification.getUser()!=null){
				txtDesc.setText("post created by " + notification.getUser());
			}else{
				txtDesc.setText(notification.getMessage());
			}
		}
		else if(notification.getType().equals("COMMENT")){
			notificationIcon.setImageResource(R.drawable.jambite_logo_comment);
			if(notification.getUser()!=null){
				txtDesc.setText(notification.getUser()+" commented on this ");
			}else{
				txtDesc.setText(notification.getMessage());
			}
		}
		else {
			txtDesc.setText(notification.getMessage());
		}
		if(notification.getNotificationTime() != null){
			// The notification time is treated as epoch milliseconds and shown relative to now,
			// e.g. a time five minutes in the past renders as "5 minutes ago".
			Date d = new Date(notification.getNotificationTime());
			if(d != null){
				CharSequence relativeSpan = DateUtils.getRelativeTimeSpanString(d.getTime());
				time.setText(relativeSpan);
			}
			
		}
		else{
			time.setText("");

		}
		return rowView;
	}
}
