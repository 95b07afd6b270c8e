package de.syvino.ui.navigation;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import com.activeandroid.query.Select;

import de.syvino.R;
import de.syvino.data.model.Club;
import de.syvino.ui.club.ClubMapFragment;
import de.syvino.ui.news.NewsListFragment;

import java.util.List;

/**
 * The launcher: shows the section at KEY_POSITION (0 = club map, 1 = news) in the container.
 * Being singleTop, a drawer pick or a search reaches the running activity through onNewIntent.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showSection(getIntent().getIntExtra(KEY_POSITION, 0), savedInstanceState);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (intent.hasExtra(KEY_POSITION)) {
            showSection(intent.getIntExtra(KEY_POSITION, 0), null);
        } else if (Intent.ACTION_SEARCH.equals(intent.getAction())) {
            // A search from the map's SearchView: the map shows the matching clubs.
            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
            if (fragment instanceof ClubMapFragment) {
                Cursor cursor = findClubLocations(intent.getStringExtra(SearchManager.QUERY));
                ((ClubMapFragment) fragment).showLocations(cursor);
                cursor.close();
            }
        }
    }

    /**
     * The "lat" and "lng" columns of the clubs whose title contains the query.
     */
    private Cursor findClubLocations(String query) {
        MatrixCursor cursor = new MatrixCursor(new String[]{"lat", "lng"});
        List<Club> clubs = new Select().from(Club.class)
                .where("title LIKE ? and latitude is not NULL and longitude is not NULL", "%" + query + "%").execute();
        for (Club club : clubs) {
            cursor.addRow(new Object[]{club.getLatitude(), club.getLongitude()});
        }
        return cursor;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The shown section's state travels in this bundle to the section onCreate makes anew.
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment != null) {
            fragment.onSaveInstanceState(outState);
        }
    }

    private void showSection(int position, Bundle state) {
        // The news section sets list navigation for its categories; every section starts plain.
        getSupportActionBar().setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
        BaseFragment fragment = position == 1
                ? NewsListFragment.newInstance(2, state)
                : ClubMapFragment.newInstance(1, state);
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).commit();
        mNavigationDrawerFragment.markItemSelected(position);
    }

    @Override
    public void onBackPressed() {
        // The shown section handles Back first (e.g. the map collapses its detail panel).
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        if (fragment instanceof BaseFragment && ((BaseFragment) fragment).onBackPressed()) {
            return;
        }
        super.onBackPressed();
    }
}
