/*
 * Checks MainActivity's navigation: it starts with the drawer closed and the club map shown, the
 * drawer's news entry restarts the activity single-top with position 1, and Back finishes the
 * activity both from the news section and from a club map whose panel is hidden.
 */
package de.syvino.ui.navigation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import de.syvino.R;
import de.syvino.ui.club.ClubMapFragment;
import de.syvino.ui.news.NewsListFragment;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * JUnit makes a new instance for each test method, so every test gets its own activity,
     * already taken through setup().
     */
    private final ActivityController<MainActivity> mController =
            Robolectric.buildActivity(MainActivity.class).setup();
    private final MainActivity mActivity = mController.get();

    private Fragment shown() {
        return mActivity.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void startsWithDrawerAndClubMap() {
        assertNotNull(mActivity.findViewById(R.id.drawer_layout));
        assertNotNull(mActivity.findViewById(R.id.loadingIndicator));
        assertFalse(mActivity.mNavigationDrawerFragment.isDrawerOpen());
        assertTrue(shown() instanceof ClubMapFragment);
        assertEquals(mActivity.getString(R.string.title_section1), mActivity.getSupportActionBar().getTitle());
    }

    @Test
    public void newsEntryRestartsWithNewsSectionAndBackLeaves() {
        ListView drawerList = (ListView) mActivity.findViewById(R.id.navigation_drawer);
        // Position 1 is the news entry. The drawer does not swap the fragment itself; it starts
        // MainActivity again.
        drawerList.performItemClick(drawerList.getChildAt(1), 1, 1);

        Intent restart = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertEquals(1, restart.getIntExtra(BaseActivity.KEY_POSITION, -1));
        assertTrue((restart.getFlags() & Intent.FLAG_ACTIVITY_SINGLE_TOP) != 0);

        // singleTop: the running activity gets the intent
        mController.newIntent(restart);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(shown() instanceof NewsListFragment);
        assertEquals(mActivity.getString(R.string.title_section2), mActivity.getSupportActionBar().getTitle());
        // The drawer's checked row follows the section that the intent selected.
        assertEquals(1, drawerList.getCheckedItemPosition());

        // the news section leaves Back to the activity
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }

    @Test
    public void backWithHiddenClubPanelLeaves() {
        // With no club panel showing, the club map does not consume Back, so the activity
        // finishes.
        mActivity.onBackPressed();
        assertTrue(mActivity.isFinishing());
    }
}
