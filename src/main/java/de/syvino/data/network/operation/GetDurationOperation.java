/*
 * Asks the service for the travel time between two coordinate pairs and passes back its ready-made
 * text; nothing is stored.
 */
package de.syvino.data.network.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;

/**
 * Asks for the driving time between two coordinates and answers its text under
 * "GetDurationOperation:durationText".
 */
public class GetDurationOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        // Coordinates are written with Java's default double formatting, which gives for example
        // duration?from=53.5601,9.8412&to=48.0712,11.5043.
        String body = WebService.call(context, "GET", "duration?from="
                + request.getDouble("GetDurationOperation:sourceLatitude") + ","
                + request.getDouble("GetDurationOperation:sourceLongitude") + "&to="
                + request.getDouble("GetDurationOperation:destinationLatitude") + ","
                + request.getDouble("GetDurationOperation:destinationLongitude"));
        Bundle result = new Bundle();
        // The answer object must carry a durationText string, such as 10 h 06 min.
        result.putString("GetDurationOperation:durationText", WebService.parseObject(body).get("durationText").getAsString());
        return result;
    }
}
