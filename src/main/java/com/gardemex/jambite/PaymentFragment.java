/*
 * Lists the active payment plans fetched from the server and lets the user buy one with their
 * wallet balance. onCreate reads the cached wallet balance from saved preferences. onResume logs
 * an analytics event and calls getPlans when the list is empty, which refills the plans list
 * shared with PlansAdaptor. Tapping a row compares the cached balance with the plan's rate and
 * opens either a confirmation dialog or an offer to top up the wallet through LoadWalletFragment.
 * Confirming calls the subscribe endpoint; on status 1 the new balance is stored, subStatus is set
 * to Active in the arguments bundle, and the activity goes back. The refresh menu item shows a
 * spinner until isUpdateComplete is true.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.PaymentPlanRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Acts as the item-click listener for its own plan list, so a tap on a row goes straight to the
 * balance check in onItemClick.
 */
public class PaymentFragment extends Fragment implements AdapterView.OnItemClickListener {

    public static final int BANK_TRANFER_PAYMENT_TYPE = 1;
    public static final int RECHARD_CARD_PAYMENT_TYPE = 3;
    private PlansAdaptor plansAdaptor;
    Dialog dialog;
    Dialog paga_dialog;
    Dialog succes_dialog;
    ListView subscribeOptionsListView;
    Button sbutton;
    TextView description;
    RelativeLayout layout;
    ProgressDialog progressDialog;

    ProgressDialog mProgressDialog;
    RelativeLayout paymentLayout;
    LinearLayout loadingPlans;
    LinearLayout successLayout;
    int paymentType = 1;

    RestClient rs;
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
    RadioGroup group;
    int selectedView = -1;
    /**
     * Backing list handed to plansAdaptor; ArrayAdapter works on this same instance, so getPlans
     * clears and refills it in place and then calls notifyDataSetChanged.
     */
    ArrayList<PaymentPlanRS> plans = new ArrayList<PaymentPlanRS>();
    TextView noPlansError;
    List<String> errors = new LinkedList<String>();
    private Menu optionsMenu;
    /**
     * False until a plan request finishes, whether it succeeds or fails; onCreateOptionsMenu reads
     * it because the menu may be created after the request has already completed.
     */
    Boolean isUpdateComplete = false;
    /**
     * Fragment arguments; copied into LoadWalletFragment's arguments and given subStatus after a
     * successful subscription.
     */
    private Bundle bundle;
    private int payType = BANK_TRANFER_PAYMENT_TYPE;
    /**
     * Cached wallet balance, or null when it could not be read; null skips the client-side balance
     * check and leaves the decision to the server's response.
     */
    private Double balance;
    /**
     * True while a plan request is pending, so a view recreated mid-request shows the loading
     * indicator again in onCreateView.
     */
    boolean isLoading = false;


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Application object serves as the REST client, providing apiService, preference
        // access and error display.
        rs = (RestClient) getActivity().getApplication();
        bundle = getArguments();

        // Built once per fragment instance, so the loaded plans outlive view recreation;
        // onCreateView only reattaches it.
        plansAdaptor = new PlansAdaptor(getActivity().getApplicationContext(), plans);

        // Any failure (no stored value, non-numeric text) leaves balance null instead of crashing;
        // a stored "1500" gives 1500.0.
        try{
            balance  = Double.parseDouble(rs.loadSavedPreferences(getActivity(), "wallet_balance"));
        }catch (Exception e){
            balance = null;
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        Bundle bundle = new Bundle();
        FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());
        // The event name comes from a localized string with spaces replaced and lowercased, so a
        // label such as "Visited Payment Page" becomes visited_payment_page.
        String key = getString(R.string.visited_payment_page).replaceAll(" ", "_").toLowerCase();
        bundle.putInt("value", 1);
        mFirebaseAnalytics.logEvent(key, bundle);

        // Fetches only when nothing is loaded, so returning to this screen keeps the existing
        // plans; the refresh menu item forces a reload.
        if (plans.size() == 0) {
            setRefreshActionButtonState(true);
            noPlansError.setVisibility(View.GONE);

            if (Utils.isFragmentUIActive(PaymentFragment.this)) {
                getPlans();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Required for this fragment to receive onCreateOptionsMenu and onOptionsItemSelected.
        setHasOptionsMenu(true);
        ((FragmentContainerActivity) getActivity()).setHomeActive(false);

        View rootView = inflater.inflate(R.layout.payment_option, container,
                false);

        getActivity().setTitle(getString(R.string.payment));
        bundle = getArguments();

        paymentLayout = (RelativeLayout) rootView.findViewById(R.id.payLayout);
        layout = (RelativeLayout) rootView.findViewById(R.id.RelativeLayout1);

        loadingPlans = (LinearLayout) rootView.findViewById(R.id.loadingPlans);
        // Restores the loading indicator when the view is recreated while getPlans is still
        // waiting for the server.
        if (isLoading) {
            loadingPlans.setVisibility(View.VISIBLE);
        } else {
            loadingPlans.setVisibility(View.GONE);
        }
        subscribeOptionsListView = (ListView) rootView
                .findViewById(R.id.listSubscribe);
        subscribeOptionsListView.setOnItemClickListener(this);
        subscribeOptionsListView.setAdapter(plansAdaptor);



        if (plans.size() == 0) {
            TextView noplan = new TextView(getActivity()
                    .getApplicationContext());
            noplan.setText(
                    getString(R.string.cannot_proceed_select_pay_plan_message));
            noplan.setTextColor(Color.BLACK);
            noplan.setPadding(10, 20, 10, 20);
            noplan.setTextSize(20);
        }
        // Must be bound here because onResume runs after onCreateView and both it and the getPlans
        // callbacks write to this view.
        noPlansError = (TextView) rootView.findViewById(R.id.NoPlansError);
        noPlansError.setVisibility(View.GONE);
        return rootView;
    }

    /**
     * Shows or hides the progress indicator on the refresh menu item
     * (R.id.action_menu_refresh), using R.layout.actionbar_indeterminate_progress.
     *
     * @param refreshing whether the progress indicator is shown
     */
    public void setRefreshActionButtonState(final boolean refreshing) {
        // Before onCreateOptionsMenu has run there is no menu, so the call does nothing;
        // onCreateOptionsMenu then reapplies the state from isUpdateComplete.
        if (optionsMenu != null) {
            MenuItem refreshItem = optionsMenu
                    .findItem(R.id.action_menu_refresh);
            if (refreshItem != null) {
                if (refreshing) {
                    refreshItem
                            .setActionView(R.layout.actionbar_indeterminate_progress);
                } else {
                    refreshItem.setActionView(null);
                }
            }
        }
    }

    /**
     * Shows the loading indicator and requests active plans with the stored credentials as Basic
     * auth. Both callbacks clear isLoading, set isUpdateComplete and stop the refresh spinner.
     * Success replaces the list contents; failure leaves the list empty and shows the error text
     * in noPlansError.
     */
    public void getPlans() {
        // Emptying first means the list shows nothing while loading, and a failed request leaves
        // no stale plans behind.
        plans.clear();
        plansAdaptor.notifyDataSetChanged();
        // Clears the selection because its position would no longer match the refilled list.
        selectedView = -1;
        isLoading = true;
        loadingPlans.setVisibility(View.VISIBLE);
        rs.apiService.getActivePlans("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), new Callback<ArrayList<PaymentPlanRS>>() {
            @Override
            public void success(ArrayList<PaymentPlanRS> newPlans, Response response) {
                isLoading = false;
                loadingPlans.setVisibility(View.GONE);
                noPlansError.setVisibility(View.GONE);
                isUpdateComplete = true;
                setRefreshActionButtonState(false);
                // Cleared again so that two overlapping requests (refresh tapped twice) do not
                // append both responses; addAll keeps the list instance the adapter holds.
                plans.clear();
                plans.addAll(newPlans);
                plansAdaptor.notifyDataSetChanged();
            }

            @Override
            public void failure(RetrofitError error) {
                isLoading = false;
                loadingPlans.setVisibility(View.GONE);
                isUpdateComplete = true;
                setRefreshActionButtonState(false);
                noPlansError.setVisibility(View.VISIBLE);
                // The message text comes from the client's returnError for this RetrofitError.
                noPlansError.setText(rs.returnError(rs, error));
            }
        });
    }

    /**
     * Gates the purchase on the cached balance. An unknown balance, or one at least the plan's
     * rate truncated by intValue, goes to confirmation. Otherwise it offers a wallet top-up:
     * balance 300.0 against rate 500 shows the insufficient-balance dialog, while 500.0 against
     * 500 proceeds.
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View v, final int position,
                            long rowid) {

        // ArrayAdapter.getItemId returns the position, so rowid equals position here.
        final PaymentPlanRS fti = (PaymentPlanRS)subscribeOptionsListView.getAdapter().getItem((int) rowid);


        if(balance == null){
            showSubscribeConfirmationDialog(fti);
        }else{
            if(balance >= fti.getRate().intValue()){
                showSubscribeConfirmationDialog(fti);
            }else{
                //Show dialog and prompt user to recharge their wallet.
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                builder.setTitle(getString(R.string.payment_insuficient_balance));
                builder.setMessage(getString(R.string.payment_message_issuficient_balance));
                builder.setPositiveButton(getString(R.string.payment_refil_wallet),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.cancel();
                                LoadWalletFragment frag = new LoadWalletFragment();
                                Bundle b = new Bundle();
                                // Copies every entry of this fragment's arguments into the wallet
                                // fragment's arguments.
                                b.putAll(bundle);
                                frag.setArguments(b);
                                ((FragmentContainerActivity) getActivity()).replaceFragment(frag);

                            }
                        });
                builder.setNegativeButton("CANCEL",
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                // User cancelled the dialog
                                dialog.cancel();
                            }
                        });

                AlertDialog dialog = builder.show();
            }
        }
    }

    /**
     * Asks the user to confirm the price. The rate is prefixed with a currency symbol written as
     * an HTML numeric entity, which Html.fromHtml renders. Only OK starts
     * subscribeForExplanations.
     */
    public void showSubscribeConfirmationDialog(final PaymentPlanRS fti){
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.subscription_confirm));
        builder.setMessage(Html.fromHtml("&#8358;" + fti.getRate()+" "+getString(R.string.payment_proceed_message)));
        builder.setPositiveButton("OK",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        subscribeForExplanations(fti);
                    }
                });


        builder.setNegativeButton("CANCEL",
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // User cancelled the dialog
                        dialog.cancel();
                    }
                });

        AlertDialog dialog = builder.show();
    }

    /**
     * Sends the plan's rate and id to the subscription endpoint behind a spinner. It then branches
     * on the returned status: 1 means success, 0 offers a wallet top-up, and any other value shows
     * the error from the result.
     */
    public void subscribeForExplanations(final PaymentPlanRS fti){

        // The spinner is created once and reused across attempts; setCancelable(false) keeps it
        // from being dismissed while the request runs.
        if(progressDialog == null){
            progressDialog = new ProgressDialog(getActivity());
            progressDialog.setMessage(getString(R.string.please_wait));
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setCancelable(false);
            progressDialog.setIndeterminate(false);
        }
        progressDialog.show();
        rs.apiService.subscribeForExplanation("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()), fti.getRate(), fti.getId(), new Callback<MessageRS>() {
            @Override
            public void success(MessageRS result, Response response) {
                // Dismissed before the UI check, so the spinner is closed even when the fragment
                // is no longer active.
                progressDialog.cancel();
                // Dialogs need an attached activity, so a null result or an inactive fragment ends
                // here without feedback.
                if(result != null && Utils.isFragmentUIActive(PaymentFragment.this)) {
                    if(result.getStatus() == 1){

                        //Show success dialog
                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        builder.setTitle(getString(R.string.payment_success));
                        // Not cancelable, so the OK handler, which records the result and leaves
                        // the screen, is the only way to close it.
                        builder.setCancelable(false);
                        builder.setMessage(Html.fromHtml("&#8358;" + fti.getRate() + " "+ getString(R.string.payment_message_explanation)));
                        builder.setPositiveButton("OK",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        // Records the active subscription in this fragment's
                                        // arguments before navigating back.
                                        bundle.putString("subStatus", "Active");
                                        // The stored balance is only updated when it was known before
                                        if (balance != null) {
                                            // Whole units only: balance 1500.75 with rate 500
                                            // stores "1000".
                                            String remaining = Integer.toString(balance.intValue() - fti.getRate().intValue());
                                            rs.savePreferences(getActivity(), "wallet_balance", remaining);
                                        }
                                        ((FragmentContainerActivity)getActivity()).goBack();
                                    }
                                });

                        AlertDialog dialog = builder.show();

                    }else if (result.getStatus() == 0) {
                        //Show dialog saying wallet not enought

                        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

                        // Shown when the server reports status 0 even though the cached balance
                        // passed onItemClick's check; it offers the same top-up path.
                        builder.setTitle(getString(R.string.payment_failure));
                        builder.setMessage(getString(R.string.payment_no_enough_balance));
                        builder.setPositiveButton(getString(R.string.payment_refil_wallet),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        dialog.cancel();
                                        LoadWalletFragment frag = new LoadWalletFragment();
                                        Bundle b = new Bundle();
                                        b.putAll(bundle);
                                        frag.setArguments(b);
                                        ((FragmentContainerActivity) getActivity()).replaceFragment(frag);

                                    }
                                });
                        builder.setNegativeButton("CANCEL",
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int id) {
                                        // User cancelled the dialog
                                        dialog.cancel();
                                    }
                                });

                        AlertDialog dialog = builder.show();
                    } else {
                        // Any other status shows the error carried in the result.
                        rs.displayError(getActivity(), result.getError());
                    }
                }
            }
            @Override
            public void failure(RetrofitError error) {
                progressDialog.cancel();
                if(Utils.isFragmentUIActive(PaymentFragment.this)) {
                    rs.displayError(getActivity(), error);
                }
            }
        });

    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so that setRefreshActionButtonState can find the refresh item later; this fragment
        // hides search and inflates no items of its own.
        optionsMenu = menu;
        if (menu != null) {
            menu.findItem(R.id.action_search).setVisible(false);

        }
        // Re-syncs the spinner with the request state, since the menu may be built before or after
        // getPlans finishes.
        if (!isUpdateComplete) {
            setRefreshActionButtonState(true);
        } else {
            setRefreshActionButtonState(false);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        switch (id) {
            // Home restores the activity's home state, sets the title and hands off to back
            // navigation.
            case android.R.id.home:
                ((FragmentContainerActivity) getActivity()).setHomeActive(true);
                getActivity().setTitle("Settings");
                getActivity().onBackPressed();
                return true;
            // Submit is consumed without any action on this screen.
            case R.id.action_submit:
                return true;
            case R.id.action_menu_refresh:
                // Marks the update as pending so that a menu rebuilt during the request shows the
                // spinner, then refetches.
                isUpdateComplete = false;
                setRefreshActionButtonState(true);
                getPlans();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }


    /**
     * Binds each plan row through a ViewHolder. The plan name Promo, Week or Month
     * (case-insensitive) picks the rate background, the colour strip and the description line;
     * other names get no styling here.
     */
    @SuppressLint("NewApi")
    class PlansAdaptor extends ArrayAdapter<PaymentPlanRS> {
        /**
         * Holds only the most recently bound row's holder; each getView call reassigns it.
         */
        ViewHolder viewHolder;
        LayoutInflater inflater;
        HashMap<String, Integer> alphaIndexer;
        String[] sections;

        public PlansAdaptor(Context context, ArrayList<PaymentPlanRS> plans) {
            super(context, android.R.layout.simple_list_item_1, plans);
            this.inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        public int getPositionForSection(int section) {

            return 1;
        }

        public int getSectionForPosition(int position) {
            return 1;
        }

        @Override
        public View getView(int position, View rowView, ViewGroup parent) {

            PaymentPlanRS plan = getItem(position);

            // Fresh rows are inflated and their child views cached in the tag; recycled rows reuse
            // that holder.
            if (rowView == null) {
                rowView = inflater.inflate(R.layout.payment_subcription_option_row,
                        parent, false);
                viewHolder = new ViewHolder();
                viewHolder.title = (TextView) rowView
                        .findViewById(R.id.subsctiptionName);
                viewHolder.descript = (TextView) rowView
                        .findViewById(R.id.description);

                viewHolder.ratebtn = (TextView) rowView.findViewById(R.id.rate);
                viewHolder.colorbtn = (TextView) rowView
                        .findViewById(R.id.colortextView);

                rowView.setTag(viewHolder);

            } else {
                viewHolder = (ViewHolder) rowView.getTag();

            }
            viewHolder.title.setText(FragmentContainerActivity
                    .returnFormattedString(plan.getDescription()));
            viewHolder.ratebtn.setText(Html
                    .fromHtml("&#8358;" + plan.getRate().toString()));
            // Promo shows its end date after the access-until label, while Week and Month blank
            // the description with a single space.
            if (plan.getName().equalsIgnoreCase("Promo")) {
                viewHolder.descript.setText(getString(R.string.access_until) + plan.getEndDate());
                viewHolder.ratebtn.setBackgroundResource(R.drawable.rate_background_yellow);
                viewHolder.ratebtn.setPadding(10, 10, 10, 10);
                viewHolder.colorbtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.yellow));
            } else if (plan.getName().equalsIgnoreCase("Week")) {
                viewHolder.descript.setText(" ");
                viewHolder.ratebtn.setBackgroundResource(R.drawable.rate_background_pink);
                viewHolder.ratebtn.setPadding(10, 10, 10, 10);
                viewHolder.colorbtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.pink));
            } else if (plan.getName().equalsIgnoreCase("Month")) {
                viewHolder.descript.setText(" ");
                viewHolder.ratebtn.setBackgroundResource(R.drawable.rate_background_purple);
                viewHolder.ratebtn.setPadding(10, 10, 10, 10);
                viewHolder.colorbtn.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.purple));
            }
            return rowView;
        }

    }

    /**
     * Child views of one plan row, stored as the row's tag so findViewById runs once per inflated
     * row.
     */
    static class ViewHolder {
        TextView title;
        TextView descript;
        TextView ratebtn;
        TextView colorbtn;
    }
}
