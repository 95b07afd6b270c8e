/*
 * Starting point for web-service calls. Each call method builds a DataDroid Request through
 * MyRequestFactory and passes it, with the caller's listener, to executeRequest. executeRequest
 * runs the request on a shared, lazily created MyRequestManager and records it in a shared static
 * list. The Request is returned so callers can match callbacks to it and later pass it to
 * removeRequest. Every method synchronizes on the class, which guards the lazy set-up and the
 * list. getRequests hands out the list object itself, though, so code that iterates it outside
 * these methods does so without that lock.
 */
package de.syvino.data.dao;

import android.content.Context;

import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.requestmanager.RequestManager.RequestListener;

import de.syvino.data.network.requestmanager.MyRequestFactory;
import de.syvino.data.network.requestmanager.MyRequestManager;

import java.util.ArrayList;

public class WSDao {

	/**
	 * Requests started through executeRequest that have not yet been removed. getRequests creates
	 * the list on first access.
	 */
	private static ArrayList<Request> requestList;

	/**
	 * Built from the first Context passed in and reused for the rest of the process. Contexts
	 * passed in later are ignored.
	 */
	private static MyRequestManager requestManager;

	public synchronized static ArrayList<Request> getRequests() {
		if (requestList == null) {
			requestList = new ArrayList<Request>();
		}
		return requestList;
	}

	/**
	 * Returns true only if the request was in the list. If the same request was added twice, one
	 * call removes only the first copy.
	 */
	public synchronized static boolean removeRequest(final Request request) {
		if (getRequests().contains(request)) {
			getRequests().remove(request);
			return true;
		}
		return false;
	}

	private synchronized static MyRequestManager getRequestManager(final Context context) {
		if (requestManager == null) {
			requestManager = MyRequestManager.from(context);
		}
		return requestManager;
	}

	public synchronized static void executeRequest(final Context context,
	                                               final Request request,
	                                               final RequestListener requestListener) {
		// Because removeRequest is also synchronized on the class, a removal made from another
		// thread waits until the add below has run.
		getRequestManager(context).execute(request, requestListener);
		getRequests().add(request);
	}

	/**
	 * Start and end coordinates are passed to the factory unchanged, in start-then-end order. Like
	 * every call method here, it returns the request that was started.
	 */
	public synchronized static Request getDuration(final double startLatitude,
	                                               final double startLongitude,
	                                               final double endLatitude,
	                                               final double endLongitude,
	                                               final Context context,
	                                               final RequestListener requestListener) {
		final Request request = MyRequestFactory.GetDurationRequest(startLatitude,
				startLongitude,
				endLatitude,
				endLongitude);
		executeRequest(context, request, requestListener);
		return request;
	}

	public synchronized static Request updateClubs(final RequestListener requestListener,
			final Context context) {
		final Request request = MyRequestFactory.ClubsUpdateRequest();
		executeRequest(context, request, requestListener);
		return request;
	}

	public synchronized static Request rateClub(String clubId, int rating,
			final RequestListener requestListener,
			final Context context) {
		final Request request = MyRequestFactory.ClubRateRequest(clubId, rating);
		executeRequest(context, request, requestListener);
		return request;
	}

    public synchronized static Request getNewsCategories(final RequestListener requestListener,
                                                  final Context context) {
        final Request request = MyRequestFactory.NewsCategoriesGetRequest();
        executeRequest(context, request, requestListener);
        return request;
    }

    /**
     * offset and limit are passed through unchanged to page through the category's news.
     */
    public synchronized static Request getNews(String categoryId, int offset, int limit,
                                                         final RequestListener requestListener,
                                                         final Context context) {
        final Request request = MyRequestFactory.NewsGetRequest(categoryId, offset, limit);
        executeRequest(context, request, requestListener);
        return request;
    }

    public synchronized static Request checkForNewNews(String categoryId,
                                                final RequestListener requestListener,
                                                final Context context) {
        final Request request = MyRequestFactory.NewsCheckForUpdateRequest(categoryId);
        executeRequest(context, request, requestListener);
        return request;
    }
}
