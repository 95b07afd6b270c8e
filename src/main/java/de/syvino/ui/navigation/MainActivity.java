package de.syvino.ui.navigation;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;

import de.syvino.R;
import de.syvino.ui.club.ClubMapFragment;
import de.syvino.ui.news.NewsListFragment;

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
        // A search (Intent.ACTION_SEARCH) from the map's SearchView arrives here as well.
        if (intent.hasExtra(KEY_POSITION)) {
            showSection(intent.getIntExtra(KEY_POSITION, 0), null);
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
