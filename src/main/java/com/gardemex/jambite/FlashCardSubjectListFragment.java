package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.directory.FilterFragment;
import com.gardemex.jambite.messaging.FlashSubjectItemRS;
import com.gardemex.jambite.messaging.FlashSubjectItemWrapperRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

/**
 * Lists flashcard subjects fetched from the server in batches of up to 10. Each row shows one
 * subject with its items in a horizontal strip, and tapping an item opens
 * FlashCardSubjectCategoryFragment.
 */
public class FlashCardSubjectListFragment extends TopNavigationFragment implements View.OnClickListener, AbsListView.OnScrollListener { 
    
    private static final String TAG = "FlashSubjectListFragment";
    private TextView description;
    private TableRow table;
    private TextView message;
    private Spinner spinner;
    private TextView title;
    private TextView noItem;
    private int forumId;
    private ListView subjectListView;
    private long rowId;
     FlashSubjectAdaptor adaptor ;

    int flashOffset = 0;
   boolean stillMoreReplies = false ;
    RestClient rs;
    private TextView subjectForum;
    HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();
    public ArrayList<FlashSubjectItemWrapperRS> flashSubjectcList = new ArrayList<FlashSubjectItemWrapperRS>(); 
    ImageLoader imageLoader ;
    Boolean isSubjectStillLoading = false ;
    private Menu optionsMenu;
    public int index = -1;
    private int top = 0;
	private Bundle bundle;

    /**
     * Clears the callback registered with the activity so that back clicks are no longer routed
     * here once this view is gone.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        ((FragmentContainerActivity) getActivity()).setBackClickedCallback(null);
    }
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
      
        super.onCreate(savedInstanceState);
        // The application object doubles as the REST client; it provides apiService and
        // displayError.
        rs = (RestClient) getActivity().getApplication();
			bundle = getArguments();
        // The request is asynchronous, so success runs after onCreate returns. It reads
        // flashSubjectcList and adaptor at that point, which means both must be assigned below
        // before any response can arrive.
        loadCardSubjects();
       
    
            // Keeps the list, offset, loading flag and saved scroll position across configuration
            // changes, so onCreate and the initial load run only once.
            setRetainInstance(true);
            
            imageLoader = new ImageLoader(getActivity().getApplicationContext()); 
            flashSubjectcList= new ArrayList<FlashSubjectItemWrapperRS>();
            adaptor= new FlashSubjectAdaptor(getActivity(), flashSubjectcList);
            
            // Obtain the FirebaseAnalytics instance.
            FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(getActivity());

            //Firebase Analytics Answers - Flashcards View Landing Page;
            String EventName = getString(R.string.answers_flashcards_view_landing_page).replaceAll(" ", "_").toLowerCase().replaceAll(":", "_").toLowerCase();
            // The event name above is the landing-page string with spaces and colons turned into
            // underscores and lowercased, e.g. "Flashcards: View Landing" becomes
            // "flashcards__view_landing".
            Bundle fBaseBundle = new Bundle();
            fBaseBundle.putInt("value", 1);
            mFirebaseAnalytics.logEvent(EventName, fBaseBundle);
        }
    
     
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
    		setHasOptionsMenu(true); // ** This is necessary for the menu buttons on the activity's app bar to work
        View rootView = inflater.inflate(R.layout.default_listing, container, false);
       
			// The header occupies ListView position 0, so ListView positions are one ahead of
			// adaptor positions. The same offset applies to the saved index used in onResume.
			View header = inflater.inflate(R.layout.default_list_header, null, false);
        title = (TextView) header.findViewById(R.id.title);
			title.setText(R.string.flashcard_landing_title);
        description = (TextView) header.findViewById(R.id.description);
			description.setText(R.string.flashcard_landing_description);
        
        
        subjectListView= (ListView) rootView.findViewById(R.id.list);
        // The header is added here, before setAdapter runs in onResume. Older ListView versions
        // reject a header added after the adapter is set.
        subjectListView.addHeaderView(header);
        subjectListView.setOnScrollListener(this);
       
        message = (TextView) header.findViewById(R.id.message);
        message.setVisibility(View.GONE);
        
        // Since the loading request might be started before onCreateView is finished, onCreateView can return
        // with the refresh action button not in the proper state on the app bar (e.g. if onCreateView
        // happens after the request has finished loading). So we check the loading status here once onCreateView is done,
        // and make sure the refreshing spinner is in the proper state
        if(isSubjectStillLoading)
        	setRefreshActionButtonState(true);
        else setRefreshActionButtonState(false);
        
        return rootView;
    }
    
    @Override
    public void onScroll(AbsListView arg0, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        int last = totalItemCount - (firstVisibleItem + visibleItemCount);  // items left to display for a given screen
        if (last == 0 && !isSubjectStillLoading && stillMoreReplies) loadCardSubjects();
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
    
    @Override
    public void onResume() {
    	
    	super.onResume();    	
	// A new ListView is built each time the view is recreated, for example after returning from
	// the back stack. The retained adaptor is attached again here.
	subjectListView.setAdapter(adaptor);
        subjectListView.setSelectionFromTop(index, top); //restore the position of listview

    }

    @Override
    public void onSaveInstanceState(Bundle saved_instance) {
        super.onSaveInstanceState(saved_instance);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Saves the first visible row and its pixel offset so onResume can restore the scroll.
        // With no children, getChildAt(0) returns null and the offset falls back to 0.
        try {
            index = subjectListView.getFirstVisiblePosition(); //get list view current position
            View v = subjectListView.getChildAt(0);
            top = (v == null) ? 0 : v.getTop(); 
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    @Override 
    public void onDestroy() {
        super.onDestroy();
    }   
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        }
        
    }

    public void onItemClick(AdapterView<?> parent, View v, int position, long rowid) {

        if (parent.getItemAtPosition(position) != null)
            
               {
            FlashSubjectItemRS fsi = (FlashSubjectItemRS)parent.getItemAtPosition(position);
           

            Bundle b = new Bundle();
            b.putLong("id", fsi.getId());
            b.putString("name", fsi.getName());
            b.putLong("totalCards", fsi.getTotalCards());
            
            FlashCardSubjectCategoryFragment frag = new FlashCardSubjectCategoryFragment();

            frag.setArguments(b);
            
            FragmentManager fm = getFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
    
            transaction.replace(R.id.frame_container, frag);
            
            transaction.addToBackStack(null);
            transaction.commit();       

        }
        
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Kept so that setRefreshActionButtonState can reach the refresh item later. Until this
        // runs, optionsMenu is null and that method does nothing.
        this.optionsMenu = menu;	
    	inflater.inflate(R.menu.review_menu, menu);
    	if(menu != null) {
    		MenuItem item = menu.findItem(R.id.action_search);
    		item.setVisible(true);
	    	
	    	item = menu.findItem(R.id.action_add_review);
	    	item.setVisible(false);
	    	item = menu.findItem(R.id.action_add_topic);
	    	item.setVisible(false);

    	}	
    	
    	// Since the loading request might be started before onCreateOptionsMenu is finished, onCreateOptionsMenu can return
        // with the refresh action button not in the proper state on the app bar (e.g. if onCreateOptionsMenu
        // happens after the request has finished loading). So we check the loading status here once onCreateOptionsMenu is done,
        // and make sure the refreshing spinner is in the proper state
    	if(isSubjectStillLoading)
        	setRefreshActionButtonState(true);
        else setRefreshActionButtonState(false);
    }

	/**
	 * A special method for notifying the fragment that the user has pressed the back button on the app bar BUT the fragment does not want to be the one to handle it
	 *
	 */
	public void onBackPressed() {
		// Purposely empty since we let the activity itself handle any back clicks
	}
    
    /**
	 * Handling the click events of the buttons on the action bar
	 * 
	 * @param item The menu item that was selected
	 * 
	 * @return boolean Return false to allow normal menu processing to proceed, true to consume it here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	        // Marks the home button as the source before delegating to the activity's normal back
	        // handling.
	        case android.R.id.home:
				((FragmentContainerActivity) getActivity()).setHomeActive(true);
				getActivity().onBackPressed();
				return true;
			case R.id.action_menu_refresh:
				// reload the subjects starting from the first batch
				flashOffset = 0;
				flashSubjectcList.clear();
				adaptor.notifyDataSetChanged();
				loadCardSubjects();
				return true;
			case R.id.action_search: // launch search activity
				FilterFragment frag = new FilterFragment();
				((FragmentContainerActivity) getActivity()).setHomeActive(false);
				((FragmentContainerActivity) getActivity()).replaceFragment(frag);

	            return true;
	        default:
	            return super.onOptionsItemSelected(item);
	    }
	}
	
	/**
	 * Sets the refresh action button state and the refreshing spinner
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
		// This is null until the options menu has been created, and refreshItem is null if the
		// inflated menu has no refresh entry. While loading, the icon is replaced by an
		// indeterminate progress view; passing null restores it.
		if(optionsMenu != null) {
	        final MenuItem refreshItem = optionsMenu.findItem(R.id.action_menu_refresh);
	        if (refreshItem != null) {
	            if (refreshing) {
	            	refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
	            } else {
	            	refreshItem.setActionView(null);
	            }
	        }
		}
    }

    /**
     * Requests one batch starting at flashOffset and appends it to flashSubjectcList. The stored
     * credentials are sent as a Basic authorization header.
     */
    public void loadCardSubjects(){

         /*
         * Loads the flashcard subjects from the server
         **/
        isSubjectStillLoading = true;     
        setRefreshActionButtonState(true);
        if(noItem != null) { noItem.setVisibility(View.GONE); }
        rs.apiService.getFlashSubject("Basic "+Utils.loadCredentials(getActivity().getApplicationContext()), flashOffset, new Callback<List<FlashSubjectItemWrapperRS>>() {
            @Override
            public void failure(RetrofitError error) {
				setRefreshActionButtonState(false);
                // The activity may be gone by the time the callback runs, so the error is shown
                // only while the fragment's UI is active.
                if(Utils.isFragmentUIActive(FlashCardSubjectListFragment.this)) {
                	rs.displayError(getActivity(), error);
                }
                isSubjectStillLoading = false;
            }

            @Override
            public void success(List<FlashSubjectItemWrapperRS> result, Response response) {
                setRefreshActionButtonState(false);
                isSubjectStillLoading = false;
                stillMoreReplies = result != null && result.size() == 10;
                // No reason to process further if list is empty
                if (result == null || result.size() <= 0) return;
                flashSubjectcList.addAll(result);

                    // Only a full batch of 10 advances the offset (0, then 10, then 20). A shorter
                    // batch is taken as the last one and leaves the offset unchanged.
                    adaptor.notifyDataSetChanged();

                  // increment the offset so the next request fetches the following batch
                  if(result.size() == 10) flashOffset += 10;
            }
        });

        
    }


    /**
     * Holds the name and card-count views of one flash_card_subject_item.
     */
    class View_Holder extends RecyclerView.ViewHolder {
        TextView subName;

        TextView totalCards;

        View_Holder(View itemView) {
            super(itemView);
            subName = (TextView) itemView.findViewById(R.id.textSubjectName);

            totalCards = (TextView) itemView.findViewById(R.id.totalCards);


        }
    }

    /**
     * Feeds the horizontal strip inside one subject row. examType holds that row's subject name
     * and is passed on when an item is clicked.
     */
    class Recycler_View_Adapter extends RecyclerView.Adapter<View_Holder> {

        /**
         * The constructor always replaces this list. insert and remove require the list passed
         * there to support add and remove.
         */
        List<FlashSubjectItemRS> list = Collections.emptyList();
        Context context;
        String examType;


        public Recycler_View_Adapter(String examType, List<FlashSubjectItemRS> list, Context context) {
            this.list = list;
            this.context = context;
            this.examType = examType;

        }

        @Override
        public View_Holder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.flash_card_subject_item, parent, false);
            View_Holder holder = new View_Holder(v);
            return holder;
        }

        @Override
        public void onBindViewHolder(View_Holder holder, final int position) {

           holder.subName.setText(list.get(position).getName()); 
              final int index = position;

            // Exactly 1 reads "1 set"; any other count, including 0, is plural, e.g. "12 sets".
            if(list.get(position).getTotalCards() == 1) {
                    holder.totalCards.setText(Long.toString(list.get(position).getTotalCards()) + " set");
            }
            else {
                holder.totalCards.setText(Long.toString(list.get(position).getTotalCards()) + " sets");
            }
                
                holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FlashSubjectItemRS fsi = list.get(index);



                    // These keys are written into this fragment's own arguments bundle, which is
                    // then handed to the new fragment. The bundle must be non-null, and keys from
                    // a previous click are overwritten while any other keys carry over.
                    bundle.putString("cardSetName", fsi.getName());
                    bundle.putString("examType", examType);
                    bundle.putLong("totalCards", fsi.getTotalCards());
                    bundle.putLong("subject_id", fsi.getId());
                    bundle.putLong("examTypeId", fsi.getExam());



                    FlashCardSubjectCategoryFragment frag = new FlashCardSubjectCategoryFragment();

                    frag.setArguments(bundle);

                    FragmentManager fm = getFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();

                    transaction.replace(R.id.frame_container, frag);

                    // The back stack entry lets Back return to this list, where onResume restores
                    // the saved scroll position.
                    transaction.addToBackStack(null);
                    transaction.commit();
                }


            });


        }

        @Override
        public int getItemCount() {
            return list.size();
        }

        @Override
        public void onAttachedToRecyclerView(RecyclerView recyclerView) {
            super.onAttachedToRecyclerView(recyclerView);
        }

        public void insert(int position, FlashSubjectItemRS data) {
            list.add(position, data);
            notifyItemInserted(position);
        }

        /**
         * data must be in the list. Otherwise indexOf returns -1 and the remove call throws.
         */
        public void remove(FlashSubjectItemRS data) {
            int position = list.indexOf(data);
            list.remove(position);
            notifyItemRemoved(position);
        }
    }


    /**
     * Each row is one subject wrapper: its name plus a horizontal RecyclerView of its items.
     */
    @SuppressLint("NewApi")
    class FlashSubjectAdaptor extends ArrayAdapter<FlashSubjectItemWrapperRS> implements SectionIndexer  {

        LayoutInflater inflater;

        HashMap<String, Integer> alphaIndexer ;

        String[] sections ;



        public FlashSubjectAdaptor(Context context, ArrayList<FlashSubjectItemWrapperRS> items) {

            super(context, android.R.layout.simple_list_item_1, items);

            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

            alphaIndexer = new HashMap<String, Integer>();


            // Sections are computed only from the items present at construction. Items added later
            // and announced through notifyDataSetChanged do not change them.
            int size = items.size();



            for (int x = 0; x < size; x++)
            {

                FlashSubjectItemWrapperRS s = items.get(x);

                //get the name of the subject

                String ch = s.getName();

                //convert to upper

                ch = ch.toUpperCase();


                // Keys are whole upper-cased names, so names differing only in case share a key,
                // and the first index wins. For example, "Biology" at 0 and "BIOLOGY" at 3 both
                // map to 0.
                if(!alphaIndexer.containsKey(ch)) //put only if the key does not exist
                    alphaIndexer.put(ch, x); // put in the hashmap

            }


            Set<String> keys = alphaIndexer.keySet(); // set of section keys
            ArrayList<String> keyList = new ArrayList<String>(keys);
            Collections.sort(keyList); // sort the set


            sections = new String[keyList.size()]; // section string array


            keyList.toArray(sections); // convert the array into section string


        }

    @Override
    	public int getPositionForSection(int arg0) {
    		return 1;
    	}

    	@Override
    	public int getSectionForPosition(int arg0) {
    		return 1;
    	}

    	@Override
    	public Object[] getSections() {
    		return sections;
    	}
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {



        FlashSubjectItemWrapperRS fsi = getItem(position);
            // Every call inflates a fresh row and builds a new strip adapter for that subject's
            // items.
            View view = inflater.inflate(R.layout.flash_card_subject_row, null);
        TextView subName = (TextView) view.findViewById(R.id.textSubjectName);
subName.setText(fsi.getName());
        RecyclerView recyclerView = (RecyclerView)view.findViewById(R.id.recyclerview);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),LinearLayoutManager.HORIZONTAL,false);
        recyclerView.setLayoutManager(layoutManager);
        // The subject name is passed as examType and later stored under "examType" when an item is
        // opened.
        Recycler_View_Adapter adapter = new Recycler_View_Adapter(fsi.getName(), fsi.getItems(), getContext());
        recyclerView.setAdapter(adapter);




        return view;
    }

        }
}
