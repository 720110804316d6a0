/*
 * Lets the user choose how to pay for a promotional subscription and hands over to the
 * bank-transfer or ATM-card payment screen. The argument bundle supplies the plan, amount,
 * description and end date; on pay it is extended with payment details and copied into the next
 * fragment's arguments. The two radio buttons are kept exclusive by hand, and the payType and
 * paymentType fields track the choice, 1 for bank transfer and 2 for card. Each resume logs a
 * promo-visit analytics event.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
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

public class PromoPaymentFragment extends Fragment {
	public static final int BANK_TRANFER_PAYMENT_TYPE = 1;
	public static final int RECHARD_CARD_PAYMENT_TYPE = 3;
	RadioButton bankTrans;
	RadioButton bankcard;
  private Bundle bundle;
  RestClient rs;
  Button payButton;
  TextView description;
  RelativeLayout paymentLayout;
  /**
   * Bank transfer is the default until the user picks another option.
   */
  int paymentType=BANK_TRANFER_PAYMENT_TYPE;
  RadioGroup group;
  Handler handler = new Handler();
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
  Boolean isUpdateComplete = false;
  private Menu optionsMenu;
  private int payType=1;
  @Override
  public void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      rs=((RestClient)getActivity().getApplication());
      bundle=getArguments();
  }
  
  @Override
  public void onResume() {
      super.onResume();
      Bundle parameters = new Bundle();
      FirebaseAnalytics firebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
      parameters.putInt("value", 1);
      // The event name is derived from a string resource by replacing spaces with underscores and
      // lowercasing, so a label like "Visited Promo" becomes "visited_promo".
      String event_name = getString(R.string.visited_promo).replaceAll(" ","_").toLowerCase();
      firebaseAnalytics.logEvent(event_name, parameters);
  }

  
  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
          Bundle savedInstanceState) {
      setHasOptionsMenu(true);
      ((FragmentContainerActivity)getActivity()).setHomeActive(false);
      View rootView = inflater.inflate(R.layout.promo_payment_option, container, false);
      bundle=getArguments();
     
      
    
      bankTrans=(RadioButton) rootView.findViewById(R.id.banktrans);
      bankcard=(RadioButton) rootView.findViewById(R.id.rechargecard);
      
      // Each click sets both buttons' checked and selected states so only one option is active at
      // a time.
      bankTrans.setOnClickListener (new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bankTrans.setChecked(true);
				bankTrans.setSelected(true);
				bankcard.setChecked(false);
				bankcard.setSelected(false);
				payType=1;
				paymentType=BANK_TRANFER_PAYMENT_TYPE;
			}

      });
      bankcard.setOnClickListener ( new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bankTrans.setChecked(false);
				bankTrans.setSelected(false);
				bankcard.setChecked(true);
				bankcard.setSelected(true);
				payType=2;
				paymentType=2;
			}

      });
     
      
      payButton = (Button)rootView.findViewById(R.id.actionButton);
      payButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Re-reads the radio state at click time so it wins over the stored
						// fields; if neither is checked the earlier values stay.
						if(bankcard.isChecked()){
							payType=2;
							paymentType=2;
						}else if(bankTrans.isChecked()){
							payType=1;
							paymentType=BANK_TRANFER_PAYMENT_TYPE;
						}
						// Stores a readable payment label chosen from the payment type for the
						// next screen.
						if(paymentType==BANK_TRANFER_PAYMENT_TYPE){
							bundle.putString("paymentTypeDesc", getString(R.string.bank_transfer));
						}
						else if(paymentType==2){
							bundle.putString("paymentTypeDesc", getString(R.string.payment_type_bankatmcard));
						}

		                // The plan id is copied from the "plan" argument under the key "planId";
		                // the duration is fixed at 1.
		                bundle.putString("planId", bundle.getString("plan"));
		                bundle.putString("amount", bundle.getString("amount"));
		                bundle.putInt("duration", 1);
		                bundle.putInt("paymentType", paymentType);	

						// With description "Monthly" and amount "500" this gives "Monthly
						// subscription @ N500<br /> access until " followed by the end date.
						String data = (String)bundle.getString("description") +" subscription @ N"+bundle.getString("amount")+"<br /> access until "+bundle.getString("endDate");
						bundle.putString("orderText", data);
						
						// The earlier puts change this fragment's own arguments; the item keys
						// below go only into the copy passed onward.
						Bundle b = new Bundle();
						b.putAll(bundle);
						b.putString("itemId", (String)bundle.getString("description"));
						b.putString("itemType", "Promo");
						b.putString("itemName", (String)bundle.getString("description"));
						// payType 1 opens the bank transfer screen, 2 the ATM card screen.
						if(payType==1) {
							Fragment fragment = new BankPaymentInfoFragment();
							fragment.setArguments(b);
							((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
						}else if(payType==2){
							Fragment fragment = new AtmCardPaymentFragment();
							fragment.setArguments(b);
							((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
						}
					}
			 });
	      description=(TextView)rootView.findViewById(R.id.textView16);
	      // Html.fromHtml renders the amount in bold inside the promo text.
	      description.setText(Html.fromHtml("Subscribe to get access to detailed solutions and explanations for just <b>N"+bundle.getString("amount")+"</b>." +
			  	  " Promo ends on "+ bundle.getString("endDate")));
     
      return rootView;
  }

  @Override
  public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
      optionsMenu = menu;
      // Returns early on a null menu; otherwise the search and refresh items are hidden.
      if(menu==null)
		  return;
      menu.findItem(R.id.action_search).setVisible(false);
      menu.findItem(R.id.action_menu_refresh).setVisible(false);
      
      
    
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
      // if the click on the Home Back button
      boolean back = true;
      switch (item.getItemId()) {
          // Home marks the activity's home state active, sets the title to "Settings" and goes
          // back.
          case android.R.id.home:
              // go back to my previous fragment
              ((FragmentContainerActivity) getActivity())
                      .setHomeActive(true);
              getActivity().setTitle("Settings");
              getActivity().onBackPressed();
              break;
          case R.id.action_submit:
              break;
          default:
              back = super.onOptionsItemSelected(item);
              break;
      }
      return back;
  } 
}
