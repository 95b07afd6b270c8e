/*
 * Drives MainActivity's news section against the stub web service and checks the category spinner,
 * how cards are laid into rows, paging, pull-to-refresh, restoring state after recreation, and
 * failure handling. startNews builds the activity at position 1 and keeps its list view. idle()
 * advances the main looper and then runs the services the app started, so requests go out and
 * their answers arrive; runOneRequest runs a single request when the order matters. rows() and
 * cardCount() read the adapter's Line items, so the assertions check adapter content rather than
 * drawn views.
 */
package de.syvino.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;

import androidx.test.platform.app.InstrumentationRegistry;

import com.sun.net.httpserver.HttpServer;

import de.syvino.R;
import de.syvino.data.dao.DBDao;
import de.syvino.data.model.News;
import de.syvino.data.model.NewsCategory;
import de.syvino.data.network.MyRequestService;
import de.syvino.ui.navigation.BaseActivity;
import de.syvino.ui.navigation.MainActivity;
import de.syvino.ui.widget.cardlist.Card;
import de.syvino.ui.widget.cardlist.Line;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

/**
 * The news list from MainActivity's news entry against the stub web service.
 */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    /**
     * startNews sets these fields; recreate replaces mActivity and mList, and that test fetches
     * both again.
     */
    private ActivityController<MainActivity> mController;
    private MainActivity mActivity;
    private ListView mList;

    @Before
    public void setUp() {
        // Stopping before starting gives each test a fresh stub service, even when an earlier test
        // left one running.
        Host.stopWebService();
        Host.startWebService();
    }

    @After
    public void tearDown() {
        Host.stopWebService();
    }

    private void startNews() {
        // KEY_POSITION 1 opens the news section directly, the same extra that the drawer's news
        // entry sends.
        mController = Robolectric.buildActivity(MainActivity.class,
                new Intent().putExtra(BaseActivity.KEY_POSITION, 1)).setup();
        mActivity = mController.get();
        mList = (ListView) mActivity.findViewById(R.id.news_listView);
    }

    /** Lets the list lay out and scroll, then runs the requests this started. */
    private void idle() {
        // Looper time passes first so that layout and scroll callbacks post their requests before
        // the started services run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        Host.runStartedServices();
    }

    /** Runs the oldest request the app started and hands on its answer, but no request it starts. */
    private void runOneRequest() throws InterruptedException {
        // getNextStartedService takes the oldest started intent off the queue, so requests this
        // one starts stay queued for later calls.
        ServiceController<MyRequestService> service = Robolectric.buildService(MyRequestService.class,
                shadowOf(mActivity.getApplication()).getNextStartedService()).create().startCommand(0, 1);
        // The loop sleeps and idles the main looper until the service stops itself, so the work
        // off the main thread and its main-thread answer both finish. A service that never stops
        // would keep this loop running.
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** The ids of the cards the list adapter holds, rows parted by "|". */
    private String rows() {
        StringBuilder rows = new StringBuilder();
        for (int i = 0; i < mList.getAdapter().getCount(); i++) {
            if (mList.getAdapter().getItem(i) instanceof Line) {
                // Items that are not Line are skipped. Each line begins with '|' and each id is
                // followed by a space, for example "|k1 |k2 k3 |t36 ".
                rows.append('|');
                for (Card card : ((Line) mList.getAdapter().getItem(i)).getCards()) {
                    rows.append(card.getId()).append(' ');
                }
            }
        }
        return rows.toString();
    }

    private int cardCount() {
        // "|k1 |k2 k3 " becomes "k1 k2 k3 ", and split drops the trailing empty part, giving 3. An
        // empty list gives [""] and counts as 1, not 0.
        return rows().replace("|", "").split(" ").length;
    }

    private void scrollToEnd() {
        for (int i = 0; i < 30; i++) {
            // Thirty scrolls of 400 px move up to 12000 px, far enough to reach the list's end;
            // idle() then loads the page this triggers.
            mList.scrollListBy(400);
        }
        idle();
    }

    /**
     * Returns the first Spinner in a depth-first, pre-order walk, or null when there is none. The
     * test uses it to find the action bar's category spinner anywhere in the window.
     */
    private Spinner find(View view) {
        if (view instanceof Spinner) {
            return (Spinner) view;
        }
        // For a view that is not a ViewGroup, the loop condition fails at once and the method
        // returns null.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            Spinner spinner = find(((ViewGroup) view).getChildAt(i));
            if (spinner != null) {
                return spinner;
            }
        }
        return null;
    }

    @Test
    public void categoriesFillTheListAndPickedCategoryShowsCachedThenNewerNews() throws Exception {
        startNews();
        idle();
        Spinner spinner = find(mActivity.getWindow().getDecorView());
        assertEquals(3, spinner.getAdapter().getCount());
        assertEquals("Turniere", ((NewsCategory) spinner.getAdapter().getItem(1)).title);
        // The first page of the "all" list holds 30 cards.
        assertEquals(30, cardCount());
        assertTrue(rows().startsWith("|k1 |k2 k3 |t36 "));

        // Navigation item 1 is Turniere, the category at index 1 of the spinner.
        mActivity.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        assertTrue(rows(), rows().startsWith("|t36 |t35 t34 t33 "));
        assertEquals(30, cardCount());

        // A second start shows the cached news at once; the check finds the newest one missing.
        for (News news : DBDao.getNews("all")) {
            if (news.getNewsId().equals("k1")) {
                news.delete();
            }
        }
        startNews();
        // Before any request has run, the second start already shows the 29 cached cards.
        assertTrue(rows().startsWith("|k2 "));
        assertEquals(29, cardCount());
        // The check's answer empties the list, and it is scrolled before the new first page comes.
        runOneRequest();    // the categories
        runOneRequest();    // the check
        // The scroll happens after the check has emptied the list and before the first page
        // arrives; the assertions show that the page still fills the list from k1.
        mList.scrollListBy(400);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        idle();
        assertTrue(rows().startsWith("|k1 |k2 k3 "));
        assertEquals(30, cardCount());
    }

    /** The id of the first card in the line under the overlaid action bar. */
    private String topCard() {
        // Adding 1 to the first visible position skips the item under the overlaid action bar and
        // takes the first card of the next line.
        return ((Line) mList.getItemAtPosition(mList.getFirstVisiblePosition() + 1)).getCards().get(0).getId();
    }

    @Test
    public void aTurnKeepsTheCategoryAndTheTopLine() {
        startNews();
        idle();
        mActivity.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        // A finger scrolls the list: the window is in touch mode.
        InstrumentationRegistry.getInstrumentation().setInTouchMode(true);
        // Scrolling 1200 px into Turniere brings the line that starts with t32 to the top.
        mList.scrollListBy(1200);
        idle();
        assertEquals("t32", topCard());

        // recreate() destroys and rebuilds the activity as a configuration change does, so the
        // list view is looked up again in the new hierarchy.
        mActivity = mController.recreate().get();
        mList = (ListView) mActivity.findViewById(R.id.news_listView);
        idle();
        assertEquals(1, mActivity.getSupportActionBar().getSelectedNavigationIndex());
        assertTrue(rows(), rows().startsWith("|t36 |t35 t34 t33 "));
        assertEquals("t32", topCard());
    }

    @Test
    public void aCategoryPickedWhileAPageLoadsShowsOnlyItsOwnNews() {
        startNews();
        idle();
        mActivity.getSupportActionBar().setSelectedNavigationItem(1);
        // The Turniere request is started but not run here, so its answer is still pending when
        // Clubleben is picked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        // Clubleben is picked before the first page of Turniere has come.
        mActivity.getSupportActionBar().setSelectedNavigationItem(2);
        idle();
        assertTrue(rows(), rows().startsWith("|k1 "));
        // Only Clubleben's five cards are shown; the late Turniere page is not merged into the
        // list.
        assertEquals(5, cardCount());
    }

    @Test
    public void cardsAreLaidIntoRowsByColumnsAndOpenTheirPost() {
        startNews();
        idle();
        mActivity.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        // Featured 6 columns, medium 4, small 2; a gap is filled from the next five.
        assertTrue(rows(), rows().startsWith("|t36 |t35 t34 t33 |t32 t29 |t31 t28 |t30 "));
        // Adapter position 3 is the line "t32 t29". Its weights of 4 and 2 make a medium card and
        // a small card fill the 6 columns.
        ViewGroup row = (ViewGroup) mList.getAdapter().getView(3, null, mList);
        assertEquals(4f, ((LinearLayout.LayoutParams) row.getChildAt(0).getLayoutParams()).weight, 0);
        assertEquals(2f, ((LinearLayout.LayoutParams) row.getChildAt(1).getLayoutParams()).weight, 0);
        // The shown cards' pictures come through Thumbor.
        Host.settle();
        assertTrue(((ImageView) mList.findViewById(R.id.image)).getDrawable() instanceof BitmapDrawable);

        row.getChildAt(1).performClick();
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(WebViewActivity.class.getName(), intent.getComponent().getClassName());
        // The post URL ends in the clicked card's id, t29, the second card of the row.
        assertEquals("http://127.0.0.1:8089/news/page/t29", intent.getStringExtra(WebViewActivity.KEY_URL));
    }

    @Test
    public void scrollingLoadsPagesUntilTheLastAndPullReloadsTheFirst() {
        startNews();
        idle();
        mActivity.getSupportActionBar().setSelectedNavigationItem(1);
        idle();
        scrollToEnd();
        // Turniere holds 36 cards. A second scroll to the end adds none, and no further request is
        // started after the last page.
        assertEquals(36, cardCount());
        scrollToEnd();
        assertEquals(36, cardCount());
        assertEquals(null, shadowOf(mActivity.getApplication()).peekNextStartedService());

        mList.setSelection(0);
        idle();
        View layout = mActivity.findViewById(R.id.ptr_layout);
        // The pull distance is 200 dp converted to pixels with the screen density.
        float pull = 200 * mActivity.getResources().getDisplayMetrics().density;
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 10, 0));
        // A down event followed 50 ms later by a move of that distance makes the pull that
        // triggers the reload.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_MOVE, 10, 10 + pull, 0));
        idle();
        // The reload replaces the list with the first page again, 30 cards starting at t36.
        assertEquals(30, cardCount());
        assertTrue(rows().startsWith("|t36 |t35 "));
    }

    @Test
    public void withTheServerDownTheFirstPageOffersRetryAndALaterPageAToast() {
        Host.stopWebService();
        startNews();
        idle();
        // With no page ever loaded, the first failure shows the retry container instead of a
        // toast.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.reloadContainer).getVisibility());

        Host.startWebService();
        mActivity.findViewById(R.id.reloadButton).performClick();
        idle();
        // The retry shows the content container again.
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.container).getVisibility());
        assertEquals(30, cardCount());

        Host.stopWebService();
        scrollToEnd();
        // A later page that fails keeps the loaded cards and only shows the no-connection toast.
        assertEquals(mActivity.getString(R.string.error_no_connection_toast), ShadowToast.getTextOfLatestToast());
        assertEquals(30, cardCount());

        // The failed page does not block the next try.
        Host.startWebService();
        // Scrolling back up and down again triggers another try for the failed page, which grows
        // the list from 30 to 41 cards.
        mList.scrollListBy(-400);
        scrollToEnd();
        assertEquals(41, cardCount());
    }

    @Test
    public void aMalformedFirstPageOffersRetry() throws Exception {
        Host.stopWebService();
        // The malformed service is stopped in finally, so it never outlives this test even if
        // starting the activity throws.
        HttpServer maintenance = Host.startMalformedWebService();
        try {
            startNews();
            idle();
        } finally {
            maintenance.stop(0);
        }
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.reloadContainer).getVisibility());

        Host.startWebService();
        // After the malformed answer, a retry against the regular service loads the first page
        // normally.
        mActivity.findViewById(R.id.reloadButton).performClick();
        idle();
        assertEquals(30, cardCount());
    }
}
