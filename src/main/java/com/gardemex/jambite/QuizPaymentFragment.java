/*
 * Lets the user choose bank transfer or recharge card for a quiz subscription, then forwards that
 * choice to the matching payment fragment. The arguments from the quiz list (subject, tag, plan,
 * amount) are read when the view is created. The two radio buttons are kept exclusive by their own
 * listeners, which also set both payType and paymentType. The pay button writes the choice into
 * the arguments, copies them into a new bundle with order details, and replaces this fragment. The
 * menu hides search and refresh, and the home action restores the home state before going back.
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

public class QuizPaymentFragment extends Fragment {
	private Bundle bundle;
	private Menu optionsMenu;
	public final static int BANK_TRANFER_PAYMENT_TYPE = 1;
	public final static int RECHARD_CARD_PAYMENT_TYPE = 3;
	/**
	 * Starts at 1, the bank transfer value, so bank transfer applies if neither button is tapped;
	 * it always changes together with payType.
	 */
	int paymentType = 1;
	Handler handler = new Handler();
	int total = 500;
	TextView description;

	int duration2 = 1;

	String plan = null;
	String planName = null;
	String planDescription = null;
	int myRate = 1;
	String myPlan = null;
	String myPlanName = null;
	String myPlanDescription = null;
	String endDate = null;

	int selectedView = -1;
	ArrayList<PaymentPlanRS> plans = new ArrayList<PaymentPlanRS>();
	List<String> errors = new LinkedList<String>();
	Boolean isUpdateComplete = false;
	RestClient rs;

	private int payType = BANK_TRANFER_PAYMENT_TYPE;

	RadioGroup group;
	RadioButton bankTrans;
	RadioButton rechargeCard;
	RelativeLayout paymentLayout;
	Button payButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rs = (RestClient) getActivity().getApplication();
		bundle = getArguments();



	}

	@Override
	public void onResume() {
		super.onResume();

		Bundle params = new Bundle();
		FirebaseAnalytics analytics = FirebaseAnalytics.getInstance(getActivity());
		params.putInt(FirebaseAnalytics.Param.VALUE, 1);
		// Builds the event name from a string resource with spaces turned into underscores and all
		// letters lower-cased, e.g. "Visited Quiz Page" gives "visited_quiz_page".
		String eventName = getString(R.string.visited_quiz_page).replaceAll(" ", "_").toLowerCase();
		analytics.logEvent(eventName, params);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		setHasOptionsMenu(true);
		FragmentContainerActivity act = (FragmentContainerActivity) getActivity();
		// Home is turned off while this screen shows and turned back on in the home handler.
		act.setHomeActive(false);
		View rootView = inflater.inflate(R.layout.quiz_payment_option, container, false);
		bundle = getArguments();

		bankTrans = (RadioButton)rootView. findViewById(R.id.banktrans);
		rechargeCard = (RadioButton) rootView.findViewById(R.id.rechargecard);
		bankTrans.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each listener sets the checked and selected state of both buttons, so only one
				// stays on, and records the same type in both fields.
				bankTrans.setChecked(true);
				bankTrans.setSelected(true);
				rechargeCard.setChecked(false);
				rechargeCard.setSelected(false);
				payType = BANK_TRANFER_PAYMENT_TYPE;
				paymentType = BANK_TRANFER_PAYMENT_TYPE;
			}
		});
		rechargeCard.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bankTrans.setChecked(false);
				bankTrans.setSelected(false);
				rechargeCard.setChecked(true);
				rechargeCard.setSelected(true);
				payType = RECHARD_CARD_PAYMENT_TYPE;
				paymentType = RECHARD_CARD_PAYMENT_TYPE;
			}
		});

		payButton = (Button)rootView.findViewById(R.id.actionButton);
		payButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {



				// Add the payment type so that the following fragments know which one was chosen
				if (paymentType == BANK_TRANFER_PAYMENT_TYPE) {
					bundle.putString("paymentTypeDesc", getString(R.string.bank_transfer));
				}
				else if (paymentType == RECHARD_CARD_PAYMENT_TYPE) {
					bundle.putString("paymentTypeDesc", getString(R.string.payment_type_rechargecard));
				}

				bundle.putString("type","quiz");
				// Copies the plan under planId and leaves amount unchanged; the duration is fixed
				// at 1.
				bundle.putString("planId", bundle.getString("plan"));
				bundle.putString("amount", bundle.getString("amount"));
				bundle.putInt("duration", 1);
				bundle.putInt("paymentType",paymentType);				
				// The order keys go only into the copy, not into this fragment's own arguments.
				Bundle b = new Bundle();
				b.putAll(bundle);
				b.putString("itemId", b.getString("subject"));
				b.putString("itemType", "Quiz");
				b.putString("itemName", b.getString("subject"));	
				// The order text contains HTML markup, e.g. subject Physics, tag Mechanics and
				// amount 500 give "Physics - Mechanics subscription <br />Amount : <b>N</b>500".
				b.putString("orderText",b.getString("subject") + " - " + b.getString("tag") + " subscription <br />Amount : <b>N</b>"
						+ b.getString("amount"));	
				// The two listeners can only set these two values, so one of the branches always
				// runs.
				if(payType==BANK_TRANFER_PAYMENT_TYPE){	
					BankPaymentInfoFragment frag = new  BankPaymentInfoFragment();
					frag.setArguments(b);
					FragmentContainerActivity act = (FragmentContainerActivity)getActivity();
					act.replaceFragment(frag);
				}else if(payType==RECHARD_CARD_PAYMENT_TYPE){
					
					RecharchCardPaymentFragment frag = new  RecharchCardPaymentFragment();
					frag.setArguments(b);
					FragmentContainerActivity act = (FragmentContainerActivity)getActivity();
					act.replaceFragment(frag);
				}				
			}
		});

		description = (TextView) rootView.findViewById(R.id.textView16);
		description.setText("subscribe to access " +bundle.getString("subject") + " - " + bundle.getString("tag"));

		return rootView;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_menu_refresh).setVisible(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retValue = true;
		switch (item.getItemId()) {
		// app icon in action bar clicked; go home
		case android.R.id.home:
			// Restores home, sets the title to "Settings" and backs out of this screen.
			FragmentContainerActivity act = (FragmentContainerActivity) getActivity();
			act.setHomeActive(true);
			getActivity().setTitle("Settings");
			getActivity().onBackPressed();
			break;

		// The submit item is consumed with no action and returns true.
		case R.id.action_submit:

			break;

		default:
			retValue = super.onOptionsItemSelected(item);
		}
		return retValue;
	}



}
