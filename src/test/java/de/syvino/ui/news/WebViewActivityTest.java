/*
 * Tests WebViewActivity under Robolectric. Each test starts the activity with a page address on
 * the local stub web service, then calls the installed WebViewClient's callbacks directly, because
 * no real page ever loads. Before each test the web service is restarted and a fresh activity is
 * set up, and its WebView and client are taken from the container layout. The tests cover when the
 * share action appears and what address it shares, which links stay inside the WebView, which
 * hosts get HTTP authentication, and the retry and Up paths after a load error.
 */
package de.syvino.ui.news;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.HttpAuthHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import de.syvino.R;

import host.Host;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

import java.lang.reflect.Field;

/**
 * The news post: WebViewActivity as a card opens it, against the stub web service.
 */
@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    /**
     * Address on the stub web service for page t7, passed in the intent that starts the activity.
     */
    private static final String URL = "http://127.0.0.1:8089/news/page/t7";

    private WebViewActivity mActivity;
    private WebView mWebView;
    private WebViewClient mClient;

    @Before
    public void setUp() {
        // Stopping first means the start below begins from fresh data, even if an earlier test
        // left the service running.
        Host.stopWebService();
        Host.startWebService();
        mActivity = Robolectric.buildActivity(WebViewActivity.class,
                new Intent().putExtra(WebViewActivity.KEY_URL, URL)).setup().get();
        // The activity puts its WebView in as the first child of the container, so the test
        // fetches it from there rather than by id.
        mWebView = (WebView) ((ViewGroup) mActivity.findViewById(R.id.container)).getChildAt(0);
        // The shadow hands back the client the activity set, so the tests can call its callbacks
        // directly.
        mClient = shadowOf(mWebView).getWebViewClient();
    }

    @After
    public void tearDown() {
        Host.stopWebService();
    }

    @Test
    public void shareAppearsWithTheOriginalAddressOfEachStartedPage() throws Exception {
        // Setting up the activity loads the intent's address once, and the share item starts out
        // hidden.
        assertEquals(URL, shadowOf(mWebView).getLastLoadedUrl());
        MenuItem share = ((Toolbar) mActivity.findViewById(R.id.action_bar)).getMenu().findItem(R.id.action_share);
        assertFalse(share.isVisible());
        assertEquals("http://newsportal.example/artikel/t7", sharedAfterStarting(URL, share));
        // A page followed from there is shared under its own original address.
        assertEquals("http://newsportal.example/artikel/t8",
                sharedAfterStarting("http://127.0.0.1:8089/news/page/t8", share));
    }

    private String sharedAfterStarting(String url, MenuItem share) throws Exception {
        mClient.onPageStarted(mWebView, url, null);
        // Starting a page hides the item again at once, even when the previous page had shown it.
        assertFalse(share.isVisible());
        // The item only becomes visible after asynchronous work, so this polls for up to about
        // five seconds (500 tries of 10 ms). Each try idles the main looper so that posted results
        // get applied.
        for (int i = 0; i < 500 && !share.isVisible(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(share.isVisible());
        // The share intent is private, so reflection reads the mShareIntent field; its EXTRA_TEXT
        // holds the shared address.
        Field field = WebViewActivity.class.getDeclaredField("mShareIntent");
        field.setAccessible(true);
        return ((Intent) field.get(mActivity)).getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void portalLinksLoadInsideOthersOpenOutside() {
        String portal = "http://newsportal.example/artikel/t7";
        // A portal link is consumed and loaded in the same WebView, and no other activity is
        // started.
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, portal));
        assertEquals(portal, shadowOf(mWebView).getLastLoadedUrl());
        assertNull(shadowOf(mActivity).getNextStartedActivity());

        // Any other host is also consumed, but it is opened through an ACTION_VIEW intent while
        // the WebView keeps its current page.
        assertTrue(mClient.shouldOverrideUrlLoading(mWebView, "http://www.example.com/"));
        assertEquals(portal, shadowOf(mWebView).getLastLoadedUrl());
        Intent intent = shadowOf(mActivity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://www.example.com/", intent.getDataString());
    }

    @Test
    public void httpAuthIsAnsweredOnlyForThePortalHost() {
        // The host match ignores case and accepts subdomains. A name that merely ends in the
        // portal's name, with no dot before it, is refused.
        assertEquals("proceed", authAnswer("News.NewsPortal.example"));
        assertEquals("cancel", authAnswer("xnewsportal.example"));
    }

    private String authAnswer(String host) {
        // A one-element array lets the anonymous handler pass its answer out; the result stays
        // null if the client calls neither method.
        final String[] answer = new String[1];
        mClient.onReceivedHttpAuthRequest(mWebView, new HttpAuthHandler() {
            public void proceed(String user, String password) {
                answer[0] = "proceed";
            }

            public void cancel() {
                answer[0] = "cancel";
            }
        }, host, "realm");
        return answer[0];
    }

    @Test
    public void loadErrorOffersRetryWhichReloadsTheFirstUrlAndUpGoesBack() {
        // Following a portal link first shows that retry goes back to the activity's starting URL,
        // not to the page that failed.
        mClient.shouldOverrideUrlLoading(mWebView, "http://newsportal.example/artikel/t7");
        mClient.onReceivedError(mWebView, WebViewClient.ERROR_HOST_LOOKUP, "no host", "http://newsportal.example/artikel/t7");
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.reloadContainer).getVisibility());
        mActivity.findViewById(R.id.reloadButton).performClick();
        assertEquals(View.VISIBLE, mActivity.findViewById(R.id.container).getVisibility());
        assertEquals(URL, shadowOf(mWebView).getLastLoadedUrl());

        // Up arrives as the android.R.id.home item and finishes the activity.
        mActivity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(mActivity.isFinishing());
    }
}
