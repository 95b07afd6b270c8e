/*
 * Builds the DataDroid Request objects for the network layer: each static method creates a Request
 * tagged with one of the type constants below and stores its arguments under operation-prefixed
 * string keys. Each method also disables the request's memory cache before returning it, so these
 * requests are never served from DataDroid's in-memory result cache.
 */
package de.syvino.data.network.requestmanager;

import com.foxykeep.datadroid.requestmanager.Request;

public final class MyRequestFactory {
    /**
     * Request type ids, 1 to 6, each used by exactly one factory method, so two kinds of request
     * must never share a value.
     */
    public static final int REQUEST_TYPE_GET_CLUBS = 1;
    public static final int REQUEST_TYPE_GET_NEWS = 2;
    public static final int REQUEST_TYPE_GET_NEWS_CATEGORIES = 3;
    public static final int REQUEST_TYPE_NEWS_CHECKFORUPDATE = 4;
    public static final int REQUEST_TYPE_PUT_CLUB_RATING = 5;
    public static final int REQUEST_TYPE_GET_DURATION = 6;

    public static final String KEY_JSON_REPLY = "jsonReply";
    public static final String KEY_NEWSCATEGORIES = "newsCategories";
    public static final String KEY_NEW_NEWS = "newNews";

    private MyRequestFactory() {
    }

    /**
     * The four coordinates go in as separate double entries, the source pair first and the
     * destination pair second.
     */
    public static Request GetDurationRequest(double sourceLatitude, double sourceLongitude, double destinationLatitude, double destinationLongitude) {
        Request request = new Request(REQUEST_TYPE_GET_DURATION);
        request.setMemoryCacheEnabled(false);

        request.put("GetDurationOperation:sourceLatitude", sourceLatitude);
        request.put("GetDurationOperation:sourceLongitude", sourceLongitude);
        request.put("GetDurationOperation:destinationLatitude", destinationLatitude);
        request.put("GetDurationOperation:destinationLongitude", destinationLongitude);

        return request;
    }

    public static Request ClubsUpdateRequest() {
        Request request = new Request(REQUEST_TYPE_GET_CLUBS);
        request.setMemoryCacheEnabled(false);
        return request;
    }

    /**
     * offset and limit are stored without any range check, so a negative or zero value reaches the
     * receiving side unchanged.
     */
    public static Request NewsGetRequest(String categoryId, int offset, int limit) {
        Request request = new Request(REQUEST_TYPE_GET_NEWS);
        request.put("GetNewsOperation:categoryId", categoryId);
        request.put("GetNewsOperation:offset", offset);
        request.put("GetNewsOperation:limit", limit);
        request.setMemoryCacheEnabled(false);
        return request;
    }

    public static Request ClubRateRequest(String clubId, int rating) {
        Request request = new Request(REQUEST_TYPE_PUT_CLUB_RATING);
        request.put("ClubRateOperation:clubId", clubId);
        request.put("ClubRateOperation:rating", rating);
        request.setMemoryCacheEnabled(false);
        return request;
    }

    /**
     * The category is stored under the same "GetNewsOperation:categoryId" key that NewsGetRequest
     * uses, not under a key of its own.
     */
    public static Request NewsCheckForUpdateRequest(String categoryId) {
        Request request = new Request(REQUEST_TYPE_NEWS_CHECKFORUPDATE);
        request.put("GetNewsOperation:categoryId", categoryId);
        request.setMemoryCacheEnabled(false);
        return request;
    }

    public static Request NewsCategoriesGetRequest() {
        Request request = new Request(REQUEST_TYPE_GET_NEWS_CATEGORIES);
        request.setMemoryCacheEnabled(false);
        return request;
    }
}
