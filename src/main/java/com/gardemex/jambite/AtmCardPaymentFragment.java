/*
 * Collects card details, checks them, charges the card through the Paystack SDK and then reports
 * the payment reference to the server. onCreate must run before onCreateView because it sets the
 * RestClient, the fragment arguments and the progress dialog that the view code and callbacks use,
 * and it initializes the SDK. The amount is typed in whole currency units and multiplied by 100
 * for the charge, while the server calls receive the whole-unit value. After a successful charge,
 * a from_load_wallet argument routes to the wallet top-up call and its absence to the campaign
 * payment call; both show BankPaymentPendingInfoFragment when the server accepts.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;

import co.paystack.android.Paystack;
import co.paystack.android.PaystackSdk;
import co.paystack.android.Transaction;
import co.paystack.android.model.Card;
import co.paystack.android.model.Charge;

import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class AtmCardPaymentFragment extends Fragment implements View.OnClickListener {

    EditText amount;
    EditText cardNumber;
    EditText expMonth;
    EditText expYear;
    EditText cvv;
    EditText email;
    Button actionButton;
    /**
     * Shared by the whole flow: shown once a charge starts and cancelled by whichever callback
     * ends it, the SDK error or either server call.
     */
    ProgressDialog progressDialog;
    RestClient application;
    /**
     * The fragment arguments, read in onCreate; keys used are amountToPay, from_load_wallet,
     * paymentType and campaign.
     */
    private Bundle bundle;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rootView = inflater.inflate(R.layout.atm_card_payment, container, false);
        amount = (EditText) rootView.findViewById(R.id.amount);
        // getInt gives 0 for a missing key, so the amount stays editable unless a positive
        // amountToPay was passed, which is shown and locked.
        if (bundle.getInt("amountToPay") > 0) {
            amount.setText(Integer.toString(bundle.getInt("amountToPay")));
            amount.setEnabled(false);
        }
        email = (EditText) rootView.findViewById(R.id.email);
        cardNumber = (EditText) rootView.findViewById(R.id.cardNumber);
        expMonth = (EditText) rootView.findViewById(R.id.expMonth);
        expYear = (EditText) rootView.findViewById(R.id.expYear);
        cvv = (EditText) rootView.findViewById(R.id.cvv);
        actionButton = (Button) rootView.findViewById(R.id.actionButton);
        // Prefilled from the logged-in user but left editable; the charge uses whatever the field
        // holds on submit.
        email.setText(application.getCurrentUser().getEmail());

        expMonth.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Once two month digits are typed, focus jumps to the year field.
                if (AtmCardPaymentFragment.this.expMonth.getText().toString().length() == 2) {
                    expYear.requestFocus();
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });

        cardNumber.addTextChangedListener(new TextWatcher() {
            // The group separator is a dash, not a space, and is stripped again before the number
            // reaches the SDK.
            private static final char space = '-';

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                // Drop a separator left at the end of a group
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    final char c = s.charAt(s.length() - 1);
                    if (space == c) {
                        s.delete(s.length() - 1, s.length());
                    }
                }
                // Insert char where needed.
                if (s.length() > 0 && (s.length() % 5) == 0) {
                    char c = s.charAt(s.length() - 1);
                    // Only if its a digit where there should be a separator we insert one
                    if (Character.isDigit(c) && TextUtils.split(s.toString(), String.valueOf('-')).length <= 3) {
                        s.insert(s.length() - 1, String.valueOf('-'));
                    }
                }
            }
        });

        actionButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Each check runs only when all earlier ones passed, so exactly one error, the
                // first found, is shown per tap.
                boolean errorExist = false;
                Charge charge = new Charge();
                if (isEmpty(amount)) {
                    errorExist = true;
                    application.displayError(AtmCardPaymentFragment.this.getActivity(), "Please enter amount");
                }
                if (!errorExist) {
                    // Zero or negative amounts are rejected before any card data is read.
                    int amo = Integer.parseInt(amount.getText().toString());
                    if (amo <= 0) {
                        errorExist = true;
                        application.displayError(AtmCardPaymentFragment.this.getActivity(), "Please enter amount greater than 0");
                    }
                }
                if (!errorExist) {
                    if (isEmpty(email)) {
                        errorExist = true;
                        application.displayError(AtmCardPaymentFragment.this.getActivity(), "Please enter email");
                    }
                }
                if (!errorExist) {
                    if (isEmpty(cardNumber)) {
                        errorExist = true;
                        application.displayError(AtmCardPaymentFragment.this.getActivity(), "Please enter card number");
                    }
                }
                if (!errorExist) {
                    if (isEmpty(expMonth)) {
                        errorExist = true;
                        application.displayError(AtmCardPaymentFragment.this.getActivity(), "Please enter expiry month");
                    }
                }
                if (!errorExist) {
                    if (isEmpty(expYear)) {
                        errorExist = true;
                        application.displayError(AtmCardPaymentFragment.this.getActivity(), "Please enter expiry year");
                    }
                }
                if (!errorExist) {
                    if (isEmpty(cvv)) {
                        errorExist = true;
                        application.displayError(AtmCardPaymentFragment.this.getActivity(), "Please enter CVC number");
                    }
                }
                if (!errorExist) {
                    // Dashes added by the formatter are removed so the SDK sees only digits.
                    String cardnumb = cardNumber.getText().toString().replaceAll("-", "");
                    charge.setCard(new Card.Builder(cardnumb, Integer.parseInt(expMonth.getText().toString()), Integer.parseInt(expYear.getText().toString()), cvv.getText().toString()).build());
                    // The SDK's own card checks run in order number, expiry, CVC, again stopping
                    // at the first failure.
                    if (!charge.getCard().validNumber()) {
                        errorExist = true;
                        application.displayError(AtmCardPaymentFragment.this.getActivity(), "Invalid card number");
                    }
                    if (!errorExist) {
                        if (!charge.getCard().validExpiryDate()) {
                            errorExist = true;
                            application.displayError(AtmCardPaymentFragment.this.getActivity(), "Invalid expiry date");
                        }
                    }
                    if (!errorExist) {
                        if (!charge.getCard().validCVC()) {
                            errorExist = true;
                            application.displayError(AtmCardPaymentFragment.this.getActivity(), "Invalid CVC number");
                        }
                    }
                }
                if (!errorExist) {
                    charge.setEmail(email.getText().toString());
                    // The charge is in the smallest currency unit, so an entered 500 is sent as
                    // 50000.
                    charge.setAmount(Integer.parseInt(amount.getText().toString()) * 100);
                    proceedWithTransaction(charge);
                }


            }
        });
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * A field holding only whitespace counts as empty.
     */
    private boolean isEmpty(EditText editText) {
        return (editText.getText().toString() == null || editText.getText().toString().trim().isEmpty());
    }

    public void proceedWithTransaction(Charge charge) {
        // The SDK reports the outcome through this callback; beforeValidate does nothing here.
        PaystackSdk.chargeCard(getActivity(), charge, new Paystack.TransactionCallback() {
            @Override
            public void onSuccess(Transaction transaction) {
                // Without a from_load_wallet argument the payment belongs to a campaign; with it,
                // the amount tops up the wallet, both using the whole-unit amount re-read from the
                // field.
                if (bundle.getString("from_load_wallet") == null) {
                    verifyCampaignTransaction(transaction.getReference(), Integer.parseInt(amount.getText().toString()), bundle.getInt("paymentType"));
                } else {
                    verifyTransaction(transaction.getReference(), Integer.parseInt(amount.getText().toString()), bundle.getInt("paymentType"));
                }
            }

            @Override
            public void beforeValidate(Transaction transaction) {

            }

            @Override
            public void onError(Throwable error, Transaction transaction) {
                error.printStackTrace();
                progressDialog.cancel();
                application.displayError(getActivity(), "Could not complete the transaction. please contact admin");
            }
        });
        // Shown after chargeCard returns; the spinner stays up until the SDK error or a server
        // callback cancels it.
        progressDialog.show();
    }


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {

        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);
            menu.findItem(R.id.action_menu_refresh).setVisible(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean output = false;
        switch (item.getItemId()) {
            case android.R.id.home:
                getActivity().onBackPressed();
                output = true;
                break;
            default:
                output = super.onOptionsItemSelected(item);
        }
        return output;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Everything set here is used later by onCreateView and the callbacks, which assume these
        // fields are not null.
        application = (RestClient) getActivity().getApplication();
        bundle = getArguments();
        progressDialog = new ProgressDialog(getActivity());
        progressDialog.setMessage("Please wait ...");
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.setIndeterminate(false);
        // The SDK is initialized here, before any chargeCard call can happen.
        PaystackSdk.initialize(getActivity().getApplicationContext());
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
    }

    /**
     * Reports a wallet top-up with the charge reference, whole-unit amount and payment type.
     */
    public void verifyTransaction(final String ref, final int amount, int payType) {
        application.apiService.addMoneyToWalletByAtm("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), ref, amount, payType, new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                progressDialog.cancel();
                // Errors are shown only when Utils.isFragmentUIActive accepts this fragment; the
                // dialog is cancelled either way.
                if (Utils.isFragmentUIActive(AtmCardPaymentFragment.this)) {
                    application.displayError(AtmCardPaymentFragment.this.getActivity(), error);
                }
            }

            @Override
            public void success(MessageRS result, Response response) {
                progressDialog.cancel();
                // A null result only closes the dialog; a non-null one logs the purchase before
                // checking success.
                if (result != null) {
                    application.logPurchaseEvent(getActivity().getApplicationContext(), "AtmCard", amount);
                    if (result.getSuccess()) {
                        BankPaymentPendingInfoFragment bankPaymentPendingInfoFragment = new BankPaymentPendingInfoFragment();
                        Bundle b = new Bundle();
                        b.putAll(bundle);
                        bankPaymentPendingInfoFragment.setArguments(b);

                        // A missing or unreadable cached balance counts as 0; e.g. saved "1500.0"
                        // plus 500 becomes "2000.0".
                        double balance;
                        try {
                            balance = Double.parseDouble(application
                                    .loadSavedPreferences(getActivity(),
                                            "wallet_balance"));
                        } catch (Exception e) {
                            balance = 0;
                        }
                        balance += amount;
                        application.savePreferences(getActivity(),
                                "wallet_balance",
                                Double.toString(balance));
                        ((FragmentContainerActivity) getActivity()).replaceFragment(bankPaymentPendingInfoFragment);

                    } else {
                        application.displayError(AtmCardPaymentFragment.this.getActivity(), result.getMessage());

                    }
                }
            }
        });
    }

    public void verifyCampaignTransaction(String ref, int amount, int payType) {
        // Same as verifyTransaction, but also sends the campaign id from the arguments and leaves
        // the cached wallet balance unchanged.
        application.apiService.courseCampaignPaymentByBankAtm("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), ref, amount, payType, bundle.getLong("campaign"), new Callback<MessageRS>() {
            @Override
            public void failure(RetrofitError error) {
                progressDialog.cancel();
                if (Utils.isFragmentUIActive(AtmCardPaymentFragment.this)) {
                    application.displayError(AtmCardPaymentFragment.this.getActivity(), error);
                }
            }

            @Override
            public void success(MessageRS result, Response response) {
                progressDialog.cancel();
                if (result != null) {
                    application.logPurchaseEvent(getActivity(), "AtmCard", amount);
                    if (result.getSuccess()) {
                        BankPaymentPendingInfoFragment bankPaymentPendingInfoFragment = new BankPaymentPendingInfoFragment();
                        Bundle b = new Bundle();
                        b.putAll(bundle);
                        bankPaymentPendingInfoFragment.setArguments(b);
                        ((FragmentContainerActivity) getActivity()).replaceFragment(bankPaymentPendingInfoFragment);

                    } else {
                        application.displayError(AtmCardPaymentFragment.this.getActivity(), result.getMessage());
                    }
                }
            }
        });
    }
}
