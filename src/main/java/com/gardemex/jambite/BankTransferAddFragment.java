/*
 * Form that records a bank transfer or a bank deposit, either as payment for an item or to load
 * the user's wallet. onCreate creates the bank list, its spinner adapter and a progress dialog,
 * then starts fetching banks at once; onCreateView attaches that same adapter to the spinner, so
 * banks that arrive later appear when the list is refreshed. Pressing pay checks the bank, the
 * reference text and the amount, then calls createPayment or loadWallet depending on the
 * "from_load_wallet" argument. Both requests show the shared progress dialog. On server success
 * they replace this screen with BankPaymentPendingInfoFragment and pass it a copy of the
 * arguments; otherwise they show an error.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.Spinner;
import android.widget.TextView;

import com.gardemex.jambite.messaging.BankItemRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class BankTransferAddFragment extends Fragment implements View.OnClickListener{
    RestClient application;
	private Bundle bundle;
	EditText amounttext;
	ProgressDialog mProgressDialog;
	private Spinner banks;
	/**
	 * Backing list of banksAdapter: adding to it and then calling notifyDataSetChanged refreshes
	 * the spinner.
	 */
	List<BankItemRS>  bankItems;
	ArrayAdapter<BankItemRS> banksAdapter;
	private TextView slipNumber;
	TextView orderD;
	private Button payNow;
	private RadioButton bankTransfer;
	private RadioButton bankdeposit;
	private TextView depositlabel;
	private TextView tellerLabel;
	/**
	 * One dialog shared by the bank fetch and both payment requests; it is created in onCreate and
	 * dismissed in onDestroy.
	 */
	ProgressDialog progressDialog;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    View rootView = inflater.inflate(R.layout.payment_bank_add, container, false);
	    slipNumber = (TextView) rootView.findViewById(R.id.sliptext);
	    banks  = (Spinner) rootView.findViewById(R.id.bankList);
		orderD = (TextView) rootView.findViewById(R.id.orderDetails);
		payNow = (Button) rootView.findViewById(R.id.loadWalletButton);
		bankTransfer = (RadioButton)rootView.findViewById(R.id.banktransfer);
		bankdeposit= (RadioButton)rootView.findViewById(R.id.bankdeposit);
		depositlabel = (TextView)rootView.findViewById(R.id.depositlabel);
		tellerLabel  = (TextView)rootView.findViewById(R.id.tellerLabel);
		
	    // banksAdapter already exists because onCreate runs before onCreateView, and it may
	    // already hold banks if the fetch has finished.
	    banks.setAdapter(banksAdapter);
		
		// The two radio buttons are kept exclusive by hand: each click checks its own button,
		// unchecks the other, and swaps the labels and hint. Transfer asks for the name of the
		// account used, and deposit asks for the teller or slip number.
		bankTransfer.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bankTransfer.setChecked(true);
				bankTransfer.setSelected(true);
				bankdeposit.setChecked(false);
				bankdeposit.setSelected(false);
				tellerLabel.setText(R.string.acct_name_used_text);
				slipNumber.setHint(R.string.acctNameUsedText);
				depositlabel.setText(R.string.how_much_transfer_label);
			}
		});
		
		bankdeposit.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				bankdeposit.setChecked(true);
				bankdeposit.setSelected(true);
				bankTransfer.setChecked(false);
				bankTransfer.setSelected(false);
				tellerLabel.setText(R.string.payment_slip_number_text);
				slipNumber.setHint(R.string.slipText);
				depositlabel.setText(R.string.how_much_deposit_label);
			}
		});
		
		amounttext = (EditText) rootView.findViewById(R.id.amounttext);
		// Reads the arguments stored in onCreate; the HTML order details are hidden when
		// "orderText" is absent.
		String details = bundle.getString("orderText");
		if (details == null)
			orderD.setVisibility(View.GONE);
		else
			orderD.setText(Html.fromHtml(details));
		setHasOptionsMenu(true);
        payNow.setOnClickListener(this);
	    return rootView;
	}
	
	/**
	 * Sends the stored credentials as a Basic auth header. Each callback checks
	 * Utils.isFragmentUIActive before touching the dialog or the list, so a reply that arrives
	 * after the screen is gone is ignored. On failure the dialog is only hidden and no message is
	 * shown, so the spinner stays empty. Results are appended, so a second call would list every
	 * bank twice.
	 */
	public void getBanks(){
		progressDialog.show();
		application.apiService.getAllBanks("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()), new Callback<List<BankItemRS>>() {
			@Override
			public void failure(RetrofitError error) {
				if (Utils.isFragmentUIActive(BankTransferAddFragment.this))
					progressDialog.hide();
			}

			@Override
			public void success(List<BankItemRS> banks, Response response) {
				if (Utils.isFragmentUIActive(BankTransferAddFragment.this)) {
					progressDialog.hide();
					bankItems.addAll(banks);
					banksAdapter.notifyDataSetChanged();
				}
			}
		});
	}
			
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
	    // Hide menu items
	    if (menu != null) {
	        menu.findItem(R.id.action_search).setVisible(false);
	        menu.findItem(R.id.action_menu_refresh).setVisible(false);
	    }
	}
	   
	   @Override
	    public boolean onOptionsItemSelected(MenuItem item) {
	       // Home goes through the activity's back handling and counts as handled; other items go
	       // to the superclass.
	       boolean bRes = false;
	        switch (item.getItemId()) {
	       case android.R.id.home:
			    getActivity().onBackPressed();
			    bRes = true;
	    	    break;
	       default:
	    	   bRes = super.onOptionsItemSelected(item);			
	        }
			return bRes;
	   }	  
		  
	   
		@Override
	    public void onCreate(Bundle savedInstanceState) {
	        super.onCreate(savedInstanceState);
            application=(RestClient)getActivity().getApplication();
	        bundle = getArguments();	        
	        bankItems  = new ArrayList<BankItemRS>();
	        
	        banksAdapter = new ArrayAdapter<BankItemRS>(getActivity(), android.R.layout.simple_spinner_item, bankItems);	        
	        banksAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
	        // The dialog cannot be cancelled by the user, so it stays up until a callback hides or
	        // cancels it.
	        progressDialog = new ProgressDialog(getActivity());
	        progressDialog.setMessage("Please wait ...");
	        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
	        progressDialog.setCancelable(false);
	        progressDialog.setIndeterminate(false);
	        // The fetch starts before any view exists; the success path only touches the list and
	        // adapter when the fragment UI is active.
	        getBanks();
	   }

	   @Override
	    public void onDestroy() {
	        // Dismissed here so the dialog does not stay attached to the activity window after the
	        // fragment is destroyed.
	        progressDialog.dismiss();
	        super.onDestroy();
	   }
	   
	   @Override
		public void onClick(View v) {
			switch (v.getId()) {
			case R.id.loadWalletButton:
				
				// The selected item is null when no banks have loaded, for example after a failed
				// fetch, so the user cannot submit without a bank.
				BankItemRS bank  = (BankItemRS)banks.getSelectedItem();
				if (bank == null){
					application.displayError(getActivity(),"Please select a bank");
					return;
				}	
				String error = null;
				List <String> tErrors = new LinkedList <String>();
				// Checks run in order and stop at the first error. An empty or blank reference
				// gives a message that depends on the checked radio button. Only then is the
				// amount parsed: "abc" gives "Please enter valid amount", "0" gives the
				// greater-than-0 error, and "1500" gives amount 1500. Trimming is used only for
				// the check; the reference is sent untrimmed.
				String tellerNumber = slipNumber.getText().toString()==null?"":slipNumber.getText().toString();
		        //validate the data
				if (tellerNumber.trim().isEmpty()){
					//Then it is empty display error
					if (bankdeposit.isChecked())
						error="Please enter teller number";
					else
						error="Please enter name of account used for transfer";
				}
			   
			    int amount=0;
			    if (error==null){
					try {
						amount= Integer.parseInt(amounttext.getText().toString());		
						if (amount<=0)
							error="Please enter an amount greater than 0";
					} catch (Exception e) {
		    	        error="Please enter valid amount";
					}
				} 
			  
			   	if (error!=null)
	            {
	                application.displayError(getActivity(), error);
	            }
	            else{
		            // getInt returns 0 when "paymentType" is missing. The mere presence of
		            // "from_load_wallet" picks a wallet load over an item payment.
		            int paymentType=bundle.getInt("paymentType");
		            
		            if(bundle.getString("from_load_wallet")==null) {		      
		            	createPayment(tellerNumber, amount,paymentType,bank.getId());
		            } else {
		            	loadWallet(tellerNumber, amount,paymentType,bank.getId());
		            }	
	            }
				break;	
			default:
				break;
			}
		}

		public void createPayment(String tellerNumber,int amount,int paymentType,Integer bankId){
			// The type argument picks the request: "Course Campaign" sends the campaign id,
			// "course" the course id and "quiz" the quiz id from the arguments. Any other type, or
			// none, sends nothing.
			String type = bundle.getString("type");
			if("Course Campaign".equals(type) || "course".equals(type) || "quiz".equals(type))   {
				progressDialog.show();
				// One callback serves all three request types. The dialog is cancelled on every
				// reply, while errors and navigation happen only when the fragment UI is still
				// active. A reply with success false shows the server's message and leaves the
				// form in place.
				Callback<MessageRS> callback = new Callback<MessageRS>() {
						
						@Override
						public void failure(RetrofitError error) {
							progressDialog.cancel();
							if (Utils.isFragmentUIActive(BankTransferAddFragment.this))
								application.displayError(getActivity(), error);
						}

						@Override
						public void success(MessageRS arg0,
								Response arg1) {
							progressDialog.cancel();
							if (arg0!=null && Utils.isFragmentUIActive(BankTransferAddFragment.this))
							{
								if (arg0.getSuccess()) {
									Fragment fragment = new BankPaymentPendingInfoFragment();
									Bundle newBundle = new Bundle();
                                    newBundle.putAll(bundle);
									fragment.setArguments(newBundle);
									((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
									
								} else {
									application.displayError(getActivity(),arg0.getMessage());
								}
							}
						}
					};
				// The item id comes from a different key for each type: an int "course", a string
				// "id" parsed to int for quizzes (this throws NumberFormatException if it is
				// missing or not numeric), and a long "campaign". Only course and quiz requests
				// send "planId".
				if("course".equals(type))
					application.apiService.saveCourseBankTransfer("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()),
							tellerNumber, amount, paymentType, bundle.getString("planId"), bankId, bundle.getInt("course"), callback);
				else if("quiz".equals(type))
					application.apiService.saveQuizBankTransfer("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()),
							tellerNumber, amount, paymentType, bundle.getString("planId"), bankId, Integer.parseInt(bundle.getString("id")), callback);
				else
					application.apiService.courseCampaignPaymentByBank("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()),
							tellerNumber, amount, paymentType,bankId,bundle.getLong("campaign"),callback);
			} 
		}
		
		/**
		 * Same flow as createPayment, but it calls the wallet endpoint with no item or plan id.
		 */
		public void loadWallet(String tellerNumber,int amount,int paymentType,Integer bankId){
			progressDialog.show();
			application.apiService.addMoneyToWalletByBank("Basic "+ Utils.loadCredentials(getActivity().getApplicationContext()),
					tellerNumber, amount, paymentType,bankId, new Callback<MessageRS>() {
					
				@Override
				public void failure(RetrofitError error) {
					progressDialog.cancel();
					if (Utils.isFragmentUIActive(BankTransferAddFragment.this))
						application.displayError(getActivity(), error);
				}

				@Override
				public void success(MessageRS arg0,	Response arg1) {
					progressDialog.cancel();
					if (arg0!=null && Utils.isFragmentUIActive(BankTransferAddFragment.this))
					{
						if (arg0.getSuccess()) {
							// The pending screen gets a copy of these arguments, so it sees
							// "back_to_fragment" if the caller set it.
							Fragment fragment = new BankPaymentPendingInfoFragment();
							Bundle newBundle = new Bundle();
                            newBundle.putAll(bundle);
							fragment.setArguments(newBundle);
							((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
						} else {
							application.displayError(getActivity(),arg0.getMessage());
						}
					}
				}
			});				
		}
}
