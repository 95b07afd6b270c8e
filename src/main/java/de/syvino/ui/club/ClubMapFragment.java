/*
 * Shows clubs as clustered markers on an embedded MapView and opens a sliding detail panel for the
 * club whose marker is tapped. The MapView gets its lifecycle calls forwarded by hand.
 * onViewCreated sets up the panel, the child ClubDetailFragment and the map, then either fills the
 * clusterer at once from DBDao or waits for the WSDao clubs request. onRequestFinished reloads
 * clubs and either builds the ClusterManager or refreshes it. Geofences are added from both that
 * callback and the LocationClient's onConnected, and addGeofences acts only once the client is
 * connected and clubs are loaded.
 */
package de.syvino.ui.club;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.SearchManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.SearchView;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import butterknife.InjectView;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;
import com.google.analytics.tracking.android.EasyTracker;
import com.google.analytics.tracking.android.MapBuilder;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.LocationClient;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapView;
import com.google.android.gms.maps.MapsInitializer;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.ui.IconGenerator;

import de.syvino.R;
import de.syvino.aux.Tools;
import de.syvino.data.dao.DBDao;
import de.syvino.data.dao.WSDao;
import de.syvino.data.model.Club;
import de.syvino.data.network.requestmanager.MyRequestFactory;
import de.syvino.ui.navigation.BaseActivity;
import de.syvino.ui.navigation.BaseFragment;
import de.syvino.ui.navigation.MainActivity;
import de.syvino.ui.widget.SlidingUpPanelLayout;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class ClubMapFragment extends BaseFragment implements
        RequestManager.RequestListener, GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener,
        LocationClient.OnAddGeofencesResultListener,
        ClusterManager.OnClusterClickListener<Club>,
        ClusterManager.OnClusterItemClickListener<Club>,
        ClubDetailFragment.ClubFragmentHost,
        GoogleMap.OnMapClickListener {

    /**
     * Argument key written by newInstance and read in onAttach to report the section to the
     * hosting BaseActivity.
     */
    private static final String ARG_SECTION_NUMBER = "section_number";
    /**
     * Analytics screen name sent on start and when the panel collapses; an expanded panel reports
     * ClubDetailFragment's name instead.
     */
    private static final String SCREEN_NAME = "Club Map Screen";

    /**
     * The map and curtain are also assigned by findViewById in onCreateView, and the panel in
     * onViewCreated; initItemClusterer hides the curtain once markers exist.
     */
    @InjectView(R.id.mapCurtain)
    View mMapCurtain;

    @InjectView(R.id.map)
    MapView mMapView;

    @InjectView(R.id.slidingPanel)
    SlidingUpPanelLayout mSlidingPanel;

    @InjectView(R.id.clubDetailFragment)
    FrameLayout mClubDetailContainer;

    /**
     * Null until setUpMapIfNeeded obtains it from the MapView; onCreateView resets it for each new
     * view.
     */
    private GoogleMap mMap;
    /**
     * Cached query result for the current filter; null means getClubs queries DBDao again.
     * onRequestFinished, the error callbacks and showLocations read it directly, so getClubs must
     * have run first, as onViewCreated does.
     */
    List<Club> mClubs;

    /**
     * Null until initItemClusterer; setActionVisibility uses that to decide whether filter and
     * search are shown, and reloadClubs needs it set.
     */
    private ClusterManager<Club> mClusterManager;

    /**
     * Passed to DBDao.getClubs; the two filter menu items change it and reload only when the value
     * actually flips.
     */
    private boolean mFilterPublic = false;

    /**
     * Rebuilt from mClubs on each addGeofences call; it is cleared first so repeated calls do not
     * add the same clubs twice.
     */
    private ArrayList<Geofence> mCurrentGeofences = new ArrayList<Geofence>();

    /**
     * Created and connected in onCreate, disconnected in onDestroy; navigation and
     * getLastKnownLocation act only while it is connected.
     */
    LocationClient mLocationClient; // google play services

    /**
     * Set by a marker tap and cleared by a map tap that hides the panel; the panel listener reads
     * its coordinates, so the panel must only open with a club selected.
     */
    private Club mSelectedClub = null;
    /**
     * Child fragment shown in the panel, found again by tag after recreation.
     */
    ClubDetailFragment mClubDetailFragment;
    LayoutInflater mInflater;

    /**
     * Null until onCreateOptionsMenu runs; setActionVisibility skips its work while it is null.
     */
    private Menu mMenu;

    /**
     * Anchored and expanded states both tell the detail fragment it is expanded, but only a full
     * expansion reports analytics and shifts the camera.
     */
    private SlidingUpPanelLayout.SimplePanelSlideListener mPanelListener = new SlidingUpPanelLayout.SimplePanelSlideListener() {
        @Override
        public void onPanelAnchored(View panel) {
            super.onPanelAnchored(panel);
            mClubDetailFragment.onExpanded();
        }

        @Override
        public void onPanelExpanded(View panel) {
            super.onPanelExpanded(panel);
            mClubDetailFragment.onExpanded();
            EasyTracker.getInstance(getActivity()).send(
                    (MapBuilder.createAppView()).set("&cd", ClubDetailFragment.SCREEN_NAME).build());
            // Refocus map
            Projection proj = mMap.getProjection();
            // Shifts the camera centre to a point below the club. The club's screen point is moved
            // down by a third of the panel height and converted back. With a 1200 px panel, the
            // centre lands 400 px below the club, so the club shows 400 px above the middle.
            LatLng ll =  new LatLng(mSelectedClub.getLatitude(), mSelectedClub.getLongitude());
            Point p = proj.toScreenLocation(ll);
            p.y += mSlidingPanel.getHeight() / 3; // Move one third up
            ll = proj.fromScreenLocation(p);
            CameraUpdate cam = CameraUpdateFactory.newLatLng(ll);
            mMap.animateCamera(cam);
        }

        @Override
        public void onPanelCollapsed(View panel) {
            super.onPanelCollapsed(panel);
            mClubDetailFragment.onCollapsed();
            EasyTracker.getInstance(getActivity()).send(
                    (MapBuilder.createAppView()).set("&cd", SCREEN_NAME).build());
            // Refocus map
            LatLng ll = new LatLng(mSelectedClub.getLatitude(), mSelectedClub.getLongitude());
            CameraUpdate cam = CameraUpdateFactory.newLatLng(ll);
            mMap.animateCamera(cam);
        }
    };

    /**
     * The caller's bundle is kept on the fragment and used once in onCreateView in place of the
     * framework's saved state.
     */
    public static ClubMapFragment newInstance(int sectionNumber, Bundle externalSavedInstanceState) {
        ClubMapFragment fragment = new ClubMapFragment();
        Bundle args = new Bundle();

        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);

        fragment.mExternalSavedInstanceState = externalSavedInstanceState;
        return fragment;
    }

    public ClubMapFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mInflater = inflater;
        View v = inflater.inflate(R.layout.fragment_map, container, false);

        // The external state wins over the framework's and is cleared, so a later recreation uses
        // the framework bundle.
        if (mExternalSavedInstanceState != null) {
            savedInstanceState = mExternalSavedInstanceState;
            mExternalSavedInstanceState = null;
        }

        Bundle mapState = null;
        // Only the "map_state" entry goes to the MapView. Saved state without that key yields an
        // empty bundle, and no saved state at all yields null.
        if (savedInstanceState != null) {
            mapState = new Bundle();
            if (savedInstanceState.containsKey("map_state")) {
                mapState.putParcelable("map_state", savedInstanceState.getParcelable("map_state"));
            }
        }

        mMapView = (MapView) v.findViewById(R.id.map);
        // The MapView needs its lifecycle forwarded; onCreate is here, and resume, pause, save,
        // destroy and low memory follow below.
        mMapView.onCreate(mapState);
        // A new view brings a new map, which setUpMapIfNeeded fetches again.
        mMap = null;

        mMapCurtain = v.findViewById(R.id.mapCurtain);

        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        EasyTracker.getInstance(getActivity()).send(
                (MapBuilder.createAppView()).set("&cd", SCREEN_NAME).build());
    }

    @Override
    public void onResume() {
        // The map is resumed and obtained before the my-location layer is turned on. onPause turns
        // the layer off before pausing the view.
        mMapView.onResume();
        setUpMapIfNeeded();
        mMap.setMyLocationEnabled(true);
        super.onResume();
    }

    @Override
    public void onPause() {
        mMap.setMyLocationEnabled(false);
        mMapView.onPause();
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        mMapView.onSaveInstanceState(outState);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        mMapView.onDestroy();
        // Ends the connection opened in onCreate, in the same lifecycle pair.
        mLocationClient.disconnect();
    }

    @Override
    public void onLowMemory() {
        mMapView.onLowMemory();
        super.onLowMemory();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        ((BaseActivity) activity).onSectionAttached(getArguments().getInt(ARG_SECTION_NUMBER));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The fragment is not retained, so every recreation runs onCreate again with a new
        // LocationClient.
        this.setRetainInstance(false);
        setHasOptionsMenu(true);

        // connect is asynchronous; the result arrives in onConnected or onConnectionFailed on this
        // fragment.
        mLocationClient = new LocationClient(this.getActivity(), this, this);
        mLocationClient.connect();
    }

    /**
     * Loads lazily; reloadClubs sets mClubs to null to force a fresh query with the current
     * filter.
     */
    private List<Club> getClubs() {
        if (mClubs == null) {
            mClubs = DBDao.getClubs(mFilterPublic);
        }
        return mClubs;
    }

    /**
     * The cursor needs "lat" and "lng" columns and must start before the first row. With exactly
     * one row, the club at exactly that position is opened as if its marker were tapped. With no
     * row, such as a search without a match, the camera stays where it is.
     */
    public void showLocations(Cursor cursor) {
        if (cursor.getCount() == 0) {
            return;
        }
        // Select the club, if only 1 location
        if ((cursor.getCount() == 1)) {
            // Moves from before the first row onto the single row.
            cursor.moveToNext();
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lng = cursor.getDouble(cursor.getColumnIndex("lng"));

            // Compares coordinates with exact double equality against the cached clubs, so a row
            // only selects a club whose stored position matches bit for bit.
            for (Club item : mClubs) {
                if (item.getLatitude() == lat && item.getLongitude() == lng) {
                    onClusterItemClick(item);
                    return; // done
                }
            }
            // not found item, rewind cursor
            cursor.moveToPrevious();
            // fallback to focus on location
        }

        // Else add items to map and zoom
        double latMin = Double.MAX_VALUE;
        double lngMin = Double.MAX_VALUE;
        double latMax = -Double.MAX_VALUE;
        double lngMax = -Double.MAX_VALUE;

        while (cursor.moveToNext()) {
            double lat = cursor.getDouble(cursor.getColumnIndex("lat"));
            double lng = cursor.getDouble(cursor.getColumnIndex("lng"));
            latMin = Math.min(latMin, lat);
            lngMin = Math.min(lngMin, lng);
            latMax = Math.max(latMax, lat);
            lngMax = Math.max(lngMax, lng);
        }

        LatLng sw = new LatLng(latMin, lngMin);
        LatLng ne = new LatLng(latMax, lngMax);

        CameraUpdate cu;
        // Distinct corners are fitted with 64 dip padding. A single point cannot form useful
        // bounds, so the zoom is clamped instead: below 8 it becomes 10 (zoom 5 goes to 10), above
        // 12 it becomes 13, and in between the camera only pans.
        if (!sw.equals(ne)) {
            LatLngBounds bounds = new LatLngBounds(sw, ne);
            cu = CameraUpdateFactory.newLatLngBounds(bounds, Tools.dipToPixels(getActivity(), 64));

        } else if (mMap.getCameraPosition().zoom < 8f) {
            cu = CameraUpdateFactory.newLatLngZoom(sw, 10f);
        } else if (mMap.getCameraPosition().zoom > 12f) {
            cu = CameraUpdateFactory.newLatLngZoom(sw, 13f);
        } else {
            cu = CameraUpdateFactory.newLatLng(sw);
        }
        mMap.animateCamera(cu);
    }

    @Override
    public boolean onBackPressed() {
        // An open panel is collapsed and the back press consumed; otherwise the base class
        // decides.
        if (mSlidingPanel.isAnchored() || mSlidingPanel.isExpanded()) {
            mSlidingPanel.collapsePane();
            return true;
        }
        return super.onBackPressed();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Height in pixels the panel keeps visible when collapsed.
        int panelHeight = getResources().getDimensionPixelSize(R.dimen.club_sliding_panel_offset);

        mSlidingPanel = (SlidingUpPanelLayout) view.findViewById(R.id.slidingPanel);
        mSlidingPanel.setPanelSlideListener(mPanelListener);
        // The panel starts hidden until a marker is tapped. Its top inset is a quarter of the
        // display height, for example 480 px on a 1920 px tall display.
        mSlidingPanel.hidePane();
        mSlidingPanel.setPanelInsetTop(Tools.getDisplaySize(getActivity()).y / 4);  // Quarter of the screen
        mSlidingPanel.setPanelHeight(panelHeight);

        FragmentManager fm = getChildFragmentManager();
        // An existing child fragment is reused by tag, but the host is set again because this
        // fragment instance may be new.
        mClubDetailFragment = (ClubDetailFragment) fm.findFragmentByTag("ClubDetailFragment");
        if (mClubDetailFragment == null) {
            mClubDetailFragment = ClubDetailFragment.newInstance();
        }
        mClubDetailFragment.setClubFragmentHost(this);
        FragmentTransaction transaction = fm.beginTransaction();
        transaction.replace(R.id.clubDetailFragment, mClubDetailFragment, "ClubDetailFragment").commit();
        // Runs the replace at once so the detail fragment is attached before a marker tap calls
        // setClub.
        fm.executePendingTransactions();

        // mMap must be obtained here because the following lines use it.
        setUpMapIfNeeded();

        // Hide standard zoom
        mMap.getUiSettings().setZoomControlsEnabled(false);

        // Fix action bar padding
        TypedValue tv = new TypedValue();
        // Top map padding equal to the theme's action bar height moves map controls and the camera
        // centre below it.
        if (getActivity().getTheme().resolveAttribute(R.attr.actionBarSize, tv, true)) {
            int actionBarHeight = TypedValue.complexToDimensionPixelSize(tv.data, getResources().getDisplayMetrics());
            mMap.setPadding(0, actionBarHeight, 0, 0);
        }

        // With local clubs, markers appear at once without moving the camera and the service
        // refresh runs behind them. With none, only the request starts and the loading indicator
        // shows; onRequestFinished then builds the clusterer and zooms to all clubs.
        if (getClubs().size() > 0) {
            // fill map instant (local db first)
            ((MainActivity) this.getActivity()).setLoadingIndicatorVisibility(false, false);
            // Show clubs without moving the camera
            initItemClusterer(false);
            // Update in background
            WSDao.updateClubs(this, getActivity().getApplicationContext());
        } else {
            // Query service
            WSDao.updateClubs(this, getActivity().getApplicationContext());
            ((MainActivity) this.getActivity()).setLoadingIndicatorVisibility(true, false);
        }
    }

    private void setUpMapIfNeeded() {
        // The initial camera is set only when a map is first obtained, so a resume does not reset
        // the user's view.
        if (mMap == null) {
            mMap = mMapView.getMap();
            if (mMap != null) {
                MapsInitializer.initialize(getActivity());
                double latitude = 51.289406;
                double longitude = 10.320282;
                mMap.moveCamera(CameraUpdateFactory.newLatLngZoom(new LatLng(latitude, longitude), 4));
            }
        }
    }

    private void animateCameraToClubs(Collection<Club> clubs) {
        // Null means all cached clubs. An empty collection, or clubs that all share one position,
        // leave the camera unchanged; a cluster of two clubs at the same spot, for example, does
        // not move it.
        if (clubs == null) {
            clubs = getClubs();
        }
        if (clubs.size() > 0) {
            double latMin = Double.MAX_VALUE;
            double lngMin = Double.MAX_VALUE;
            double latMax = -Double.MAX_VALUE;
            double lngMax = -Double.MAX_VALUE;
            for (Club club : clubs) {
                latMin = Math.min(latMin, club.getLatitude());
                lngMin = Math.min(lngMin, club.getLongitude());
                latMax = Math.max(latMax, club.getLatitude());
                lngMax = Math.max(lngMax, club.getLongitude());
            }
            LatLng sw = new LatLng(latMin, lngMin);
            LatLng ne = new LatLng(latMax, lngMax);
            if (!sw.equals(ne)) {
                LatLngBounds bounds = new LatLngBounds(sw, ne);
                // Passing the display width and height plus 100 dip padding makes the fit use the
                // screen size rather than the map view's measured size.
                CameraUpdate cu = CameraUpdateFactory.newLatLngBounds(bounds,
                        this.getResources().getDisplayMetrics().widthPixels,
                        this.getResources().getDisplayMetrics().heightPixels,
                        Tools.dipToPixels(getActivity(), 100));
                mMap.animateCamera(cu);
            }
        }
    }

    private void animateCameraToAllClubs() {
        this.animateCameraToClubs(null);
    }

    /**
     * Requires the clusterer to exist. Items are replaced with a fresh query for the current
     * filter and re-clustered without moving the camera.
     */
    private void reloadClubs() {
        mClusterManager.clearItems();
        mClubs = null;
        mClusterManager.addItems(getClubs());
        mClusterManager.cluster();
    }

    /**
     * Creates a new ClusterManager on each call and points the map's camera and marker listeners
     * at it; map taps come to this fragment. mMap must already be set.
     */
    private void initItemClusterer(boolean animateToAllClubs) {
        // Remove Curtain
        mMapCurtain.setVisibility(View.GONE);

        // Start marker clustering
        mClusterManager = new ClusterManager<Club>(getActivity(), mMap);
        mMap.setOnCameraChangeListener(mClusterManager);
        mMap.setOnMarkerClickListener(mClusterManager);
        mMap.setOnMapClickListener(this);
        mClusterManager.setOnClusterClickListener(this);
        mClusterManager.setOnClusterItemClickListener(this);

        // Add initial data
        mClusterManager.addItems(getClubs());
        // Set custom renderer
        mClusterManager.setRenderer(new ClubRenderer());

        // Zoom to all clubs if new data
        if (animateToAllClubs) {
            animateCameraToAllClubs();
        }
        // Show filter and search actions
        this.setActionVisibility();
    }

    /**
     * Called from both initItemClusterer and onCreateOptionsMenu because either one may run first;
     * each call shows or hides filter and search by whether the clusterer exists.
     */
    private void setActionVisibility() {
        if (mMenu != null) {
            mMenu.findItem(R.id.action_filter).setVisible(mClusterManager != null);
            mMenu.findItem(R.id.action_search).setVisible(mClusterManager != null);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        mMenu = menu;
        inflater.inflate(R.menu.map, mMenu);
        // Apply new SearchView
        MenuItem searchItem = menu.findItem(R.id.action_search);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        // The search view may be absent. When present, it gets the host activity's searchable
        // configuration and a custom button icon.
        if (searchView != null) {
            SearchManager searchManager = (SearchManager) getActivity().getSystemService(Context.SEARCH_SERVICE);
            searchView.setSearchableInfo(searchManager.getSearchableInfo(this.getActivity().getComponentName()));
            ImageView searchButton = (ImageView) searchView.findViewById(R.id.search_button);
            searchButton.setImageResource(R.drawable.ic_search_default);
        }
        this.setActionVisibility();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handle item selection
        switch (item.getItemId()) {
            // Both filter cases update the check mark and filter icon every time, but query again
            // only when the filter value changes.
            case R.id.action_filter_all:
                item.setChecked(true);
                mMenu.findItem(R.id.action_filter).setIcon(R.drawable.ic_filter);
                if (mFilterPublic) {
                    mFilterPublic = false;
                    reloadClubs();
                }
                break;
            case R.id.action_filter_public:
                item.setChecked(true);
                mMenu.findItem(R.id.action_filter).setIcon(R.drawable.ic_filter_active);
                if (!mFilterPublic) {
                    mFilterPublic = true;
                    reloadClubs();
                }
                break;
        }

        // Both filter cases fall through to the base class, which decides the returned value.
        return super.onOptionsItemSelected(item);
    }

    /*
     * Receives request results
     */
    @Override
    public void onRequestFinished(Request request, Bundle resultData) {
        // Only the clubs request is handled, and only when WSDao.removeRequest returns true and
        // the activity is still alive.
        if (request.getRequestType() == MyRequestFactory.REQUEST_TYPE_GET_CLUBS
                && WSDao.removeRequest(request)
                && getActivity() != null && !getActivity().isFinishing()) {

            // Decided before mClubs is replaced. An empty cache means no markers yet, so the
            // clusterer is built and the camera zooms to all clubs; otherwise the items are reset
            // and the camera stays.
            boolean firstLoad = mClubs.isEmpty();   // determine if this is the first load
            // Get new / updated clubs
            mClubs = DBDao.getClubs(mFilterPublic);
            // If the database still has no clubs, no markers are drawn and addGeofences skips
            // because the list is empty.
            if (mClubs.size() > 0) {
                ((MainActivity) this.getActivity()).setLoadingIndicatorVisibility(false, true);

                if (firstLoad) {    // first load, zoom to all clubs
                    this.initItemClusterer(true);
                } else {    // Otherwise just reset items with current screen (current camera state)
                    this.reloadClubs();
                }
            }
            addGeofences();
        }
    }

    @Override
    public void onRequestConnectionError(Request request, int statusCode) {
        // The retry button appears only when no clubs are cached, so a failed refresh over local
        // data stays silent.
        if (WSDao.removeRequest(request)
                && this.getActivity() != null && !this.getActivity().isFinishing()
                && mClubs.size() == 0) {
            ((MainActivity) this.getActivity()).showRetryButton(null, request, this);
        }
    }

    @Override
    public void onRequestDataError(Request request) {
        // Same condition as a connection error: retry is offered only when nothing is cached.
        if (WSDao.removeRequest(request)
                && this.getActivity() != null && !this.getActivity().isFinishing()
                && mClubs.size() == 0) {
            ((MainActivity) this.getActivity()).showRetryButton(null, request, this);
        }
    }

    @Override
    public void onRequestCustomError(Request request, Bundle resultData) {
    }

    /*
     * LocationClient Callbacks
     */
    @Override
    public void onConnected(Bundle connectionHint) {
        // Geofences are requested both here and after the clubs request, so they are added
        // whichever of the two completes second.
        addGeofences();
    }

    /**
     * Adds an exit fence for each known club once the client is connected; the receiver then
     * posts the rating reminder.
     */
    private void addGeofences() {
        // Requires a connected client, a non-empty club list and an attached activity for the
        // pending intent.
        if (mLocationClient.isConnected() && mClubs != null && !mClubs.isEmpty() && getActivity() != null) {
            mCurrentGeofences.clear();
            for (Club club : mClubs) {
                mCurrentGeofences.add(club.toGeoFence());
            }
            mLocationClient.addGeofences(mCurrentGeofences,
                    GeofenceReceiver.createRequestPendingIntent(getActivity()), this);
        }
    }

    @Override
    public void onDisconnected() {
        // Not interested
    }

    /*
     * AddGeofence Callbacks
     */
    @Override
    public void onAddGeofencesResult(int statusCode, String[] geofenceRequestIds) {
    }

    /*
     * OnConnectionFailedListener Callbacks
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
    }

    /*
     * OnMapClick Listener
     */
    @Override
    public void onMapClick(LatLng point) {
        // The first tap collapses an open panel; a tap while collapsed hides it and drops the
        // selection.
        if (!mSlidingPanel.isCollapsed()) {
            mSlidingPanel.collapsePane();
        } else if (mSlidingPanel.isCollapsed()) {
            mSlidingPanel.hidePane();
            mSelectedClub = null;
        }
    }

    /*
     * ClusterManager Callbacks
     */
    @Override
    public boolean onClusterClick(Cluster<Club> cluster) {
        // Only an anchored panel is collapsed here, then the camera fits the cluster's clubs.
        // Returning true marks the tap handled.
        if (mSlidingPanel.isAnchored()) {
            mSlidingPanel.collapsePane();
        }
        animateCameraToClubs(cluster.getItems());
        return true;
    }

    @Override
    public boolean onClusterItemClick(Club clubItem) {
        // The selection and detail data are set before the panel shows, so the panel listener and
        // detail view see the new club.
        mSelectedClub = clubItem;

        // Update data for new item
        mClubDetailFragment.setClub(clubItem);

        // Show pane
        mSlidingPanel.showPane();

        // An open panel returns to its collapsed height for the newly selected club.
        if (mSlidingPanel.isAnchored() || mSlidingPanel.isExpanded()) {
            mSlidingPanel.collapsePane();
        }

        // Return false to allow MapFragment to animate to the new marker
        return false;
    }

    /*
     * Club Fragment Host
     */
    @Override
    public SlidingUpPanelLayout getSlidingUpPanelLayout() {
        return mSlidingPanel;
    }

    @Override
    public void startNavigationToClub(Club club) {
        // Nothing happens when the client is not connected or has no fix yet.
        if (mLocationClient.isConnected()) {
            Location location = mLocationClient.getLastLocation();
            // No location fix yet
            if (location == null) {
                return;
            }
            // Locale.US keeps decimal points in the coordinates; a German locale would print
            // "51,2" and break the comma-separated pairs.
            String uriString = String.format(Locale.US, "http://maps.google.com/maps?saddr=%f,%f&daddr=%f,%f",
                    location.getLatitude(), location.getLongitude(),
                    club.getLatitude(), club.getLongitude());

            Intent intent = new Intent(Intent.ACTION_VIEW,
                    Uri.parse(uriString));
            startActivity(intent);
        }
    }

    @Override
    public Location getLastKnownLocation() {
        // Null when not connected, or when the client has no last location.
        return mLocationClient.isConnected() ? mLocationClient.getLastLocation(): null;
    }

    /**
     * Draws rating pins for single clubs and pin icons with the club count for clusters.
     */
    private class ClubRenderer extends DefaultClusterRenderer<Club> {

        /**
         * Markers are drawn from resources or the drawn cluster bitmaps below.
         */
        private final IconGenerator mIconGenerator = new IconGenerator(getActivity().getApplicationContext());
        private final IconGenerator mClusterIconGenerator = new IconGenerator(getActivity().getApplicationContext());

        /**
         * Fill paint whose colour is set before each circle is drawn.
         */
        Paint circlePaint = new Paint() {{
            setAntiAlias(true);
            setStyle(Style.FILL);
        }};
        /**
         * Centred bold text paint; the constructor sets its colour, and the cluster ring copies
         * it.
         */
        Paint fontPaint = new Paint() {{
            setAntiAlias(true);
            setStyle(Style.FILL);
            setAlpha(255);
            setTextAlign(Align.CENTER);
            setTypeface(Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD));
        }};

        /**
         * Cached base icons, one per size band: under 10, under 100, under 1000, and the rest.
         * Only the circle depends on the band, so each is created once from the first size seen in
         * it.
         */
        private Bitmap mClusterSmall;
        private Bitmap mClusterMedium;
        private Bitmap mClusterBig;
        private Bitmap mClusterLarge;

        public ClubRenderer() {
            super(getActivity().getApplicationContext(), mMap, mClusterManager);

            fontPaint.setColor(getResources().getColor(R.color.primary_green));
        }

        @Override
        protected void onBeforeClusterItemRendered(Club club, MarkerOptions markerOptions) {
            // Draw a single club.

            // Create icon based on rating
            switch ((int) club.getRating()) {
                case 1:
                    markerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_pin_1));
                    break;
                case 2:
                    markerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_pin_2));
                    break;
                case 3:
                    markerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_pin_3));
                    break;
                case 4:
                    markerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_pin_4));
                    break;
                case 5:
                    markerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_pin_5));
                    break;
                default:
                    markerOptions.icon(BitmapDescriptorFactory
                            .fromResource(R.drawable.ic_map_pin_0));
            }

            // Focus Point
            markerOptions.anchor(0.5f, 0.805f);
        }

        @Override
        protected void onBeforeClusterRendered(Cluster<Club> cluster, MarkerOptions markerOptions) {
            // Draw a cluster of clubs with its size.
            // Icons need the activity for dip conversion. Once it is detached, the marker keeps
            // its default icon.
            if (getActivity() != null) {
                // Each cluster gets a fresh bitmap with its count drawn on the cached base,
                // anchored at its own tip.
                markerOptions.icon(BitmapDescriptorFactory.fromBitmap(getClusterBitmap(cluster.getSize())));
                // Focus Point
                markerOptions.anchor(0.427f, 0.894f);
            }
        }

        /**
         * Picks the cached base icon for the band of size and creates it on first use.
         */
        private Bitmap getClusterIconForSize(int size) {
            Bitmap clusterIconBitmap;
            if (size < 10) {
                if (mClusterSmall == null) {
                    mClusterSmall = createClusterIconForSize(size);
                }
                clusterIconBitmap = mClusterSmall;

            } else if (size < 100) {
                if (mClusterMedium == null) {
                    mClusterMedium = createClusterIconForSize(size);
                }
                clusterIconBitmap = mClusterMedium;
            } else if (size < 1000) {
                if (mClusterBig == null) {
                    mClusterBig = createClusterIconForSize(size);
                }
                clusterIconBitmap = mClusterBig;

            } else {
                if (mClusterLarge == null) {
                    mClusterLarge = createClusterIconForSize(size);
                }
                clusterIconBitmap = mClusterLarge;
            }
            return clusterIconBitmap;
        }

        /**
         * Creates a bitmap for a generic cluster image.
         *
         * @param size number of clubs in the cluster, selects the circle size.
         * @return Bitmap containing the image.
         */
        private Bitmap createClusterIconForSize(int size) {

            BitmapFactory.Options options = new BitmapFactory.Options();

            Resources r =  getResources();

            // Canvas needs a mutable bitmap. Decoding mutable is possible from Honeycomb on, and
            // an immutable result is copied as ARGB_8888.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                options.inMutable = true;
            }
            Bitmap bitmap = BitmapFactory.decodeResource(r, R.drawable.ic_map_pincluster, options);
            if (!bitmap.isMutable()) {
                bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            }
            Canvas canvas = new Canvas(bitmap);

            int fontSize;   // in dip
            float radius;
            // The radius in dip is truncated to an int before conversion: 18 × 0.6 gives 10, 16 ×
            // 0.8 gives 12, 14 × 1.0 gives 14 and 12 × 1.3 gives 15.
            if (size < 10) {
                fontSize = 18;
                radius = fontSize * 0.6f;
            } else if (size < 100) {
                fontSize = 16;
                radius = fontSize * 0.8f;
            } else if (size < 1000) {
                fontSize = 14;
                radius = fontSize * 1.0f;
            } else {
                fontSize = 12;
                radius =  fontSize * 1.3f;
            }
            radius = Tools.dipToPixels(getActivity(), (int) radius);

            float circleBorderWidth = Tools.dipToPixels(getActivity(), 2);

            circlePaint.setColor(fontPaint.getColor());
            // Both circles share a centre inset from the bottom-right corner by radius, border and
            // one pixel. The coloured disc is larger by the 2 dip border, and the white disc on
            // top leaves a ring.
            canvas.drawCircle(bitmap.getWidth() - radius - 1 - circleBorderWidth, bitmap.getHeight() - radius - 1 - circleBorderWidth,// x , y
                    radius + circleBorderWidth,
                    circlePaint);

            circlePaint.setColor(Color.WHITE);
            canvas.drawCircle(bitmap.getWidth() - radius - 1 - circleBorderWidth, bitmap.getHeight() - radius - 1 - circleBorderWidth,// x , y
                    radius,
                    circlePaint);

            return bitmap;

        }

        /**
         * The same size bands as createClusterIconForSize put the count at the circle's centre.
         */
        @SuppressLint("NewApi")
        private Bitmap getClusterBitmap(int size) {
            Bitmap bitmap = getClusterIconForSize(size);
            // The cached base is shared, so the count is drawn on a copy; drawing on the base
            // would stack digits from earlier clusters.
            bitmap = bitmap.copy(Bitmap.Config.ARGB_8888, true);
            Canvas canvas = new Canvas(bitmap);

            int fontSize; // in dip
            float radius; // in dip
            if (size < 10) {
                fontSize = 18;
                radius = fontSize * 0.6f;
            } else if (size < 100) {
                fontSize = 16;
                radius = fontSize * 0.8f;
            } else if (size < 1000) {
                fontSize = 14;
                radius = fontSize * 1.0f;
            } else {
                fontSize = 12;
                radius =  fontSize * 1.3f;
            }
            radius = Tools.dipToPixels(getActivity(), (int) radius);
            fontSize = Tools.dipToPixels(getActivity(), fontSize);
            // The shared paint's size is set on every call because bands use different font sizes.
            fontPaint.setTextSize(fontSize);

            float circleBorderWidth = Tools.dipToPixels(getActivity(), 2);

            // x is the circle centre. The baseline sits a third of the font size, in integer
            // pixels, plus one pixel below the circle centre, which roughly centres the digits
            // vertically.
            canvas.drawText(String.valueOf(size), bitmap.getWidth() - radius - 1 - circleBorderWidth,
                    bitmap.getHeight() - radius + ((fontSize / 3)) - circleBorderWidth, fontPaint);

            return bitmap;
        }

        @Override
        protected boolean shouldRenderAsCluster(Cluster cluster) {
            // Render as cluster only with more than one club.
            return cluster.getSize() > 1;
        }
    }
}
