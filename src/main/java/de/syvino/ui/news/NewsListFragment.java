/*
 * Shows news as a card list with a category picker in the action bar, and loads further pages from
 * the web service when the list is scrolled to its end. Cached news and categories come from DBDao
 * first. WSDao requests report back through onRequestFinished and the error callbacks, which
 * append each page to mNews and, through LineFactory, to mLines, the backing list of the
 * CardLineAdapter. Picking a category, pulling to refresh or learning that newer news exist clears
 * both lists and loads again. The top card's ID and the category survive recreation through the
 * saved state, which newInstance may also hand in.
 */
package de.syvino.ui.news;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.Toast;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;

import de.syvino.R;
import de.syvino.aux.Tools;
import de.syvino.data.dao.DBDao;
import de.syvino.data.dao.WSDao;
import de.syvino.data.model.News;
import de.syvino.data.model.NewsCategory;
import de.syvino.data.network.requestmanager.MyRequestFactory;
import de.syvino.ui.navigation.BaseActivity;
import de.syvino.ui.navigation.BaseFragment;
import de.syvino.ui.navigation.MainActivity;
import de.syvino.ui.widget.cardlist.Card;
import de.syvino.ui.widget.cardlist.CardLineAdapter;
import de.syvino.ui.widget.cardlist.Line;
import de.syvino.ui.widget.cardlist.LineFactory;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import uk.co.senab.actionbarpulltorefresh.extras.actionbarcompat.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class NewsListFragment extends BaseFragment
		implements RequestManager.RequestListener, ActionBar.OnNavigationListener, CardLineAdapter.OnCardClickListener, OnRefreshListener {

	private static final String KEY_TOP_CARD_ID = "NewsListFragment.topCardId";
	private static final String KEY_CATEGORY = "NewsListFragment.category";
	private static final String ARG_SECTION_NUMBER = "section_number";
	private static final String SCREEN_NAME = "News List Screen";

	private boolean mLoadingNews = false;
	/**
	 * Empty until a category is selected or restored. Each news result's category is compared with
	 * it so that pages of an earlier category are dropped.
	 */
	private String mCurrentCategoryId = "";
	/**
	 * Taken from the "last_page" flag of each page. While true, scrolling requests no more pages.
	 */
	private boolean mIsLastPage = false;
	private ListView mListView;
	/**
	 * Its size is the offset of the next page request, so it must hold exactly the items loaded
	 * for the current category.
	 */
	private List<News> mNews = new ArrayList<News>();
	private List<NewsCategory> mCategories;
	private CategorySpinnerAdapter mSpinnerAdapter;
	/**
	 * Read from the saved state, used once by initList to scroll back to that card, then cleared.
	 */
	private String mTopCardId;
	private CardLineAdapter mAdapter;
	/**
	 * Shared with mAdapter, so clearing it and notifying the adapter empties the visible list.
	 */
	private ArrayList<Line> mLines = new ArrayList<Line>();
	private View mLoadingFooterView;
	public PullToRefreshLayout mPullToRefreshLayout;
	
	/**
	 * The section number goes into the arguments so onAttach can report it. The external bundle is
	 * used once by onCreateView in place of its own saved state.
	 */
	public static NewsListFragment newInstance(int sectionNumber, Bundle externalSavedInstanceState) {
		NewsListFragment fragment = new NewsListFragment();
		Bundle args = new Bundle();
		args.putInt(ARG_SECTION_NUMBER, sectionNumber);
		fragment.setArguments(args);
		fragment.mExternalSavedInstanceState = externalSavedInstanceState;
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The fragment is not retained across recreation, so lists and flags come back only
		// through the saved bundle and a new load.
		setRetainInstance(false);
		setHasOptionsMenu(true);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		((BaseActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		inflater.inflate(R.menu.main, menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View view = inflater.inflate(R.layout.fragment_news_list, null);
		
		// A handed-in state takes precedence and is dropped after use, so a later onCreateView
		// reads the framework's bundle instead.
		if (mExternalSavedInstanceState != null) {
			savedInstanceState = mExternalSavedInstanceState;
			mExternalSavedInstanceState = null;
		}
		
		mListView = (ListView) view.findViewById(R.id.news_listView);
		// Only inflated here; initList adds it to the list once the first lines exist.
		mLoadingFooterView = inflater.inflate(R.layout.list_loadingfooter, null, false);
		
		
		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_TOP_CARD_ID)){
			mTopCardId = savedInstanceState.getString(KEY_TOP_CARD_ID);
		}

		if(savedInstanceState != null && savedInstanceState.containsKey(KEY_CATEGORY)){
			mCurrentCategoryId = savedInstanceState.getString(KEY_CATEGORY);
		}
		
		Log.d("POS",""+mTopCardId);
		
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
	    super.onViewCreated(view, savedInstanceState);
	    mPullToRefreshLayout = (PullToRefreshLayout) view.findViewById(R.id.ptr_layout);

	    // The whole layout reacts to the pull gesture, and onRefreshStarted receives it.
	    ActionBarPullToRefresh.from(getActivity())
	            .allChildrenArePullable()
	            .listener(this)
	            .setup(mPullToRefreshLayout);
	}
	
	@Override
    public void onStart() {
        super.onStart();
		EasyTracker.getInstance(this.getActivity()).send(MapBuilder.createAppView().set("&cd", SCREEN_NAME).build());
	}
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Deferred to this point because the action bar comes from the fully created activity.
		initActionBar((ActionBarActivity)getActivity());
	}
	
	/**
	 * With showProgress true the activity-wide indicator is shown; scroll paging and update
	 * reloads pass false. The offset is mNews.size() with a page size of 30, so after 60 loaded
	 * items the next request starts at item 60.
	 */
	private void getNewsFromWS(boolean showProgress){

		// mLoadingNews lets only one page request run at a time. The news page result or its
		// failure resets it.
		if(!mLoadingNews){
			
			if(showProgress){
				((MainActivity)getActivity() ).setLoadingIndicatorVisibility(true, true);
			}
			
			mLoadingNews = true;
			WSDao.getNews(mCurrentCategoryId,mNews.size(), 30, this, getActivity().getApplicationContext());
		}
	}
	
	private void getNews(){
				
		// Replaces mNews with the cached news of the current category. With no cache the first
		// page comes from the web service; otherwise the cache is shown and an update check is
		// sent, whose positive answer reloads the list.
		mNews = DBDao.getNews(mCurrentCategoryId);
		if(mNews.size() == 0){
			getNewsFromWS(true);
		}else{
			addToList(mNews);
			WSDao.checkForNewNews(mCurrentCategoryId,this,getActivity().getApplicationContext());
		}
	}

	/**
	 * Reached only through addToList while mAdapter is null, so it runs once per adapter.
	 */
	private void initList(){

		mAdapter = new CardLineAdapter(getActivity(), mLines, this);

		// The counts guard against adding the footer or header twice when initList runs again for
		// the same ListView.
		if (mListView.getFooterViewsCount() == 0) {
			mListView.addFooterView(mLoadingFooterView, null, false);
			// INVISIBLE keeps the footer's space; it turns visible only while a scroll-triggered
			// page loads.
			mLoadingFooterView.setVisibility(View.INVISIBLE);
		}
		mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
		
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			
			}		
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				
				// onScroll fires often; shouldLoadNextPage filters the calls, and the visible
				// footer it sets here blocks repeats until the page arrives.
				if (shouldLoadNextPage(firstVisibleItem,visibleItemCount,totalItemCount)){
					mLoadingFooterView.setVisibility(View.VISIBLE);
					getNewsFromWS(false);				
				}
			}
		});
		
		if ( mListView.getHeaderViewsCount() == 0 ) {
			// A blank header as tall as the action bar keeps the first line from being hidden
			// under the overlaid bar.
			View header = new View( getActivity() );
			header.setLayoutParams( new AbsListView.LayoutParams( 1, Tools.getActionBarHeight( getActivity() ) ) );
			mListView.addHeaderView( header );
		}
			
		mListView.setAdapter(mAdapter);
		
		if ( mTopCardId != null ) {
			final int size = mLines.size();
			for (int i=0; i < size; i++) {
				if ( mLines.get( i ).includesCard( mTopCardId ) ) {
					mListView.setSelectionFromTop( i+1, Tools.getActionBarHeight( getActivity() )  ); 
					break;
				}
			}
			// Cleared even when no line holds the card, so later adapter rebuilds do not jump.
			mTopCardId = null;
		}
	}
	
 
	/**
	 * Loads more only when the last item is on screen and its view ends within the list's height.
	 * For example, with first 10, visible 6 and total 16 the end is reached; the count includes
	 * header and footer. It also requires that the last page was not loaded yet, that the footer
	 * is hidden and that no loading indicator is showing.
	 */
	protected boolean shouldLoadNextPage(int firstVisibleItem, int visibleItemCount, int totalItemCount) {
		
		if(getActivity() != null && !getActivity().isFinishing()){
			
	        final boolean loadMore =
	            ((firstVisibleItem + visibleItemCount) == totalItemCount)
	            &&  mListView.getChildAt(visibleItemCount - 1) != null
	            &&  mListView.getChildAt(visibleItemCount - 1).getBottom() <= mListView.getHeight();

		    final boolean isBusy = getLoadingIndicatorVisibility();
	        
	        return loadMore && !mIsLastPage && mLoadingFooterView.getVisibility() != View.VISIBLE && !isBusy;
		}else{
			return false;
		}
	}
	
    private void initActionBar(ActionBarActivity activity){
        final ActionBar actionBar = activity.getSupportActionBar();
        // List navigation mode turns the action bar title into the category spinner.
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_LIST);
        mCategories = DBDao.getNewsCategories();
        // With no cached categories, a single fallback entry gives the spinner something to show
        // until the server's list arrives.
        if(mCategories.size() == 0){
        	mCategories.add(new NewsCategory("all", "Alle News"));
        }
        mSpinnerAdapter = new CategorySpinnerAdapter(getActivity(), mCategories);
        actionBar.setListNavigationCallbacks(mSpinnerAdapter, this);
        // A category restored after a turn stays picked instead of the list's first entry.
        for (int i = 0; i < mCategories.size(); i++) {
            if (mCategories.get(i).categoryId.equals(mCurrentCategoryId)) {
                actionBar.setSelectedNavigationItem(i);
            }
        }
        // The answer to this request replaces mCategories in onRequestFinished.
        WSDao.getNewsCategories(this, activity.getApplicationContext());
    }
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// This position counts the header too.
		int index = mListView.getFirstVisiblePosition();
		
		// The ID of the first card in the top line is saved rather than the index, so that
		// initList can find the same card again. List position index + 1 holds line index, the
		// line under the overlaid action bar that initList restores there; with the last line on
		// top, that is the last line.
		if(mAdapter != null && !mAdapter.isEmpty()){
			
			Line currentLine = mAdapter.getItem(Math.min(index, mAdapter.getCount() - 1));
			Card topCard = currentLine.getCards().get(0);
			outState.putString(KEY_TOP_CARD_ID, topCard.getId());
		}
		// The category is saved even when the list is empty.
		outState.putString(KEY_CATEGORY, mCurrentCategoryId);
	}
	
	@Override
	public void onRequestFinished(Request request, Bundle resultData) {
		
		// The && order makes removeRequest run only for this request type. A request WSDao no
		// longer tracks is ignored.
		if(request.getRequestType() == MyRequestFactory.REQUEST_TYPE_GET_NEWS_CATEGORIES && WSDao.removeRequest( request )) {
			
			if(getActivity() != null && !getActivity().isFinishing()){
				String result = resultData.getString(MyRequestFactory.KEY_NEWSCATEGORIES);
				JSONArray jsonArray;
				try {
					jsonArray = new JSONArray(result);
					// Refilled in place from the "id" and "title" of each element, then the
					// spinner is notified. A parse error is only logged, and categories parsed
					// before it stay.
					mCategories.clear();
					for(int i = 0; i < jsonArray.length(); i++){
						JSONObject jsonObject = jsonArray.getJSONObject(i);
						mCategories.add(new NewsCategory(jsonObject.getString("id"),jsonObject.getString("title")));
					}
					
					mSpinnerAdapter.notifyDataSetChanged();
					
					// If nothing is shown and no page is pending, the server's first category
					// becomes current and loads.
					if(mCategories.size() > 0 && mNews.size() == 0 && !mLoadingNews){
						mCurrentCategoryId = mCategories.get(0).categoryId;
						getNews();
					}	
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}else if (request.getRequestType() == MyRequestFactory.REQUEST_TYPE_GET_NEWS && WSDao.removeRequest( request )) {
			
			if(getActivity() != null && !getActivity().isFinishing()){
				
				// Reset before the category check, so a result for an earlier category also frees
				// the flag.
				mLoadingNews = false;
				setLoadingIndicatorVisibility(false, true);
				
				// A page of a category picked before is dropped, and the picked one loads its first
				// page if it shows nothing yet.
				if (!mCurrentCategoryId.equals(request.getString("GetNewsOperation:categoryId"))) {
					mLoadingFooterView.setVisibility(View.INVISIBLE);
					if (mNews.isEmpty()) {
						getNewsFromWS(true);
					}
					return;
				}
				
				String result = resultData.getString(MyRequestFactory.KEY_JSON_REPLY);
				
				try {
					JSONObject object = new JSONObject(result);
					// A missing "last_page" or "items" key throws JSONException, and then nothing
					// is appended.
					mIsLastPage = object.getBoolean("last_page");
					JSONArray jsonArray = object.getJSONArray("items");
					
					Type listType = new TypeToken<List<News>>(){}.getType();
					// Maps snake_case JSON names onto the camelCase fields of News.
					Gson gson = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES).create();
					ArrayList<News> dataNews = gson.fromJson(jsonArray.toString(), listType);
					// Appending advances mNews.size(), the offset of the next page request.
					mNews.addAll(dataNews);
					
					addToList(dataNews);
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				// Hidden whether or not parsing succeeded.
				mLoadingFooterView.setVisibility(View.INVISIBLE);	
			}						
		}else if (request.getRequestType() == MyRequestFactory.REQUEST_TYPE_NEWS_CHECKFORUPDATE && WSDao.removeRequest( request )) {
			
			// This branch runs even if the activity is finishing.
			boolean thereAreNewNews = resultData.getBoolean(MyRequestFactory.KEY_NEW_NEWS);
			
			if(thereAreNewNews){
				
				if(mAdapter != null){
					// mNews is cleared so the reload starts again at offset 0.
					mNews.clear();
					mLines.clear();
					mAdapter.notifyDataSetChanged();
				}				

				getNewsFromWS(false);
			}
		}
	}

	/**
	 * The new lines are appended. The first call builds the adapter and list, and later calls only
	 * notify the adapter.
	 */
	private void addToList(List<News> news){
		
		mLines.addAll(LineFactory.createNewsLines(news,getActivity()));
		
		if(mAdapter == null){
			initList();
		}else{
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onRequestConnectionError(Request request,
			int statusCode) {
		
		if ( WSDao.removeRequest( request ) ) {
			if(getActivity() != null && !getActivity().isFinishing()){
				// A failed news load with nothing shown offers a retry button for the same
				// request. With news on screen, the load state is reset and a toast is shown
				// instead. Other request types are ignored.
				if ( request.getRequestType() == MyRequestFactory.REQUEST_TYPE_GET_NEWS && (mAdapter == null || mAdapter.isEmpty()) ) {
					((MainActivity)getActivity()).showRetryButton(null, request, this);
				}else if(request.getRequestType() == MyRequestFactory.REQUEST_TYPE_GET_NEWS){
					mLoadingNews = false;
					mLoadingFooterView.setVisibility(View.INVISIBLE);
					setLoadingIndicatorVisibility(false, true);
					Toast.makeText(getActivity(), R.string.error_no_connection_toast, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	public void onRequestDataError(Request request) {
		// A malformed answer is handled like a failed one, so a page load never stays pending.
		onRequestConnectionError(request, 0);
	}	

	/**
	 * Custom errors are ignored.
	 */
	@Override
	public void onRequestCustomError(Request request,
			Bundle resultData) {
		
	}

	@Override
	public boolean onNavigationItemSelected(int itemPosition,
			long itemId) {
		
		// The position indexes mCategories, the list the spinner was built on.
		NewsCategory selectedCategory = mCategories.get(itemPosition);
		mCurrentCategoryId = selectedCategory.categoryId;
		// Lists are cleared only once an adapter exists; getNews then replaces mNews with the new
		// category's cache.
		if(mAdapter != null){
			mAdapter.clear();
			mNews.clear();
			mLines.clear();
			mAdapter.notifyDataSetChanged();
		}
		getNews();
		
		return true;
	}

	@Override
	public void onClick(Card card, View view) {
		// Opens the card's intent, animated from the clicked view.
		Tools.startActivityWithAnimation( getActivity(), view, card.getOpenIntent( getActivity() ) );
	}

	@Override
	public void onRefreshStarted(View view) {
		
        // Create a Post Delayed Runnable to disable the Refreshing
        Handler handler = new Handler();
        // The pull spinner is dismissed after 300 ms, whether or not the reload has finished.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
            	mPullToRefreshLayout.setRefreshing(false);
            }
        }, 300);
        
        // Without an adapter, a refresh only dismisses the spinner.
        if ( mAdapter != null ) {
        	
            // Fades the list to transparent and shrinks it to 85% around its center over 200 ms.
            AnimationSet anim = new AnimationSet( getActivity(), null );
            AlphaAnimation a = new AlphaAnimation( 1f, 0f );
            a.setDuration( 200 );
            anim.addAnimation( a );
            ScaleAnimation s = new ScaleAnimation( 1f, 0.85f, 1f, 0.85f, 
            		Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f );
            s.setDuration( 200 );
            
            anim.addAnimation( s );
            
            anim.setAnimationListener( new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) { }
				@Override
				public void onAnimationRepeat(Animation animation) { }
				@Override
				public void onAnimationEnd(Animation animation) {
						
					// If the first page has not arrived when the animation ends, the emptied list
					// is shown now. Otherwise addToList has already notified the adapter.
					if (mLines.isEmpty()) {
						mAdapter.notifyDataSetChanged();
					}
				}
			} );
        	
            // Clearing before the request makes it start at offset 0.
            mNews.clear();
            mLines.clear();
            getNewsFromWS(true);
            mListView.startAnimation( anim );
        }
    }
}
