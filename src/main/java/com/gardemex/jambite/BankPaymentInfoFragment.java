/*
 * Shows bank payment instructions, with optional HTML order details from the arguments, and lets
 * the user either report that they have paid or leave. The "paid" button forwards a copy of every
 * argument to BankTransferAddFragment through the hosting FragmentContainerActivity. The "later"
 * button and the toolbar home button both fall back to the activity's back handling. Arguments are
 * stored in onCreate and read without a null check in onCreateView, so the fragment must be given
 * an argument Bundle before it is shown.
 */
package com.gardemex.jambite;

import android.app.Dialog;
import android.app.Fragment;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gardemex.jambite.messaging.RestClient;

public class BankPaymentInfoFragment extends Fragment implements View.OnClickListener {
    RestClient rs;
    private Bundle b;
    TextView img1;
    TextView img2;
    TextView img3;
    Button paidButton;
    Button laterButton;
    TextView orderD;
    TextView step1;
    TextView step2;
    TextView step3;
    private int bankType;
    private long planType;
    Dialog dialog;
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The application object is cast to RestClient, so the app must use that class as its
        // Application or this line throws ClassCastException.
        rs=(RestClient)getActivity().getApplication();
        b = getArguments();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.payment_bank_info, container, false);
        img1 = (TextView) rootView.findViewById(R.id.imageView1);
        img2 = (TextView) rootView.findViewById(R.id.imageView2);
        img3= (TextView) rootView.findViewById(R.id.imageView3);
        orderD = (TextView) rootView.findViewById(R.id.orderDetails);
        paidButton = (Button) rootView.findViewById(R.id.paidButton);
        laterButton = (Button) rootView.findViewById(R.id.laterButton);
        // "orderText" holds HTML markup; when the key is absent the details view is removed from
        // the layout instead of being shown empty.
        String details = b.getString("orderText");
        if (details == null)
        	orderD.setVisibility(View.GONE);
        else
        	orderD.setText(Html.fromHtml(details));
        paidButton.setOnClickListener(this);
        laterButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				getActivity().onBackPressed();				
			}
		});
        img1.setBackgroundDrawable(getResources().getDrawable(R.drawable.num_1_icon));
        img2.setBackgroundDrawable(getResources().getDrawable(R.drawable.num_1_icon));
        img3.setBackgroundDrawable(getResources().getDrawable(R.drawable.num_1_icon));
        return rootView;
    }
	   @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	        switch (item.getItemId()) {
	       // The submit item is consumed (true is returned) but does nothing here; any id not
	       // listed goes to the superclass.
	       case R.id.action_submit:
	    	   break;
	       case android.R.id.home:
	    	   getActivity().onBackPressed();
	    	   break;
	       default:
	           return super.onOptionsItemSelected(item);			
	        }
			return true;
	   }	  
   @Override
   public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
       // Inflates the shared subscription_status menu, then hides search and refresh, which do not
       // apply to this screen.
       inflater.inflate(R.menu.subscription_status, menu);
	    // Hide menu items
	    if (menu != null) {
	        menu.findItem(R.id.action_search).setVisible(false);
	        menu.findItem(R.id.action_menu_refresh).setVisible(false);
	    }
	       super.onCreateOptionsMenu(menu,inflater);
   }

   
    @Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.paidButton:
			// The arguments are copied into a new Bundle so the next screen gets orderText,
			// paymentType and the other keys without sharing this fragment's Bundle instance.
			Fragment fragment = new BankTransferAddFragment();
			Bundle newBundle = new Bundle();
			newBundle.putAll(b);
			fragment.setArguments(newBundle);
			((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
			break;
		default:
			break;
		}
		
	}
}
