/*
 * Confirmation screen shown once a bank payment or wallet load has been recorded, and its own
 * handler for going back. Both the toolbar home button and the system back key end in
 * doBackPressed. The system key reaches it through the BackClickedCallbacks hook, registered with
 * the FragmentContainerActivity in onResume and cleared in onDestroyView and before navigating.
 * Going back returns to the fragment named by the "back_to_fragment" argument, or else replaces
 * the screen with a fresh start screen.
 */
package com.gardemex.jambite;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.gardemex.jambite.messaging.RestClient;

public class BankPaymentPendingInfoFragment extends Fragment implements IndexActivity.BackClickedCallbacks{
    RestClient rs;
    private Bundle b;
    TextView msg1;
    TextView msg2;
    TextView msg3;

    
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        rs=(RestClient)getActivity().getApplication();   
        b = getArguments();
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        View rootView = inflater.inflate(R.layout.payment_bank_pending_info, container, false);
        // Reads the arguments again; they are the same ones already stored in onCreate.
        b = getArguments();
        msg1  = (TextView) rootView.findViewById(R.id.msg1);
        msg2  = (TextView) rootView.findViewById(R.id.msg2);
        msg3  = (TextView) rootView.findViewById(R.id.msg3);
        if ("jambite".equals("examday2")){
            msg3.setText(getString(R.string.payment_message_contactus_examday));
        }
        
        return rootView;
    }
    
	/**
	 * Inflates no menu of its own; it only hides search and refresh on the menu it is given, and
	 * it does not call the superclass.
	 */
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
	        switch (item.getItemId()) {
	       case R.id.action_submit:
	    	   break;
	       case android.R.id.home:
			doBackPressed();
	    	   break;
	       default:
             return super.onOptionsItemSelected(item);			
	        }
		return true;
	   }	  

		/**
		 * Called by the activity on a system back press while this fragment is the registered
		 * callback.
		 */
		@Override
		public void onBackPressedCallback() {
			doBackPressed();
		}

		/**
		 * Registered on every resume and cleared when the view is destroyed, so the activity never
		 * calls back into a fragment that has no view.
		 */
		@Override
		public void onResume() {
			super.onResume();
			((FragmentContainerActivity)getActivity()).setBackClickedCallback(this);
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
			((FragmentContainerActivity)getActivity()).setBackClickedCallback(null);
		}
		
		/**
		 * Unregisters itself first, so that back presses after the navigation go to the activity's
		 * normal handling and not to this screen.
		 */
		private void doBackPressed(){
			((FragmentContainerActivity)getActivity()).setBackClickedCallback(null);
			// "back_to_fragment" names an earlier fragment to return to; when absent, a new screen
			// replaces this one.
			if (b.getString("back_to_fragment") != null){
				((FragmentContainerActivity)getActivity()).goBackToFragment(b.getString("back_to_fragment"));
			} else {
				if ("jambite".equalsIgnoreCase("examday2")){
					LearnCourseListFragment fragment = new LearnCourseListFragment();
					Bundle lbundle=new Bundle();
					lbundle.putString("load_all_courses", "yes");
					fragment.setArguments(lbundle);
					((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
				} else {
					// The home landing screen gets an empty but non-null argument Bundle.
					HomeLandingFragment fragment = new HomeLandingFragment();
					fragment.setArguments(new Bundle());
					((FragmentContainerActivity) getActivity()).replaceFragment(fragment);
				}
			}
		}
}
