/*
 * Collects one or more recharge cards from the user and submits them to the server, either as
 * payment for an item described by the fragment arguments or as a top-up of the wallet. onCreate
 * reads the arguments, builds the adapters and starts loading the supported mobile networks;
 * onCreateView builds the list screen, whose header holds the add button, and onResume attaches
 * the card adapter. Each card is entered through a dialog and appended to a shared list that
 * always ends with a computed "Total" row once any card exists. The submit button turns every
 * non-total row into comma-separated strings and sends them through one of several API calls
 * chosen from the arguments. After a successful reply the screen is replaced by a pending-payment
 * fragment that receives a copy of the same arguments.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.domain.RechargeCard;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.MobileNetworkItemRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.UUID;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Expects non-null fragment arguments, because onCreate and the click handlers read the bundle
 * without checking it.
 */
public class RecharchCardPaymentFragment extends Fragment{
	
	Dialog dialog;
	Spinner networksView;
	Button submitButton;
	TextView orderD;
	private Bundle bundle;
	private static final String TAG = "RechargeCardFrg";
	/**
	 * Cards entered so far, followed by a single "Total" row whose amount is the sum of the cards.
	 * The list is therefore either empty or holds at least two entries, and every loop over it
	 * stops one short of the end to skip the total.
	 */
	ArrayList<RechargeCard> rechargeCards = new ArrayList<RechargeCard>();
	ListView summaryView;
	CardAdaptor adaptor;
	Button addButton;
	/**
	 * Backed by the networks list, so filling that list and calling notifyDataSetChanged is what
	 * populates the spinner in the add-card dialog.
	 */
	ArrayAdapter<MobileNetworkItemRS> networkAdapter;
	List<MobileNetworkItemRS> networks;
	Button payButton;
	RestClient application;
	ProgressDialog progressDialog;
	/**
	 * Computed in onCreate as duration times rate for item payments, or taken straight from the
	 * "amount" argument when loading the wallet.
	 */
	Integer mainTotal = 0;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		// The bundle used below is assigned in onCreate, which the framework runs before
		// onCreateView.
		View main = inflater.inflate(R.layout.recharge_card_list, container, false);		
		View summaryHeaderView = inflater.inflate(R.layout.recharge_card_payment_add, null, false);
		
		orderD = (TextView) summaryHeaderView.findViewById(R.id.orderDetails);
		// The order text is optional; without it the details view is hidden rather than showing an
		// empty field.
		String orderText = bundle.getString("orderText");
		if(orderText==null){
			orderD.setVisibility(View.GONE);
		} else {
		
		orderD.setText(Html.fromHtml(orderText));
		}
		
		submitButton = (Button) main.findViewById(R.id.submitCard);
		submitButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// An empty list means no card has been accepted yet; otherwise at least one real
				// card sits before the total row.
				if (rechargeCards.size() > 0 ) {
					// The presence of "from_load_wallet" in the arguments, whatever its value,
					// selects the wallet top-up flow over the item payment flow.
					if(bundle.getString("from_load_wallet")==null){
					Integer duration = bundle.getInt("duration");
					String plan = bundle.getString("plan");
					
					Integer paymentType = bundle.getInt("paymentType");
					
					createPayment(duration, paymentType, plan);
					} else {
						Integer paymentType = bundle.getInt("paymentType");
						addMoneyToWallet(paymentType);
					}
				} else {
					application.displayError(getActivity(), "Please add at least one recharge card");
				}
	
			}
		});
		addButton = (Button) summaryHeaderView.findViewById(R.id.addCard);
		// Stays hidden until getmobileNetworks returns at least one network, so the add dialog is
		// never opened with an empty spinner.
		addButton.setVisibility(View.GONE);
		addButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				
				// A new dialog is built on every click, and the field keeps the latest one so the
				// save handler can close it once a card is accepted.
				dialog = new Dialog(getActivity());
				dialog.setContentView(R.layout.recharge_card_add);
				dialog.setTitle("Add a Recharge card");
				final TextView pin1 = (TextView) dialog.findViewById(R.id.pintext);
				final TextView pin2 = (TextView) dialog.findViewById(R.id.rpinext);
				final TextView amount = (TextView) dialog.findViewById(R.id.amounttext);
				final Button save = (Button) dialog.findViewById(R.id.addnewcard);
				final Spinner networksS = (Spinner) dialog.findViewById(R.id.networkList);
				networksView = (Spinner) dialog.findViewById(R.id.networkList);
				
				networksS.setAdapter(networkAdapter);
				
				save.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						// Checks run in a fixed order: amount present, pin present, re-entered pin
						// present, both pins equal, pin not already in the list, amount short
						// enough, then the network's pin length and allowed amounts. The first
						// failing check shows its message and leaves the dialog open.
						if(amount.getText()!=null && !amount.getText().toString().isEmpty()) {
							if(pin1.getText()!=null && !pin1.getText().toString().isEmpty()) {
								if(pin2.getText()!=null && !pin2.getText().toString().isEmpty()) {
									if(pin1.getText().toString().equals(pin2.getText().toString())) {
										if(pinExist(pin1.getText().toString())) {
											application.displayError(getActivity(), "You have already entered this pin.");
										} else {
											// Rejects amount text longer than five characters
											// before parsing, so an entry such as "100000" fails
											// here while "50000" goes on.
											if(amount.getText().length() > 5) {
												application.displayError(getActivity(), "You have entered an invalid amount.");
											} else {
												
												RechargeCard rc = new RechargeCard();
												rc.setAmount(Integer.parseInt(amount.getText().toString()));
												
												rc.setPin(pin1.getText().toString());
												MobileNetworkItemRS nn =  (MobileNetworkItemRS) networksS.getSelectedItem();
												
												
												rc.setCard(nn.getName());
												rc.setNetworkId(nn.getId());
												// The first card needs no running sum, so its total
												// row simply copies its amount.
												if(rechargeCards.size()==0) {
													
													if(rc.getPin().length()!=nn.getNumberLength()) {
														application.displayError(getActivity(), "Invalid card pin length. " + nn.getNumberLength() + " digits required for " + nn.getName());
													} else if(!(nn.getAmounts().contains(rc.getAmount()))) {
														application.displayError(getActivity(), "Entered amount not suported for " + nn.getName());
													} else {
														rechargeCards.add(rc);
														RechargeCard total = new RechargeCard();
														total.setAmount(rc.getAmount());
														total.setCard("Total");
														rechargeCards.add(total);
														adaptor.notifyDataSetChanged();
														dialog.cancel();
													}
												} else {
													//calculate total
													Integer totalA = 0;
													// Adds up every card while skipping the old total
													// row. For example, with [100, Total 100], adding
													// 200 gives totalA = 100 + 200 = 300.
													for(int i=0; i< rechargeCards.size()-1; i++) {
														RechargeCard rcc = rechargeCards.get(i);
														totalA = totalA + rcc.getAmount();
													}
													
													totalA = totalA + rc.getAmount();
													
													if(rc.getPin().length()!=nn.getNumberLength()) {
														application.displayError(getActivity(), "Invalid card pin length. " + nn.getNumberLength() + " digits required for " + nn.getName());
													} else if(!(nn.getAmounts().contains(rc.getAmount()))) {
														application.displayError(getActivity(), "Entered amount not suported for " + nn.getName());
													} else {
														//remove old total list index
														rechargeCards.remove(rechargeCards.size()-1);
														rechargeCards.add(rc);
														RechargeCard total = new RechargeCard();
														total.setAmount(totalA);
														total.setCard("Total");
														rechargeCards.add(total);
														adaptor.notifyDataSetChanged();
														dialog.cancel();
													}
													
													
												}		
											}
										}
									} else {
										application.displayError(getActivity(), "Pin numbers do not match");
									}
								} else {
									application.displayError(getActivity(), "Please re-enter pin number");
								}
							} else {
								application.displayError(getActivity(), "Please enter pin number");
							}
						} else {
							application.displayError(getActivity(), "Please enter amount");
						}
					}
				});
				
				dialog.show();
				if (dialog.isShowing()){
					
				}
		
			}
		});
		
		summaryView = (ListView) main.findViewById(R.id.listcard);
		summaryView.addHeaderView(summaryHeaderView);
		setHasOptionsMenu(true);
		
		
		return main;
	}

	/**
	 * Compares case-insensitively against the pins already entered and returns false when the list
	 * is empty. Entries with a null pin are ignored.
	 */
	private boolean pinExist(String string) {
		boolean found = false;
		if(rechargeCards.size() > 0 ) {
			
			// the last entry is the total row, so it is skipped
			for(int i=0; i< rechargeCards.size()-1; i++) {
				RechargeCard card =rechargeCards.get(i);
				if(card.getPin()!=null) {
					if(card.getPin().equalsIgnoreCase(string)) {
						found = true;
						break;
					}
				}
			}
		}
		return found;
	}

	private void validateAmount() {
	}
	
	/**
	 * Sends the stored credentials as a Basic authorization header. A non-empty reply is appended
	 * to the list backing the spinner adapter and reveals the add button; an empty reply or a
	 * failure keeps the button hidden and shows an error.
	 */
	public void getmobileNetworks() {
		progressDialog.show();
		application.apiService.getAllMobileNetworks("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()), new Callback<List<MobileNetworkItemRS>>() {
			@Override
			public void success(List<MobileNetworkItemRS> result, Response response) {
				progressDialog.hide();
				if(result.size() > 0 ) {
					networks.addAll(result);
					networkAdapter.notifyDataSetChanged();
					// The reply arrives asynchronously, so the views are touched only while the
					// fragment's UI is still active.
					if(Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) {
						addButton.setVisibility(View.VISIBLE);
					}
				} else {
					if(Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) {
						addButton.setVisibility(View.GONE);
						application.displayError(getActivity(), "Cannot proceed. We currenlty do not support any mobile network");
					}
				}
				
			}

			@Override
			public void failure(RetrofitError error) {
				if(Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) {
					progressDialog.hide();
					addButton.setVisibility(View.GONE);
					application.displayError(getActivity(), "Could not load suppported mobile networks. please click the refresh button");
				}
			}
		});
	}
	@Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.review_add_menu, menu);
		// Hides the search, refresh and submit items from the shared menu, leaving only the items
		// this screen uses.
		if (menu != null) {
			
			MenuItem item = menu.findItem(R.id.action_search);
	        item.setVisible(false);
	        menu.findItem(R.id.action_menu_refresh).setVisible(false);
	        menu.findItem(R.id.action_submit).setVisible(false);
	    }
	   super.onCreateOptionsMenu(menu, inflater);
    }
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    boolean result;
		switch (item.getItemId()) {
	    // The action bar's up arrow behaves like the back button.
	    case android.R.id.home:
	        getActivity().onBackPressed();
	        result = true;
	        break;
	    default:
	        result = super.onOptionsItemSelected(item);
	    }
		
	    return result;
	}
	
	@Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "on resume");
        // The adapter is built in onCreate, but the list view only exists after onCreateView, so
        // it is attached here.
        summaryView.setAdapter(adaptor);
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		application = (RestClient) getActivity().getApplication();
		bundle = getArguments();
		// Example for an item payment: a "total" of 500 and a "duration" of 3 give mainTotal =
		// 1500.
		if(bundle.getString("from_load_wallet")==null){
			int total = bundle.getInt("total");
			int dura = bundle.getInt("duration");
			
			mainTotal = dura * total;
			
			
		} else {
			mainTotal = bundle.getInt("amount");
		}
		adaptor = new CardAdaptor(getActivity().getApplicationContext(), rechargeCards);
		
		//networks
		networks = new ArrayList<MobileNetworkItemRS>();
		networkAdapter = new ArrayAdapter<MobileNetworkItemRS>(getActivity(), android.R.layout.simple_spinner_item, networks);
		
        progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage(getString(R.string.progress_dialog_title));
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		
		networkAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		// The network request starts as soon as the fragment is created, so the spinner can be
		// filled while the view is being built.
		getmobileNetworks();
	}
	
	
	/**
	 * Callers must first check that at least one card is listed, because length is the size minus
	 * the total row.
	 */
	public void createPayment(final int dura, int pay, String plan) {
		StringBuilder pinBuilder = new StringBuilder();
		StringBuilder networkBuilder = new StringBuilder();
		StringBuilder amountBuilder = new StringBuilder();
		// Joins the pins, network ids and amounts of every card in list order, adding a comma
		// after every item except the last. For example, pins "111" and "222" give "111,222", and
		// a single card gives no comma.
		int length = rechargeCards.size()-1;
		for(int i=0; i< length; i++) {
			RechargeCard rc = rechargeCards.get(i);
			pinBuilder.append(rc.getPin()).append(i<length-1?",":"");
			networkBuilder.append(rc.getNetworkId().toString()).append(i<length-1?",":"");
			amountBuilder.append(rc.getAmount().toString()).append(i<length-1?",":"");
		}
		// A fresh random transaction id is generated for each submission, so pressing submit twice
		// sends two different ids.
		String trans = UUID.randomUUID().toString();
		progressDialog.show();
		// The "type" argument selects the endpoint. "Course Campaign" also sends the long
		// "campaign" argument, "quiz" parses the string "id" argument into an int, and "course"
		// sends the int "course" argument. The other request parameters are the same in every
		// branch.
		if(bundle.getString("type").equals("explanation")){
			application.apiService.saveRechargeCard("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()), trans,pinBuilder.toString(),dura , pay, plan, amountBuilder.toString(), networkBuilder.toString(), new Callback<MessageRS>() {
				@Override
				public void success(MessageRS result, Response response) {
					progressDialog.cancel();
					// If the fragment has left the screen by the time the reply arrives, the
					// result is dropped after the progress dialog is closed.
					if(!Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) return;
					if(result!=null){
						if(result.getSuccess()){
							Integer rate = bundle.getInt("total");
							Integer totalPayment = dura * rate;
							BankPaymentPendingInfoFragment fragment = new BankPaymentPendingInfoFragment();
							final Bundle b = new Bundle();
							// The next fragment receives a copy of every argument this one
							// received.
							b.putAll(bundle);
							fragment.setArguments(b);
							((FragmentContainerActivity)getActivity()).replaceFragment(fragment);
						} else {
							application.displayError(getActivity(), result.getMessage());
						}
					}				
				}

				@Override
				public void failure(RetrofitError error) {
					progressDialog.cancel();
					if(Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) {
						application.displayError(getActivity(), error);
					}
					
				}
			});
		} else if(bundle.getString("type").equals("Course Campaign")) {
			application.apiService.saveRechargeCardCourseCampaign("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()), trans,pinBuilder.toString(),dura , pay, plan, amountBuilder.toString(), networkBuilder.toString(),bundle.getLong("campaign"), new Callback<MessageRS>() {
				@Override
				public void success(MessageRS result, Response response) {
					progressDialog.cancel();
					if(!Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) return;
					if(result!=null){
						if(result.getSuccess()){
							Integer rate = bundle.getInt("total");
							Integer totalPayment = dura * rate;
							BankPaymentPendingInfoFragment fragment = new BankPaymentPendingInfoFragment();
							final Bundle b = new Bundle();
							b.putAll(bundle);
							fragment.setArguments(b);
							((FragmentContainerActivity)getActivity()).replaceFragment(fragment);
						} else {
							application.displayError(getActivity(), result.getMessage());
						}
					}				
				}

				@Override
				public void failure(RetrofitError error) {
					progressDialog.cancel();
					if(Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) {
						application.displayError(getActivity(), error);
					}
					
				}
			});
		
		} else if(bundle.getString("type").equals("quiz")){
			application.apiService.saveQuizRechargeCard("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()),trans,pinBuilder.toString() , dura, pay, plan, amountBuilder.toString(), networkBuilder.toString(),Integer.parseInt(bundle.getString("id")), new Callback<MessageRS>() {
				@Override
				public void success(MessageRS result, Response response) {
					progressDialog.cancel();
					if(!Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) return;
					if(result!=null){
						if(result.getSuccess()){
							BankPaymentPendingInfoFragment fragment = new BankPaymentPendingInfoFragment();
							final Bundle b = new Bundle();
							b.putAll(bundle);
							fragment.setArguments(b);
							((FragmentContainerActivity)getActivity()).replaceFragment(fragment);
						} else {
							application.displayError(getActivity(), result.getMessage());
						}
					}				
				}

				@Override
				public void failure(RetrofitError error) {
					progressDialog.cancel();
					if(Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) {
						application.displayError(getActivity(), error);
					}
					
				}
			});
		} else if(bundle.getString("type").equals("course")){
			application.apiService.saveCourseRechargeCard("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()),trans,pinBuilder.toString() , dura, pay, plan, amountBuilder.toString(), networkBuilder.toString(),bundle.getInt("course"), new Callback<MessageRS>() {
				@Override
				public void success(MessageRS result, Response response) {
					progressDialog.cancel();
					if(!Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) return;
					if(result!=null){
						if(result.getSuccess()){
							BankPaymentPendingInfoFragment fragment = new BankPaymentPendingInfoFragment();
							final Bundle b = new Bundle();
							b.putAll(bundle);
							fragment.setArguments(b);
							((FragmentContainerActivity)getActivity()).replaceFragment(fragment);
						} else {
							application.displayError(getActivity(), result.getMessage());
						}
					}				
				}

				@Override
				public void failure(RetrofitError error) {
					progressDialog.cancel();
					if(Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) {
						application.displayError(getActivity(), error);
					}
					
				}
			});
		} 
	}
	
	/**
	 * Works like createPayment but also sums the card amounts into a single figure sent alongside
	 * the per-card amounts. For example, cards of 100 and 200 send amount 300 and the amount
	 * string "100,200".
	 */
	public void addMoneyToWallet(int pay) {
		StringBuilder pinBuilder = new StringBuilder();
		StringBuilder networkBuilder = new StringBuilder();
		StringBuilder amountBuilder = new StringBuilder();
		int length = rechargeCards.size()-1;
		int amount = 0;
		for(int i=0; i< length; i++) {
			RechargeCard rc = rechargeCards.get(i);
			pinBuilder.append(rc.getPin()).append(i<length-1?",":"");
			networkBuilder.append(rc.getNetworkId().toString()).append(i<length-1?",":"");
			amount = amount + rc.getAmount();
			amountBuilder.append(rc.getAmount().toString()).append(i<length-1?",":"");
		}
		String trans = UUID.randomUUID().toString();
		progressDialog.show();
		application.apiService.addMoneyToWalletByRechargeCard("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()), pinBuilder.toString(), amount, pay, amountBuilder.toString(), networkBuilder.toString(), new Callback<MessageRS>() {
			@Override
			public void success(MessageRS result, Response response) {
				progressDialog.cancel();
				if(!Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) return;
				if(result!=null){
					if(result.getSuccess()){
						BankPaymentPendingInfoFragment fragment = new BankPaymentPendingInfoFragment();
						final Bundle b = new Bundle();
						b.putAll(bundle);
						fragment.setArguments(b);
						((FragmentContainerActivity)getActivity()).replaceFragment(fragment);
					} else {
						application.displayError(getActivity(), result.getMessage());
					}
				}				
			}

			@Override
			public void failure(RetrofitError error) {
				progressDialog.cancel();
				if(Utils.isFragmentUIActive(RecharchCardPaymentFragment.this)) {
					application.displayError(getActivity(), error);
				}
				
			}
		});
	}
	
	@SuppressLint("NewApi")
	class CardAdaptor extends ArrayAdapter<RechargeCard> {
		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;


		public CardAdaptor(Context context, ArrayList<RechargeCard> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		
		/**
		 * Always reports section 1 whatever the position.
		 */
		public int getSectionForPosition(int position) {
			return  1;
		}

		public Object[] getSections() {
			return (Object[]) sections;
		}
		
		/**
		 * Inflates a new row for every position. The total row is told apart by its card name
		 * "Total", compared without regard to case.
		 */
		public View getView(int position, View convertView, ViewGroup viewGroup) {
			RechargeCard object = getItem(position);
			View rowView = null;
			
			rowView =  inflater.inflate(R.layout.recharge_card_paymet_row, null);
			TextView planTitle = (TextView)rowView.findViewById(R.id.cardAmount);
			
			// Shows the amount with a leading "N", so a card of 100 reads "N100".
			planTitle.setText("N"+object.getAmount().toString());
			
			TextView dateTitle = (TextView)rowView.findViewById(R.id.cardNetwork);
			// Card rows show the network name followed by the pin in parentheses, while the total
			// row shows only its name.
			dateTitle.setText(object.getCard()+(object.getCard().equalsIgnoreCase("Total")?"":"("+object.getPin()+")"));
			
			TextView durationTitle = (TextView)rowView.findViewById(R.id.status);
			// Cards are marked "Unverified", and the total row gets an empty status.
			if(object.getCard().equalsIgnoreCase("Total")) {
				durationTitle.setText("");
			} else {
				durationTitle.setText("Unverified");
			}
			return rowView;
			
		}
		
	}
}
