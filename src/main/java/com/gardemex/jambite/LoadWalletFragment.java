/*
 * Lets the user pick how to top up the wallet and forwards to a payment screen: 1 is bank
 * transfer, 2 is bank or ATM card, and 3 is recharge card. onCreate reads the saved wallet
 * balance. onCreateView shows that balance and wires three radio buttons that keep paymentType in
 * step. The pay button copies this fragment's arguments plus the payment choice into the chosen
 * screen's arguments. When the arguments carry "invalidairtime", the view opens with a dialog
 * naming the rejected card.
 */
package com.gardemex.jambite;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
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

public class LoadWalletFragment extends Fragment
{
	RadioButton bankTrans;
	RadioButton rechargeCard;
	RadioButton bankCard;
	RestClient application;
	RadioGroup group;
	Button payButton;
	RestClient rs;
	/**
	 * This starts at 1, so bank transfer is used when no button is tapped.
	 */
	int paymentType = 1;
	Handler handler = new Handler();
	int total = 500;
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
	RelativeLayout paymentLayout;
	TextView description;
	private Menu optionsMenu;
	List<String> errors = new LinkedList<String>();
	Double balance;
	private Bundle bundle;
	TextView walletBalance;
	Boolean isUpdateComplete = false;
	/**
	 * This is set when the invalid card dialog is closed, so a view rebuilt for the same instance
	 * does not show the dialog again.
	 */
	boolean shownInvalidCardError = false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		rs = (RestClient) this.getActivity().getApplication();
		bundle = this.getArguments();
		application = (RestClient) getActivity().getApplication();

		try {
			// Any failure here, including a missing preference, leaves balance null, and the view
			// then shows a zero balance.
			balance = Double.parseDouble(rs.loadSavedPreferences(this.getActivity(), "wallet_balance"));
		} catch (Exception e) {
			balance = null;
		}
	}
	
	@Override
	public void onResume() {
		// A visit event is logged each time the fragment resumes, not only the first time it is
		// shown.
		super.onResume();
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
		// The event name is the resource text lowercased, with spaces and colons turned into
		// underscores; for example "Visited: Load Wallet" becomes "visited__load_wallet".
		String eventName = getString(R.string.visited_load_wallet_page).replaceAll(" ", "_").toLowerCase().replaceAll(":", "_").toLowerCase();
		Bundle bundle = new Bundle();
        bundle.putInt(FirebaseAnalytics.Param.VALUE, 1);
        mFirebaseAnalytics.logEvent(eventName, bundle);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		// Home navigation turned off here is turned back on by the up action in
		// onOptionsItemSelected.
		setHasOptionsMenu(true);
		((FragmentContainerActivity) this.getActivity()).setHomeActive(false);
		View rootView = inflater.inflate(R.layout.load_wallet, container, false);

		walletBalance = (TextView) rootView.findViewById(R.id.walletBalance);
		
		// &#8358; is the HTML entity for the naira sign.
		if (balance == null)
			walletBalance.setText(Html.fromHtml("&#8358;0.0"));
		else
			walletBalance.setText(Html.fromHtml("&#8358;" + balance.toString()));
		
		bankTrans = (RadioButton) rootView.findViewById(R.id.banktrans);
		rechargeCard = (RadioButton) rootView.findViewById(R.id.rechargecard);
		bankCard = (RadioButton) rootView.findViewById(R.id.bankcard);
		
		// Each handler clears the other two buttons by hand. It sets both paymentType and the
		// static RestClient.payType; the description and navigation below read paymentType.
		bankTrans.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
					bankTrans.setChecked(true);
					bankTrans.setSelected(true);
					rechargeCard.setChecked(false);
					rechargeCard.setSelected(false);
					bankCard.setChecked(false);
					bankCard.setSelected(false);
					RestClient.payType = 1;
					paymentType = 1;
			}
		});

		rechargeCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				bankTrans.setChecked(false);
				bankTrans.setSelected(false);
				bankCard.setChecked(false);
				bankCard.setSelected(false);

				rechargeCard.setChecked(true);
				rechargeCard.setSelected(true);
				RestClient.payType = 3;
				paymentType = 3;
			}
		});

		bankCard.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				bankTrans.setChecked(false);
				bankTrans.setSelected(false);
				rechargeCard.setChecked(false);
				rechargeCard.setSelected(false);

				bankCard.setChecked(true);
				bankCard.setSelected(true);
				RestClient.payType = 2;
				paymentType = 2;
			}
		});
		payButton = (Button) rootView.findViewById(R.id.actionButton);
		payButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view)
			{
				String error = null;
				if (error != null)
				{
					application.displayError(getActivity(),
							error);
				}
				else
				{
					String itemType = bundle.getString("itemType");
					String itemName = bundle.getString("itemName");
					String itemId = bundle.getString("itemId");

					// Only itemType is tested, and when it is missing all three item fields fall
					// back to "Load Wallet".
					if (itemType == null) {
						itemType = "Load Wallet";
						itemName = "Load Wallet";
						itemId = "Load Wallet";
					}

					Bundle b = new Bundle();
					b.putString("itemName", itemName);
					b.putString("itemId", itemId);
					b.putString("itemType", itemType);
					// putAll runs after the three item keys, so any of those keys the arguments
					// already hold replaces the value just set, while the payment keys written
					// next always win.
					b.putAll(bundle);
					
					// paymentType only ever holds 1, 2 or 3, so the final else here means 2, and
					// one of the routing branches below always runs.
					if (paymentType == 1)
					b.putString("paymentTypeDesc", getString(R.string.bank_transfer));
					else if (paymentType == 3)
					b.putString("paymentTypeDesc", getString(R.string.payment_type_rechargecard));
					else
					b.putString("paymentTypeDesc", getString(R.string.payment_type_bankatmcard));
					
					b.putInt("paymentType", paymentType);
					b.putString("from_load_wallet", "yes");
					
					// Routing uses paymentType, the method passed on above.
					if (paymentType == 1) {
						BankPaymentInfoFragment fragment = new BankPaymentInfoFragment();
						fragment.setArguments(b);
						((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
					} else if (paymentType == 3) {
						RecharchCardPaymentFragment fragment = new RecharchCardPaymentFragment();
						fragment.setArguments(b);
						((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
					} else if (paymentType == 2) {
						AtmCardPaymentFragment fragment = new AtmCardPaymentFragment();
						fragment.setArguments(b);
						((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
					}
				}
			}
		});
		
		if (this.bundle.containsKey("invalidairtime")) {
			if (shownInvalidCardError == false) {
				// The network and card pin come from the arguments, and the message is parsed as
				// HTML so each "<br />" becomes a line break.
				String message = "You entered an invalid " + this.bundle.getString("network") + " card pin .<br />" + this.bundle.getString("cardPin") + "<br /> Please check it and try again.";
				
				AlertDialog.Builder builder = new AlertDialog.Builder(this
						.getActivity());
				// The dialog cannot be cancelled, so only the Close button dismisses it and sets
				// the shown flag.
				builder.setMessage(Html.fromHtml(message))
						.setCancelable(false)
						.setPositiveButton("Close",
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,
											int id) {
										dialog.cancel();
										shownInvalidCardError = true;
									}
								});
				AlertDialog alert = builder.create();
				alert.show();
			}
		}

		return rootView;
	}

	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater)
	{
		// Search and refresh are hidden on this screen, and the menu is kept in optionsMenu.
		optionsMenu = menu;
		if (menu != null) {
			MenuItem menuItem = menu.findItem(R.id.action_search);
			menuItem.setVisible(false);
			menuItem = menu.findItem(R.id.action_menu_refresh);
			menuItem.setVisible(false);
		}
	};

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
		// Going up turns home navigation back on, sets the title to "Settings" and goes back.
		case android.R.id.home:
			((FragmentContainerActivity) this.getActivity()).setHomeActive(true);
			this.getActivity().setTitle("Settings");
			this.getActivity().onBackPressed();
			return true;
		// The submit action is consumed without doing anything.
		case R.id.action_submit:
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
