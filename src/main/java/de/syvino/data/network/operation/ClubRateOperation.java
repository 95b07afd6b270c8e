/*
 * Sends one rating for a club with a PUT and passes back the club's rating as the service answers
 * it, without touching the stored clubs.
 */
package de.syvino.data.network.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;

/**
 * Sends a club's rating and answers the club's new rating under "ClubRateOperation:rating".
 */
public class ClubRateOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        // The club id is URL-encoded, while the rating goes into the query as a plain int, for
        // example clubs/c1/rating?value=1.
        String body = WebService.call(context, "PUT", "clubs/" + WebService.encode(request.getString("ClubRateOperation:clubId"))
                + "/rating?value=" + request.getInt("ClubRateOperation:rating"));
        Bundle result = new Bundle();
        result.putDouble("ClubRateOperation:rating", WebService.parseObject(body).get("rating").getAsDouble());
        return result;
    }
}
