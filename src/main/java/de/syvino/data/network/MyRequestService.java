/*
 * Maps each request type number defined in MyRequestFactory to a new operation object, which the
 * DataDroid RequestService base class runs to answer that request. Every lookup builds a fresh
 * operation, so no operation keeps state from one request to the next.
 */
package de.syvino.data.network;

import com.foxykeep.datadroid.service.RequestService;

import de.syvino.data.network.operation.CheckForNewNewsOperation;
import de.syvino.data.network.operation.ClubRateOperation;
import de.syvino.data.network.operation.GetClubsOperation;
import de.syvino.data.network.operation.GetDurationOperation;
import de.syvino.data.network.operation.GetNewsCategoriesOperation;
import de.syvino.data.network.operation.GetNewsOperation;
import de.syvino.data.network.requestmanager.MyRequestFactory;

/**
 * Runs the web service requests built by MyRequestFactory, one operation per request type.
 */
public class MyRequestService extends RequestService {

    @Override
    public Operation getOperationForType(int requestType) {
        switch (requestType) {
            case MyRequestFactory.REQUEST_TYPE_GET_CLUBS:
                return new GetClubsOperation();
            case MyRequestFactory.REQUEST_TYPE_GET_NEWS:
                return new GetNewsOperation();
            case MyRequestFactory.REQUEST_TYPE_GET_NEWS_CATEGORIES:
                return new GetNewsCategoriesOperation();
            case MyRequestFactory.REQUEST_TYPE_NEWS_CHECKFORUPDATE:
                return new CheckForNewNewsOperation();
            case MyRequestFactory.REQUEST_TYPE_PUT_CLUB_RATING:
                return new ClubRateOperation();
            case MyRequestFactory.REQUEST_TYPE_GET_DURATION:
                return new GetDurationOperation();
            // A type without a case here yields null and no operation, so each request type added
            // to MyRequestFactory needs its own case.
            default:
                return null;
        }
    }
}
