/*
 * Drives each request type through WSDao and the request service against a local stub web service,
 * then checks both the bundle the listener receives and the rows the operations stored. The
 * listener turns each outcome into text in mEvent and keeps the finished bundle in mResult.
 * finished() runs the started services and demands that the request finished. setUp resets the
 * cached club version to 0 and restarts the stub before each test.
 */
package de.syvino.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.os.Bundle;
import android.os.Looper;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager.RequestListener;
import com.sun.net.httpserver.HttpServer;

import de.syvino.data.dao.DBDao;
import de.syvino.data.dao.WSDao;
import de.syvino.data.model.Club;
import de.syvino.data.model.News;
import de.syvino.data.model.Settings;

import host.Host;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/**
 * Each request type through WSDao and MyRequestService against the stub web service, read back
 * under the keys the screens read and from what the operations stored.
 */
@RunWith(RobolectricTestRunner.class)
public class WSDaoTest {

    private final Context mContext = RuntimeEnvironment.getApplication();
    private String mEvent;
    private Bundle mResult;

    private final RequestListener mListener = new RequestListener() {
        public void onRequestFinished(Request request, Bundle resultData) {
            record(request, "finished");
            mResult = resultData;
        }

        public void onRequestConnectionError(Request request, int statusCode) {
            record(request, "connection error " + statusCode);
        }

        public void onRequestDataError(Request request) {
            record(request, "data error");
        }

        public void onRequestCustomError(Request request, Bundle resultData) {
            record(request, "custom error");
        }
    };

    private void record(Request request, String event) {
        // Answers come on the main thread for the request that was tracked, as the screens expect.
        assertEquals(Looper.getMainLooper(), Looper.myLooper());
        // Each outcome must come for a request that WSDao still reports as tracked, and removing
        // it here stops tracking it.
        assertTrue(WSDao.removeRequest(request));
        mEvent = event;
    }

    private Bundle finished() {
        // Clearing the event first keeps a stale event from the previous request from passing the
        // check.
        mEvent = null;
        // Runs the services that the WSDao call started, so the listener has answered by the time
        // this returns.
        Host.runStartedServices();
        assertEquals("finished", mEvent);
        return mResult;
    }

    @Before
    public void setUp() {
        // Settings is cached for the process, which outlives this test's fresh database.
        Settings.load().lastVersion = 0;
        Host.stopWebService();
        Host.startWebService();
    }

    @After
    public void tearDown() {
        Host.stopWebService();
    }

    @Test
    public void clubsAreStoredAndRatingBringsTheClubAgain() {
        WSDao.updateClubs(mListener, mContext);
        finished();
        // c6 has no coordinates: stored, but left out of the map's clubs.
        List<Club> clubs = DBDao.getClubs(false);
        // getClubs(false) finds five clubs and getClubs(true) finds three; lastVersion becomes the
        // largest lastChange served, which is 6.
        assertEquals(5, clubs.size());
        assertEquals(3, DBDao.getClubs(true).size());
        assertEquals(6, Settings.load().lastVersion);
        Club c1 = club(clubs, "c1"), c2 = club(clubs, "c2");
        // The expected values mirror the stub's club data, so changing that data means changing
        // these numbers.
        assertEquals("http://127.0.0.1:8089/img/c1a-b.jpg", c1.getImageUrl());
        assertEquals("http://127.0.0.1:8089/img/c2-b.jpg", c2.getImageUrl());
        assertNull(club(clubs, "c3").getImageUrl());
        assertEquals("", c2.getGreenfee());
        assertEquals(53.5601, c1.getLatitude(), 1e-9);
        assertEquals(900, c1.getGeoRadius());
        assertEquals(4.0f, c1.getRating(), 1e-6);

        WSDao.rateClub("c1", 1, mListener, mContext);
        // A rating of 1 comes back as 3.25, read under the operation's key.
        assertEquals(3.25, finished().getDouble("ClubRateOperation:rating"), 1e-9);

        // Only the rated club comes again and replaces its row.
        WSDao.updateClubs(mListener, mContext);
        finished();
        clubs = DBDao.getClubs(false);
        assertEquals(5, clubs.size());
        assertEquals(3.25f, club(clubs, "c1").getRating(), 1e-6);
        // lastVersion rises to 7, the newer lastChange that c1 got from the rating.
        assertEquals(7, Settings.load().lastVersion);
    }

    private static Club club(List<Club> clubs, String clubId) {
        for (Club club : clubs) {
            if (club.getClubId().equals(clubId)) {
                return club;
            }
        }
        throw new AssertionError(clubId);
    }

    @Test
    public void newsCategoriesPagesAndCheckForNewNews() throws Exception {
        WSDao.getNewsCategories(mListener, mContext);
        // The categories come back as the raw answer array under the key the screens read; the
        // second category is turniere.
        JSONArray categories = new JSONArray(finished().getString("newsCategories"));
        assertEquals(3, categories.length());
        assertEquals("turniere", categories.getJSONObject(1).getString("id"));
        assertEquals(3, DBDao.getNewsCategories().size());

        WSDao.getNews("turniere", 0, 30, mListener, mContext);
        JSONObject page = new JSONObject(finished().getString("jsonReply"));
        // With 30 per page, the first page starts with t36 and is not the last; the second page
        // holds the remaining 6 and is the last.
        assertFalse(page.getBoolean("last_page"));
        assertEquals(30, page.getJSONArray("items").length());
        assertEquals("t36", page.getJSONArray("items").getJSONObject(0).getString("id"));
        WSDao.getNews("turniere", 30, 30, mListener, mContext);
        page = new JSONObject(finished().getString("jsonReply"));
        assertTrue(page.getBoolean("last_page"));
        assertEquals(6, page.getJSONArray("items").length());
        List<News> stored = DBDao.getNews("turniere");
        // Both pages together give 36 stored news, each tagged with the requested category and
        // keeping its medium image URL.
        assertEquals(36, stored.size());
        assertEquals("turniere", stored.get(0).getCategoryId());
        assertEquals("http://127.0.0.1:8089/img/news-t36-medium.jpg", stored.get(0).getImage().medium);

        // The first page again replaces the category's stored news instead of adding to them.
        WSDao.getNews("turniere", 0, 30, mListener, mContext);
        finished();
        // Offset 0 deleted the 36 rows before storing the new 30.
        assertEquals(30, DBDao.getNews("turniere").size());

        WSDao.checkForNewNews("turniere", mListener, mContext);
        // The newest turniere item is already stored, so there is no new news; nothing is stored
        // for all, so its newest item counts as new.
        assertFalse(finished().getBoolean("newNews"));
        WSDao.checkForNewNews("all", mListener, mContext);
        assertTrue(finished().getBoolean("newNews"));
    }

    @Test
    public void durationBetweenTwoPlaces() {
        // Hamburg to Pullach: about 620 km as the crow flies.
        WSDao.getDuration(53.5601, 9.8412, 48.0712, 11.5043, mContext, mListener);
        // The exact text comes from the stub; the operation only passes it on.
        assertEquals("10 h 06 min", finished().getString("GetDurationOperation:durationText"));
    }

    @Test
    public void unreachableServiceAndMalformedAnswer() throws Exception {
        Host.stopWebService();
        WSDao.updateClubs(mListener, mContext);
        Host.runStartedServices();
        // With the stub stopped, the connection fails and is reported with status 0.
        assertEquals("connection error 0", mEvent);

        HttpServer garbage = Host.startMalformedWebService();
        try {
            WSDao.updateClubs(mListener, mContext);
            Host.runStartedServices();
            // A malformed answer is a data error, and lastVersion stays 0 because it is saved only
            // after every club was read.
            assertEquals("data error", mEvent);
            assertEquals(0, Settings.load().lastVersion);
        } finally {
            // Stopping in finally frees the malformed server even when an assertion fails.
            garbage.stop(0);
        }
    }
}
