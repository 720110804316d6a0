/*
 * Shows the flashcard sets of one subject as a list, with a header of learnt and saved word
 * totals, and lets the user study a set or pay to unlock it from a wallet balance. onCreate reads
 * the arguments and the stored balance, builds the adapter over a shared list and starts the first
 * fetch. FlashCardSubjectCategories then appends each returned page to that list and updates the
 * header totals. The arguments Bundle is one shared object: totals and card details are written
 * into it and handed on as arguments to the card, saved-list and wallet fragments. onResume reads
 * the totals back from it when returning from a card view.
 */
package com.gardemex.jambite;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.PathShape;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsListView;
import android.widget.AbsListView.OnScrollListener;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SectionIndexer;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;

import com.gardemex.jambite.messaging.FlashCardCategoryRS;
import com.gardemex.jambite.messaging.FlashSubjectCategoryItemRS;
import com.gardemex.jambite.messaging.MessageRS;
import com.gardemex.jambite.messaging.RestClient;
import com.gardemex.jambite.utils.ImageLoader;
import com.gardemex.jambite.utils.Utils;
import com.google.firebase.analytics.FirebaseAnalytics;

import github.nisrulz.stackedhorizontalprogressbar.StackedHorizontalProgressBar;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Set;

import retrofit.Callback;
import retrofit.RetrofitError;
import retrofit.client.Response;

public class FlashCardSubjectCategoryFragment extends Fragment implements OnClickListener,
		OnScrollListener {
	private final static String TAG = "FlashSubjectCategoryListFragment";
	private ListView subjectListView;
	LinearLayout buttonView;
	/**
	 * Page offset sent with each fetch. It is reset to 0 on a reload and moves forward by 10 only
	 * after a full page arrives.
	 */
	int flashOffset = 0;
	/**
	 * Built in onCreateView and shown only around the enroll request. It is not cancelable, so it
	 * stays up until one of the request callbacks cancels it.
	 */
	ProgressDialog progressDialog;

	boolean stillMoreReplies = false;
	private Menu optionsMenu;
	private Spinner spinner;
	/**
	 * The arguments object itself, not a copy. Every putX here changes the arguments of any
	 * fragment that was given this same bundle.
	 */
	private Bundle bundle;
	private TextView subjectForum;
	RestClient rs;
	private TextView noItem;
	TextView learntWord;
	Button loadSaveWords;
	/**
	 * Wallet balance parsed from saved preferences. It is null when the preference is missing or
	 * unparsable, and null blocks every enroll attempt in the row click handlers.
	 */
	private Double balance;
	Button loadSavedList;
	private TableRow table;
	TextView savedWord;
	TextView description;
	TextView message;
	TextView title;
	ImageLoader imageLoader;
	FlashSubjectAdaptor adaptor;
	
	private long subject_id;

	HashMap<String, Bitmap> bitmaps = new HashMap<String, Bitmap>();

	/**
	 * The adapter wraps this exact list instance. Pages added here show up once
	 * notifyDataSetChanged is called, but giving this field a new list would cut it off from the
	 * adapter.
	 */
	public ArrayList<FlashSubjectCategoryItemRS> flashSubjectcategoryList = new ArrayList<FlashSubjectCategoryItemRS>();
	/**
	 * True while a fetch is in flight. It stops loadCardCategory from starting a second load, and
	 * the refresh spinner follows it.
	 */
	Boolean isSubjectStillLoading = false;

	/**
	 * First visible list position and the pixel offset of its top row, both recorded in onPause.
	 */
	public int index = -1;
	private int top = 0;

	Integer totalSeen = 0, totalLearnt = 0, totalSaved = 0;
	String cardName = "";
	/**
	 * Set when the user opens a card view, so the next onResume re-reads the totals from the
	 * shared bundle.
	 */
	Boolean fromBack=false;
	Long examTypeId=null;
	/**
	 * Clears the back-button callback on the hosting activity once this view is torn down.
	 */
	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Remove the callback for the back button
		((FragmentContainerActivity) this.getActivity())
				.setBackClickedCallback(null);
	}

	/**
	 * setRetainInstance(true) keeps this fragment across configuration changes, so onCreate, the
	 * first load and the analytics event run once rather than on every rotation.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The Application object is the RestClient, which supplies apiService, the preference
		// helpers and error display.
		rs = (RestClient) this.getActivity().getApplication();
		bundle = getArguments();
		// Any failure, such as the preference being missing, leaves balance null instead of
		// crashing.
		try {
			this.balance = Double.parseDouble(rs.loadSavedPreferences(getActivity(),
					"wallet_balance"));
		} catch (Exception e) {
			this.balance = null;
		}
		subject_id = bundle.getLong("subject_id");
		// Bundle.getLong returns 0 for a missing key, so examTypeId holds 0 rather than null when
		// no exam type was passed.
		examTypeId=bundle.getLong("examTypeId");
		// Seeds zero totals so the header can show 0 before the first response arrives.
		bundle.putInt("totalSavedWords", totalSaved);
		bundle.putInt("totalLearntWords", totalLearnt);
		// Clears the shared cached card object, so getTotalSeenFromCache and getTotalSaved return
		// -1 until it is set again.
		Utils.flashCardRequestObject = null;
		setRetainInstance(true);
		imageLoader = new ImageLoader(
				this.getActivity().getApplicationContext());
		// The list is created before the adapter so that both refer to the same instance.
		this.flashSubjectcategoryList = new ArrayList<FlashSubjectCategoryItemRS>();
		adaptor = new FlashSubjectAdaptor(this.getActivity(),
				flashSubjectcategoryList);
		// Starts the fetch before any view exists. The success callback only touches views when
		// isFragmentUIActive passes.
		this.loadCardCategory();

		// Log the card set view to Firebase Analytics
		String subjectName=bundle.getString("cardSetName");
		Bundle fBaseBundle = new Bundle();
		fBaseBundle.putString("subjectName", subjectName);
		fBaseBundle.putInt("value", 1);
		FirebaseAnalytics mFirebaseAnalytics = FirebaseAnalytics.getInstance(
				getActivity());
		String eventName = getString(R.string.answers_flashcards_list_card_set);
		// Turns the label into an event name: spaces, then colons, become underscores and the
		// result is lowercased. For example, "Card Set: Math" becomes "Card_Set:_Math", then
		// "Card_Set__Math", then "card_set__math".
		eventName = eventName.replaceAll(" ", "_").toLowerCase()
				.replaceAll(":", "_").toLowerCase();
		mFirebaseAnalytics.logEvent(eventName, fBaseBundle);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		setHasOptionsMenu(true);

		View rootView = inflater.inflate(
				R.layout.flash_card_subject_category_list, container, false);
		// Inflated without a parent and added as a list header. That header takes ListView
		// position 0, so ListView positions run one ahead of adapter positions.
		View headerView = inflater.inflate(R.layout.flashcard_list_header,
				null, false);
		description = (TextView) headerView.findViewById(R.id.description);
		description.setText( getString(R.string.flashcard_setlist_description,bundle.getString("cardSetName")));
		learntWord = (TextView) headerView.findViewById(R.id.learntWord);

		buttonView = (LinearLayout) headerView.findViewById(R.id.button_view);
		// Hidden until a response reports more than zero saved words.
		buttonView.setVisibility(View.GONE);
		loadSaveWords = (Button) headerView.findViewById(R.id.loadSavedCard);
		loadSaveWords.setVisibility(View.GONE);
		savedWord = (TextView) headerView.findViewById(R.id.savedWord);
		// Header counts come from the bundle, which onCreate or the latest response has filled.
		savedWord.setText(Integer.toString(bundle.getInt("totalSavedWords")));
		learntWord
				.setText(Integer.toString(bundle.getInt("totalLearntWords")));

		// Opens the card view over the saved words only. It uses id 0, sets totalWords to the
		// saved count, marks the set free, and sets viewingSavedWords to true.
		loadSaveWords.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Makes the next onResume take the totals from the shared bundle.
				fromBack=true;

				bundle.putLong("id", 0);
				bundle.putString("name",cardName );
				bundle.putString("subject",cardName );
				bundle.putLong("totalKnown",0 );
				bundle.putLong("totalSaved",totalSaved );
				bundle.putInt("totalSavedWords", totalSaved);
				bundle.putInt("totalLearntWords", 0);
				bundle.putLong("totalSeen", 0);
				bundle.putLong("totalWords",totalSaved);
				bundle.putBoolean("isFree",true );
				bundle.putBoolean("viewingSavedWords", true);
				Fragment frag = new FlashCardFragment();
				frag.setArguments(bundle);
				((FragmentContainerActivity) getActivity())
						.replaceFragment(frag);

			}
		});

		subjectListView = (ListView) rootView.findViewById(R.id.list);
		// On older Android versions, addHeaderView must be called before setAdapter, which is why
		// the header is added first.
		subjectListView.addHeaderView(headerView);

		subjectListView.setOnScrollListener(this);
		subjectListView.setAdapter(adaptor);

		// Matches the spinner to any load already running. If the options menu does not exist yet,
		// setRefreshActionButtonState does nothing.
		if (isSubjectStillLoading) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
		loadSavedList = (Button) rootView.findViewById(R.id.loadSavedList);
		loadSavedList.setText("Saved " + Integer.toString(bundle.getInt("totalSavedWords")));
		loadSavedList.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Hands over the same shared bundle, so the saved-list fragment sees the current
				// totals.
				Fragment frag = new FlashCardSavedWordsListFragment();
				frag.setArguments(bundle);
				((FragmentContainerActivity) getActivity())
						.replaceFragment(frag);
			}
		});
		Button loadHelp = (Button) rootView.findViewById(R.id.loadHelp);
		loadHelp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				loadHelpPage();
			}

		});
		// Built non-cancelable so the user cannot dismiss it while the enroll request is running.
		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setMessage("Processing");
		progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		progressDialog.setCancelable(false);
		progressDialog.setIndeterminate(false);
		return rootView;
	}

	/**
	 * Shows the bundled card.html asset in a WebView inside a dialog. The WebViewClient loads
	 * followed links in that same WebView instead of handing them to another app.
	 */
	public void loadHelpPage() {
		
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());
		alert.setTitle("How To Use Flashcards");
		WebView wv = new WebView(getActivity());

		wv.loadUrl("file:///android_asset/card.html");
		wv.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				view.loadUrl(url);
				return true;
			}
		});
		alert.setView(wv);
		alert.setNegativeButton("Close",
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.dismiss();
					}
				});

		alert.show();
	}

	@Override
	public void onScroll(AbsListView view, int firstVisibleItem,
			int visibleItemCount, int totalItemCount) {
		// Counts the rows below the visible window. For example, 25 total, first visible 10 and 8
		// visible gives 25 - (10 + 8) = 7.
		int loadmore = totalItemCount - (firstVisibleItem + visibleItemCount);
	}

	@Override
	public void onScrollStateChanged(AbsListView arg0, int arg1) {

	}

	/**
	 * Returns the seen count from the shared cached card object when its id matches this set,
	 * otherwise -1 to mean "no cached value".
	 */
	private int getTotalSeenFromCache(Long flashCardId) {
		int totalSeen = -1;
		if (Utils.flashCardRequestObject != null
				&& flashCardId == Utils.flashCardRequestObject.getId())
			totalSeen = Utils.flashCardRequestObject.getTotalSeen();
		return totalSeen;
	}

	/**
	 * Same lookup as getTotalSeenFromCache, but for the saved count, again with -1 meaning no
	 * cached value.
	 */
	private int getTotalSaved(Long flashCardId) {
		int totalSaved = -1;
		if (Utils.flashCardRequestObject != null
				&& flashCardId == Utils.flashCardRequestObject.getId())
			totalSaved = Utils.flashCardRequestObject.getTotalSaved();
		return totalSaved;
	}

	/**
	 * After returning from a card view, reloads the header totals from the shared bundle. Setting
	 * the adapter again rebuilds the rows, so getView reapplies any cached seen and saved counts.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if ( fromBack){
			totalSaved = bundle.getInt("totalSavedWords");
			totalLearnt = bundle.getInt("totalLearntWords");
		}
		
		
		subjectListView.setAdapter(adaptor);
		
	// Cleared so a later resume that did not come from a card view keeps the current totals.
	this.fromBack=false;
		
	}

	/**
	 * Restarts from offset 0 with an empty list. It does nothing while a fetch is in flight, so
	 * pages are not appended twice.
	 */
	public void loadCardCategory() {
		if (!isSubjectStillLoading) {
			this.flashOffset = 0;
			this.flashSubjectcategoryList.clear();
			FlashCardSubjectCategories();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle saved_instance) {

		super.onSaveInstanceState(saved_instance);
	}

	/**
	 * Records the scroll position. The catch handles any failure while reading the list view,
	 * including a view that was never created.
	 */
	@Override
	public void onPause() {
		System.out.println("on pause");
		super.onPause();
		try {
			this.index = this.subjectListView.getFirstVisiblePosition();
			View v = this.subjectListView.getChildAt(0);
			this.top = (v == null) ? 0 : v.getTop();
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
		int id = v.getId();
	}

	/**
	 * Writes the chosen set into the shared bundle and opens FlashCardFragment. For example, with
	 * seen 30 and unknown 8, totalKnown is 22 and totalSaved is 8. isFree is true when the set is
	 * free or its status is Active.
	 */
	public void viewCard(FlashSubjectCategoryItemRS fsci,boolean saved) {
		this.fromBack = true;
		bundle.putLong("id", fsci.getId());
		bundle.putString("name",fsci.getName() );
		bundle.putString("subject",cardName );
		bundle.putLong("totalKnown",fsci.getTotalSeen()-fsci.getTotalUnknown() );
		bundle.putLong("totalSaved",fsci.getTotalUnknown() );
		bundle.putInt("totalSavedWords", totalSaved);
		bundle.putInt("totalLearntWords", totalLearnt);
		bundle.putLong("totalSeen", fsci.getTotalSeen());
		bundle.putLong("totalWords",fsci.getTotalWords());
		bundle.putBoolean("isFree",fsci.getIsFree()|| fsci.getStatus().equalsIgnoreCase("Active") );
		bundle.putBoolean("viewingSavedWords", saved);
		Fragment frag = new FlashCardFragment();
		frag.setArguments(bundle);
		((FragmentContainerActivity) getActivity())
				.replaceFragment(frag);
	}
	
	/**
	 * Posts an enroll request for the set using Basic credentials. Status 1 confirms the charge,
	 * status 0 offers a wallet refill, and any other status shows the server's error. Both
	 * callbacks dismiss the progress dialog first.
	 */
	public void enrollForCard( final FlashSubjectCategoryItemRS fsci){
		progressDialog.show();
		rs.apiService.enrollForFlashcard("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				fsci.getId().intValue(),
				new Callback<MessageRS>() {
					@Override
					public void failure(RetrofitError error) {
						progressDialog.cancel();
								if (Utils.isFragmentUIActive(FlashCardSubjectCategoryFragment.this))
									rs.displayError(getActivity(), error);
					}

					@Override
					public void success(MessageRS result, Response response) {
						progressDialog.cancel();
						if (result != null && Utils.isFragmentUIActive(FlashCardSubjectCategoryFragment.this)) {
							 if(result.getStatus()==1){
								 AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle("Subscription Successful");
									builder.setCancelable(false);
									builder.setMessage("N" +fsci.getAmount()+" has been deducted from your jambite wallet for accessing this course") ;
									builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int id) {
											dialog.cancel();
											// Works out the new balance in whole units by
											// truncating both values. For example, a balance of
											// 150.75 and an amount of 100 store "50".
											String remaining = Integer.toString(FlashCardSubjectCategoryFragment.this.balance.intValue()
													- fsci.getAmount().intValue());
											rs.savePreferences(
													getActivity(),
													"wallet_balance",
													remaining);
											// Marking the set Active makes its row show STUDY
											// CARDS, and clicks then go to viewCard.
											fsci.setStatus("Active");
											adaptor.notifyDataSetChanged();
										}
									});
									builder.show(); 
							} else if(result.getStatus()==0){
								AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
								builder.setTitle("Subscription Not Successful");
								builder.setMessage("Sorry you don't have enough in your jambite wallet to pay for this course");
								builder.setPositiveButton("REFILL WALLET", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
										LoadWalletFragment frag = new LoadWalletFragment();
										Bundle b = new Bundle();
										// The wallet fragment gets a copy of the shared bundle, so
										// its changes do not reach this fragment's arguments.
										b.putAll(bundle);
										frag.setArguments(b);
										((FragmentContainerActivity) getActivity()).replaceFragment(frag);
									}
								});
								builder.setNegativeButton("CANCEL",new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog,int id) {
										dialog.cancel();
									}
								});
								builder.show();
							}else{
								rs.displayError(getActivity(),
										result.getError());
							}
						}
					}
				});		
	}
	/**
	 * Keeps the menu so setRefreshActionButtonState can find the refresh item, and hides the
	 * search, review and topic actions.
	 */
	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		optionsMenu = menu;

		inflater.inflate(R.menu.review_menu, menu);
		if (menu != null) {
			menu.findItem(R.id.action_search).setVisible(false);
			menu.findItem(R.id.action_add_review).setVisible(false);
			menu.findItem(R.id.action_add_topic).setVisible(false);
		}

		// The fetch may have started before the menu existed, so the spinner state is applied here
		// as well.
		if (isSubjectStillLoading) {
			setRefreshActionButtonState(true);
		} else {
			setRefreshActionButtonState(false);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle item selection
		boolean result = true;
		switch (item.getItemId()) {
		// Clears the list and fetches from offset 0 without the in-flight check used by
		// loadCardCategory. The request uses the subject_id field, not the argument passed here.
		case R.id.action_menu_refresh:
			this.flashOffset = 0;
			this.flashSubjectcategoryList.clear();
			adaptor.notifyDataSetChanged();
			FlashCardSubjectCategories(subject_id);
			break;
		default:
			result = super.onOptionsItemSelected(item);
			break;
		}

		return result;
	}

	/**
	 * While refreshing, the refresh item's action view is replaced with an indeterminate progress
	 * layout. Otherwise the normal icon is restored. It does nothing when there is no menu or no
	 * refresh item.
	 */
	public void setRefreshActionButtonState(boolean refreshing) {
		if (optionsMenu != null) {
			final MenuItem refreshItem = optionsMenu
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
	 * Draws a progress ring as the view's background: a grey full circle with a coloured arc on
	 * top, both 40 units across inside a 60 by 60 box. The arc starts at 90 degrees, the bottom,
	 * and sweeps clockwise score × 3.6 degrees, so a score of 25 gives 90 degrees, ending at the
	 * left. The color string must be parseable by Color.parseColor.
	 */
	public void setShape(float score, TextView view, String color) {

		RectF rect = new RectF(10f, 10f, 50f, 50f);
		Path path = new Path();

		// sweep angle is proportional to the score out of 100 points
		path.addArc(rect, 90, score * 360 / 100);

		ShapeDrawable shape = new ShapeDrawable(new PathShape(path, 60f, 60f));
		shape.setIntrinsicHeight(60);
		shape.setIntrinsicWidth(60);

		shape.getPaint().setStrokeWidth(3f);
		shape.getPaint().setStyle(Paint.Style.STROKE);

		RectF rect2 = new RectF(10f, 10f, 50f, 50f);
		Path path2 = new Path();
		path2.addArc(rect2, 90, 360);
		ShapeDrawable shapeb = new ShapeDrawable(new PathShape(path2, 60f, 60f));
		shapeb.setIntrinsicHeight(60);
		shapeb.setIntrinsicWidth(60);
		shapeb.getPaint().setStrokeWidth(3f);
		shapeb.getPaint().setStyle(Paint.Style.STROKE);
		shapeb.getPaint().setColor(Color.parseColor("#dbdbdb"));
		shape.getPaint().setColor(Color.parseColor(color));

		view.setTextColor(Color.parseColor(color));

		Drawable[] layers = new Drawable[2];
		layers[0] = shapeb;
		layers[1] = shape;

		LayerDrawable layer = new LayerDrawable(layers);
		view.setBackgroundDrawable(layer);

	}

	/**
	 * Fetches one page for subject_id and examTypeId at flashOffset. It does not read its
	 * arguments. On a non-empty page it updates the header, the totals and the shared bundle, then
	 * appends the items. An empty page leaves everything unchanged.
	 */
	public void FlashCardSubjectCategories(Long... params) {
		if (Utils.isFragmentUIActive(this) && buttonView != null)
			buttonView.setVisibility(View.GONE);

		// Set before the request so loadCardCategory cannot start a second fetch meanwhile.
		isSubjectStillLoading = true;
		setRefreshActionButtonState(true);
		if (noItem != null)
			noItem.setVisibility(View.GONE);

		rs.apiService.getFlashSubjectDict("Basic " + Utils.loadCredentials(getActivity().getApplicationContext()),
				subject_id,
				examTypeId,
				flashOffset,
				new Callback<FlashCardCategoryRS>() {
					@Override
					public void failure(RetrofitError error) {
						// The loading flag is cleared even when the UI is gone, so a later load
						// can still start.
						setRefreshActionButtonState(false);
						isSubjectStillLoading = false;
						if (Utils.isFragmentUIActive(FlashCardSubjectCategoryFragment.this))
							rs.displayError(getActivity(), error);
					}

					@Override
					public void success(FlashCardCategoryRS result,
							Response response) {
						setRefreshActionButtonState(false);
						isSubjectStillLoading = false;
						if (Utils.isFragmentUIActive(FlashCardSubjectCategoryFragment.this) && result != null) {
							if (result.getCats().size() > 0) {
								learntWord.setText(Integer.toString(result.getTotalLearnt()));
								savedWord.setText(Integer.toString(result.getTotalSaved()));
								cardName = result.getSubject();
								// These totals feed the bundle, which viewCard and the header
								// buttons pass on.
								totalSaved = result.getTotalSaved();
								totalSeen = result.getTotalSeen();
								totalLearnt = result.getTotalLearnt();
								bundle.putInt("totalSavedWords", totalSaved);
								bundle.putInt("totalLearntWords", totalLearnt);
								loadSavedList.setText("Saved " + Integer.toString(totalSaved));
								if (result.getTotalSaved() > 0)
									buttonView.setVisibility(View.VISIBLE);

								flashSubjectcategoryList.addAll(result
										.getCats());
								adaptor.notifyDataSetChanged();

								// a full page of 10 means more may follow
								if (result.getCats().size() == 10) {
									flashOffset = flashOffset + 10;
								}
								
							}
							
						}

					}
				});
	}

	/**
	 * Builds its section table once, from the items present at construction. Items added later do
	 * not change the sections.
	 */
	@SuppressLint("NewApi")
	class FlashSubjectAdaptor extends
			ArrayAdapter<FlashSubjectCategoryItemRS> implements SectionIndexer {
		LayoutInflater inflater;
		HashMap<String, Integer> alphaIndexer;
		String[] sections;

		public FlashSubjectAdaptor(Context context,
				ArrayList<FlashSubjectCategoryItemRS> items) {
			super(context, android.R.layout.simple_list_item_1, items);
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			alphaIndexer = new HashMap<String, Integer>();
			int size = items.size();

			// Keys are whole names in upper case, each mapped to its first position. For example,
			// "Verbs" at 0 and "verbs" at 3 both map "VERBS" to 0.
			for (int x = 0; x < size; x++) {

				FlashSubjectCategoryItemRS s = items.get(x);
				// index by the upper-cased name
				String ch = s.getName();

				ch = ch.toUpperCase();

				if (!alphaIndexer.containsKey(ch))
					alphaIndexer.put(ch, x);
			}

			Set<String> sectionLetters = alphaIndexer.keySet();
			ArrayList<String> sectionList = new ArrayList<String>(
					sectionLetters);
			Collections.sort(sectionList);
			sections = new String[sectionList.size()];
			sectionList.toArray(sections);

		}

		@Override
		public int getPositionForSection(int section) {
			return 1;
		}

		@Override
		public int getSectionForPosition(int position) {
			return 1;
		}

		@Override
		public Object[] getSections() {
			return sections;
		}

		/**
		 * Inflates a new row on every call instead of reusing v. It applies cached counts to the
		 * item, fills the counters, lock and price, wires the click handlers, and sets up the
		 * stacked progress bar.
		 */
		@Override
		public View getView(int position, View v, ViewGroup parent) {

			final FlashSubjectCategoryItemRS fsi = (FlashSubjectCategoryItemRS) getItem(position);

			View view = inflater.inflate(
					R.layout.flash_card_subject_category_item, null);
			TextView subName = (TextView) view
					.findViewById(R.id.textSubjectName);
			RelativeLayout wholeview = (RelativeLayout) view.findViewById(R.id.view_flashcard);
			TextView known = (TextView) view.findViewById(R.id.known);
			TextView total = (TextView) view.findViewById(R.id.total);
			TextView unknown = (TextView) view.findViewById(R.id.unknown);
			TextView knownNumber = (TextView) view
					.findViewById(R.id.knownNumber);
			TextView totalNumber = (TextView) view
					.findViewById(R.id.totalNumber);
			TextView unknownNumber = (TextView) view
					.findViewById(R.id.unknownNumber);
			ImageView lockIcon = (ImageView) view.findViewById(R.id.lock_icon);
			ImageView complete = (ImageView) view.findViewById(R.id.complete);
			TextView amount = (TextView) view.findViewById(R.id.amount);

			// Use the cached total seen if available
			int totalSeen = getTotalSeenFromCache(fsi.getId());
			if (totalSeen != -1)
				fsi.setTotalSeen(totalSeen);

			// Use the cached total saved if available
			int totalSaved = getTotalSaved(fsi.getId());
			if (totalSaved != -1)
				fsi.setTotalUnknown(totalSaved);
			// The completion tick shows only when the seen count equals the total word count.
			if (fsi.getTotalSeen() == fsi.getTotalWords())
				complete.setVisibility(View.VISIBLE);
			else
				complete.setVisibility(View.GONE);

			known.setText(getString(R.string.flash_known));
			unknown.setText(getString(R.string.flash_saved));
			total.setText(getString(R.string.flash_Remaining));
			// Known is seen minus saved, and remaining is words minus seen. For example, 50 words,
			// 30 seen and 8 saved show known 22, saved 8 and remaining 20.
			knownNumber.setText("" + (fsi.getTotalSeen() - fsi.getTotalUnknown()));
			unknownNumber.setText("" + fsi.getTotalUnknown());
			totalNumber.setText("" + (fsi.getTotalWords() - fsi.getTotalSeen()));

			TextView summary = (TextView) view.findViewById(R.id.summary);

			subName.setText(fsi.getName());
			summary.setText("Reviewed " + fsi.getTotalSeen() + " out of "
					+ fsi.getTotalWords() + " words");

			Button loadCard = (Button) view.findViewById(R.id.loadCard);
			// A set is unlocked when it is free or its status is Active. Locked sets show the
			// price and the lock icon.
			if(fsi.getIsFree() || fsi.getStatus().equalsIgnoreCase("Active")) {
				loadCard.setText("STUDY CARDS");
				amount.setVisibility(View.GONE);
				lockIcon.setVisibility(View.GONE);
			}else{
				loadCard.setText("PAY TO STUDY CARDS");
				amount.setVisibility(View.VISIBLE);
				amount.setText("N"+Integer.toString(fsi.getAmount()));
				lockIcon.setVisibility(View.VISIBLE);
			}
			loadCard.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					// Unlocked sets open the card view. Locked sets enroll when the known balance
					// covers the price, otherwise a dialog offers a wallet refill carrying the
					// price.
					if(fsi.getIsFree() || fsi.getStatus().equalsIgnoreCase("Active"))
					viewCard(fsi,false);
					else{
						if (balance !=null && balance >= fsi.getAmount()) {
							enrollForCard(fsi);
						} else {
							AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
							builder.setTitle("Insufficient Balance");
							builder.setMessage("Sorry you don't have enough in your Jambite wallet to pay for this flashcard set." );
							builder.setPositiveButton("REFILL WALLET", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,	int id) {
									dialog.cancel();
									LoadWalletFragment frag = new LoadWalletFragment();
									Bundle b = new Bundle();
									b.putInt("amount", fsi.getAmount());
									frag.setArguments(b);
									((FragmentContainerActivity) getActivity()).replaceFragment(frag);
								}
							});
							builder.setNegativeButton("CANCEL", new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int id) {
											dialog.cancel();
										}
									});
							builder.show();
							}
					}

				}
			});

			// The whole row behaves like the button, except that a short balance goes straight to
			// the wallet screen without a dialog.
			wholeview.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(fsi.getIsFree() || fsi.getStatus().equalsIgnoreCase("Active"))
					viewCard(fsi,false);
					else{
						if (balance !=null && balance >= fsi.getAmount()) {							
							enrollForCard(fsi);
						} else {
									LoadWalletFragment frag = new LoadWalletFragment();
									Bundle b = new Bundle();
									b.putInt("amount", fsi.getAmount());
									frag.setArguments(b);
									((FragmentContainerActivity) getActivity()).replaceFragment(frag);
					}}
				}

			});

			// Saved words are the primary bar and known words the secondary, out of the total
			// words. For example, 50 words, 30 seen and 8 saved give max 50, primary 8 and
			// secondary 22.
			int primary_pts = (int) fsi.getTotalUnknown(); // saved words
			int secondary_pts = (int) (fsi.getTotalSeen() - fsi
					.getTotalUnknown()); // known words

			int max = (int) fsi.getTotalWords();

			StackedHorizontalProgressBar stackedHorizontalProgressBar = (StackedHorizontalProgressBar) view
					.findViewById(R.id.stackedhorizontalprogressbar);
			stackedHorizontalProgressBar.setMax(max);
			stackedHorizontalProgressBar.setProgress(primary_pts);
			stackedHorizontalProgressBar.setSecondaryProgress(secondary_pts);

			return view;

		}
	}

}
