package de.syvino.ui.navigation;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.activeandroid.query.Select;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager;

import de.syvino.R;
import de.syvino.data.dao.WSDao;
import de.syvino.data.model.Club;
import de.syvino.ui.widget.MapleLoadingIndicator;

import java.util.Date;

/**
 * Base for the screens that share the navigation drawer, loading indicator, retry view and club
 * rating dialog. Subclasses get activity_base as their content view.
 */
public class BaseActivity extends ActionBarActivity implements NavigationDrawerFragment.NavigationDrawerCallbacks {

    private static final long ONE_SECOND = 1000;
    private static final long ONE_MINUTE = 1000 * 60;
    private static final long ONE_HOUR = ONE_MINUTE * 60;

    /**
     * The club id is appended to this to make one preference key per club.
     */
    private static final String PREFERENCE_CLUB_RATING_PREFIX = "Preference:rating:";

    /**
     * The fragment handling the navigation e.g. for the sections. This keeps track of the selected
     * position.
     */
    public NavigationDrawerFragment mNavigationDrawerFragment;
    public static final String KEY_POSITION = "MainActivity:position";
    /**
     * 18 hours in milliseconds: 18 * 60 * 60 * 1000 = 64,800,000. A club can be rated again on
     * this device only after this much time has passed since its last stored rating.
     */
    private static final long RATE_LIMIT = ONE_HOUR * 18; // 18 hours
    /**
     * System variables to interact with the main activity
     */
    public static final String ACTION_RATE = "MainActivity:actionRate";
    /**
     * Extra holding the club id to look up when the intent action is ACTION_RATE.
     */
    public static final String KEY_RATE_CLUB_ID = "MainActivity:rateclubid";

    /**
     * Used to store the last screen title. For use in
     * {@link #restoreActionBar()}.
     */
    private CharSequence mTitle;

    /** Active loadingIndicator. */
    private MapleLoadingIndicator mLoadingIndicator;

    /** Tracks the status of the loadingIndicator. */
    @SuppressWarnings("FieldCanBeLocal")
    private boolean mLoadingIndicatorVisible = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_base);

        mTitle = getTitle();

        // Init the accentuation of the progress indicator.
        mLoadingIndicator = (MapleLoadingIndicator) findViewById(R.id.loadingIndicator);

        initNavigationDrawer();
        // Runs at creation too, so the rating dialog also opens when the activity is started by an
        // ACTION_RATE intent; a recreation has handled it already.
        if (savedInstanceState == null) {
            handleRateIntent(getIntent());
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Keeps getIntent() returning the newest intent instead of the one that first started the
        // activity.
        setIntent(intent);
        handleRateIntent(intent);

    }
    /**
     * Reacts only to ACTION_RATE and leaves other intents alone. The club is read from the local
     * table by the id in KEY_RATE_CLUB_ID.
     */
    private void handleRateIntent(Intent intent) {
        // get action from intent (notification)
        if(intent.getAction() != null && intent.getAction().equals(ACTION_RATE)) {
            Club club = new Select().from(Club.class).where("clubId = ?", intent.getStringExtra(KEY_RATE_CLUB_ID)).executeSingle();
            Toast.makeText(this, club.getTitle(), Toast.LENGTH_SHORT).show();

            // show popup
            itemRatingPopup(club, null);
        }
    }

    /**
     * simple callback interface for returning the changed rating
     */
    public interface OnRatingChangedListener {
        void onRatingChanged(Club club, double rating);
    }

    /**
     * Shows a five-star dialog unless the club was rated within RATE_LIMIT. The listener may be
     * null. When it is set, it is called only after the server response carries a rating, and it
     * gets that server value rather than the stars chosen.
     */
    public void itemRatingPopup(final Club club, final OnRatingChangedListener listener) {

        if(!canRateClub(club)) {
            Toast.makeText(this, R.string.error_rating_to_soon, Toast.LENGTH_LONG).show();
            return;
        }

        // prepare the alert box
        AlertDialog.Builder ad = new AlertDialog.Builder(this);

        // get layout from inflater
        LayoutInflater inflater = getLayoutInflater();
        View dialogLayout = inflater.inflate(R.layout.dialog_rate, null);

        // set up rating bar
        final RatingBar ratingBar = (RatingBar)dialogLayout.findViewById(R.id.ratingBar);
        TextView description = (TextView)dialogLayout.findViewById(R.id.description);
        // With a step size of 1 the rating is always whole, so the int cast on submit drops no
        // fraction.
        ratingBar.setNumStars(5);
        ratingBar.setStepSize(1.0f);
        description.setText(club.getTitle());


        ad.setTitle(getResources().getString(R.string.rating_dialog_title));
        ad.setView(dialogLayout);

        // set dialog message
        ad.setPositiveButton(R.string.rating_dialog_submit, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {

                    WSDao.rateClub(club.getClubId(), (int)ratingBar.getRating(), new RequestManager.RequestListener() {
                        @Override
                        public void onRequestFinished(Request request, Bundle resultData) {
                            // The cooldown timestamp is written only when the response holds the
                            // new rating. A failed request therefore leaves the club open to
                            // rating again.
                            if (resultData.containsKey("ClubRateOperation:rating")) {
                                double rating = resultData.getDouble("ClubRateOperation:rating");
                                storeRatingTime(club);
                                if (listener != null) {
                                    listener.onRatingChanged(club, rating);
                                }
                            }
                        }

                        @Override
                        public void onRequestConnectionError(Request request, int statusCode) {
                            // Do nothing
                        }

                        @Override
                        public void onRequestCustomError(Request request, Bundle resultData) {
                            // Do nothing
                        }

                        @Override
                        public void onRequestDataError(Request request) {
                            // Do nothing
                        }
                    }, BaseActivity.this);

                    // The dialog closes right away. The request result arrives later through the
                    // listener, after the dialog is gone.
                    dialog.dismiss();
                }
            }).setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.cancel();
                    }
                });
        // show it
        ad.show();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    public void initNavigationDrawer() {
        // (Normally Activity lifecycle methods are called after fragment ones.
        // But fragment managing is done automatically (by restoring state after process
        // death) -> we need to call code here.)
        if (!isFinishing()) {
            // The fragment comes from the layout set in onCreate, so this must run after
            // setContentView.
            mNavigationDrawerFragment = (NavigationDrawerFragment)
                    getSupportFragmentManager().findFragmentById(R.id.navigation_drawer);

            // Set up the drawer.
            mNavigationDrawerFragment.setUp(
                    R.id.navigation_drawer,
                    (DrawerLayout) findViewById(R.id.drawer_layout));
        }
    }

    public void restoreActionBar() {
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle(mTitle);
    }

    /**
     * Section numbers start at 1. Any other number keeps the previous title.
     */
    public void onSectionAttached(int number) {
        switch (number) {
            case 1:
                mTitle = getString(R.string.title_section1);
                break;
            case 2:
                mTitle = getString(R.string.title_section2);
                break;
            case 3:
                mTitle = getString(R.string.title_section3);
                break;
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returning true without inflating items leaves the action bar showing only the section
        // title.
        if (!mNavigationDrawerFragment.isDrawerOpen()) {
            // Only show items in the action bar relevant to this screen
            // if the drawer is not showing. Otherwise, let the drawer
            // decide what to show in the action bar.
            restoreActionBar();
            return true;
        }
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onNavigationDrawerItemSelected(int position) {
        // With CLEAR_TOP and SINGLE_TOP, an existing MainActivity in the task is reused and the
        // activities above it are removed. The position then arrives through onNewIntent.
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(KEY_POSITION, position);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);

    }

    public void setLoadingIndicatorVisibility(boolean visible, boolean animated) {
        // The flag is set at once, even when hiding is delayed. The getter therefore reports the
        // requested state, not what is currently on screen.
        mLoadingIndicatorVisible = visible;

        if (!visible) {
            if (animated) {
                // Normally we hide the loadingIndicator too early. So we wait a moment and then
                // check again before we really hide it.
                Handler handler = new Handler();
                // After 200 ms the indicator is dismissed, but only if it is still visible and not
                // requested again by then.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if (!mLoadingIndicatorVisible && mLoadingIndicator.getVisibility() == View.VISIBLE) {
                            mLoadingIndicator.dismiss();
                        }
                    }
                }, 200);
            } else {
                if (mLoadingIndicator.getVisibility() == View.VISIBLE) {
                    mLoadingIndicator.setVisibility(View.GONE);
                }
            }
        } else {
            if (mLoadingIndicator.getVisibility() != View.VISIBLE) {
                mLoadingIndicator.setVisibility(View.VISIBLE);
            }
        }
    }

    public boolean getLoadingIndicatorVisibility() {
        return mLoadingIndicatorVisible;
    }

    /**
     * Swaps the content container for the reload view. On click, with no custom listener, the
     * given request is sent again through WSDao with the given listener. Otherwise only the custom
     * listener runs.
     */
    public void showRetryButton(final View.OnClickListener onClickListener, final Request request, final RequestManager.RequestListener requestListener) {
        setLoadingIndicatorVisibility(false, true);
        findViewById(R.id.container).setVisibility(View.INVISIBLE);
        findViewById(R.id.reloadContainer).setVisibility(View.VISIBLE);
        View reloadButton = findViewById(R.id.reloadButton);
        reloadButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                setLoadingIndicatorVisibility(true, true);
                findViewById(R.id.reloadContainer).setVisibility(View.GONE);
                findViewById(R.id.container).setVisibility(View.VISIBLE);
                if (onClickListener == null) {
                    WSDao.executeRequest(getApplicationContext(), request, requestListener);
                } else {
                    onClickListener.onClick(view);
                }
            }
        });
    }

    /**
     * Stores the current time in milliseconds under the club's key, which canRateClub compares
     * against.
     */
    private void storeRatingTime(Club club) {
        // update timestamp in desired club
        SharedPreferences sPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);

        SharedPreferences.Editor editor = sPref.edit();

        String key = PREFERENCE_CLUB_RATING_PREFIX + club.getClubId();
        long currentTime = new Date().getTime();

        editor.putLong(key, currentTime);
        // commit() writes synchronously before returning.
        editor.commit();
    }
    /**
     * -1 means no timestamp is stored. A value of the wrong type under the key is treated the same
     * way, so rating is allowed. Example: a rating 10 hours ago gives 36,000,000 < 64,800,000, so
     * the result is false. A clock set back before the stored time also gives false.
     */
    private boolean canRateClub(Club club) {
        boolean result = false;

        SharedPreferences sPref = getSharedPreferences(getPackageName(), MODE_PRIVATE);
        String key = PREFERENCE_CLUB_RATING_PREFIX + club.getClubId();
        try {
            long lastTimeClubWasRated = sPref.getLong(key, -1);

            if (lastTimeClubWasRated != -1) {
                long currentTime = new Date().getTime();
                long differenceInTime = currentTime - lastTimeClubWasRated;
                result = differenceInTime >= RATE_LIMIT;
            } else {
                // never been rated
                result = true;
            }
        } catch (ClassCastException e) {
            e.printStackTrace();

            // stored value has an unexpected type
            result = true;
        }

        return result;
    }
}
