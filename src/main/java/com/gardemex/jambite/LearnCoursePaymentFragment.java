/*
 * Lets the user pick bank transfer or recharge card as the way to pay for a course subscription,
 * then opens the matching payment screen. The two radio click handlers keep the buttons mutually
 * exclusive and record the choice in payType and paymentType. The pay button copies the fragment's
 * arguments, adds string ids, the amount, an HTML order summary and item details, and hands them
 * to BankPaymentInfoFragment or RecharchCardPaymentFragment through the hosting
 * FragmentContainerActivity. Each resume also logs an analytics event named after a string
 * resource.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardemex.jambite.messaging.PaymentPlanRS;
import com.gardemex.jambite.messaging.RestClient;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class LearnCoursePaymentFragment extends Fragment {
	
	RadioButton bankTrans;
	RadioButton rechargeCard;
	Button payButton;
	RadioGroup group;
	private Bundle bundle;
	TextView description;
	RelativeLayout paymentLayout;
	
	RestClient rs;
	public final static int BANK_TRANFER_PAYMENT_TYPE    	=1;
    public final static int RECHARD_CARD_PAYMENT_TYPE    	=3;
    /**
     * Bank transfer is the default, so pressing pay without touching either radio button opens the
     * bank transfer screen; payType starts at the same value.
     */
    int paymentType=BANK_TRANFER_PAYMENT_TYPE;
	
	Handler handler=new Handler();
	int total=500;
	int duration2=1;
	
	String plan=null;
	String planName=null;
	String planDescription=null;
	
	int myRate=1;
	String myPlan=null;
	String myPlanName=null;
	String myPlanDescription=null;
	String endDate=null;
	int selectedView=-1;

	ArrayList<PaymentPlanRS> plans=new ArrayList<PaymentPlanRS>();
	List<String> errors=new LinkedList<String>();
	
	Boolean isUpdateComplete=false;
	private int payType=1;
	
	private Menu optionsMenu;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = (RestClient)this.getActivity().getApplication();
		// The arguments must be present: onCreateView reads courseTitle from them, and the pay
		// click copies them and reads amount and course as ints.
		bundle=this.getArguments();
		
	}
	@Override
	public void onResume(){
		super.onResume();
		 FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
	     StringBuffer temp=new StringBuffer(this.getString(R.string.visited_course_payment_page));
	     // The event name is derived from the resource text by turning spaces and colons into
	     // underscores and lowercasing, so "A Page: B" becomes "a_page__b".
	     String  st=temp.toString().replaceAll(" ", "_").toLowerCase();
	     st=st.replaceAll(":", "_").toLowerCase();
	    				    								     
	     Bundle FirebaseAnalyticsBundle = new Bundle();
	     FirebaseAnalyticsBundle.putInt("value", 1);		 
	     mFirebaseAnalytics.logEvent(st, FirebaseAnalyticsBundle);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
		setHasOptionsMenu(true);
		((FragmentContainerActivity)getActivity()).setHomeActive(false);

		View rootView = inflater.inflate(R.layout.learn_course_payment_option, container, false);
		bankTrans=(RadioButton) rootView.findViewById(R.id.banktrans);
		rechargeCard=(RadioButton) rootView.findViewById(R.id.rechargecard);

		bankTrans.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Both buttons are set explicitly in each handler so only one is ever checked, and
				// both fields are updated because the description text uses paymentType while
				// navigation uses payType.
				bankTrans.setChecked(true);
				bankTrans.setSelected(true);
				rechargeCard.setChecked(false);
				rechargeCard.setSelected(false);
				payType=BANK_TRANFER_PAYMENT_TYPE;
				paymentType=payType;
			}
		});
		rechargeCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bankTrans.setChecked(false);
				bankTrans.setSelected(false);
				rechargeCard.setChecked(true);
				rechargeCard.setSelected(true);
				payType=RECHARD_CARD_PAYMENT_TYPE;
				paymentType=payType;
			}
		});
		
		payButton=(Button) rootView.findViewById(R.id.actionButton);
		payButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				Bundle b=new Bundle();
				// The arguments are copied into a new bundle, so the keys written below do not
				// touch this fragment's own arguments.
				b.putAll(bundle);
				
				if(paymentType==BANK_TRANFER_PAYMENT_TYPE){
					b.putString("paymentTypeDesc",getString(R.string.bank_transfer));
				}else if(paymentType==RECHARD_CARD_PAYMENT_TYPE){
					b.putString("paymentTypeDesc",getString(R.string.payment_type_rechargecard));
				}

				// planId arrives as an int and is replaced under the same key by its string form,
				// e.g. 7 becomes "7"; amount is read from the original bundle because the copy's
				// int value is overwritten on the next line.
				b.putString("planId",Integer.toString(b.getInt("planId")));
				b.putString("amount", Integer.toString(bundle.getInt("amount")));
				b.putInt("duration", duration2);
				b.putInt("paymentType", paymentType);
				// This must follow the amount line because it reads amount back as a string;
				// courseTitle "Math" with amount 500 gives "Math subscription <br />Amount :
				// <b>N</b>500".
				b.putString("orderText", b.getString("courseTitle")+ " subscription <br />Amount : <b>N</b>"+b.getString("amount"));
				b.putString("type", "course");
				b.putString("itemId",Integer.toString(bundle.getInt("course")));
				b.putString("itemType", "Course");
				b.putString("itemName", b.getString("courseTitle"));

				// Navigation is chosen by payType; any other value leaves the screen unchanged.
				if(payType==BANK_TRANFER_PAYMENT_TYPE){
					BankPaymentInfoFragment fragment=new BankPaymentInfoFragment();
					fragment.setArguments(b);
					((FragmentContainerActivity)getActivity()).replaceFragment(fragment);
				}else if(payType==RECHARD_CARD_PAYMENT_TYPE){
					RecharchCardPaymentFragment fragment=new RecharchCardPaymentFragment();
					fragment.setArguments(b);
					((FragmentContainerActivity)getActivity()).replaceFragment(fragment);
				}

			}
		});

		description=(TextView) rootView.findViewById(R.id.textView16);
		description.setText(getString(R.string.subscribe_to_access) + bundle.getString("courseTitle"));
		return rootView;
	}
	
	@Override
	public void onCreateOptionsMenu(Menu menu,MenuInflater inflater){
		// Items are only hidden, not inflated, so action_search and action_menu_refresh must
		// already be in the menu the activity supplies.
		this.optionsMenu=menu;
		
		if(optionsMenu!=null){
			optionsMenu.findItem(R.id.action_search).setVisible(false);
			optionsMenu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    // Handle presses on the action bar items
	    switch (item.getItemId()) {
	    	case android.R.id.home:
	    		((FragmentContainerActivity)getActivity()).setHomeActive(true);
	    		getActivity().setTitle("Settings");
	    		getActivity().onBackPressed();
	    		
	    		return true;
	        case R.id.action_submit:
	            return true;	      
	           
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
}
