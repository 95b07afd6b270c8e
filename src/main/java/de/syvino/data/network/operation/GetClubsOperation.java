/*
 * Pulls every club changed after the stored version and saves each one. It then raises the stored
 * version to the largest lastChange seen, so the next call asks only for newer changes.
 */
package de.syvino.data.network.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;

import de.syvino.aux.GsonImageDeserializer;
import de.syvino.data.model.Club;
import de.syvino.data.model.Image;
import de.syvino.data.model.Settings;

/**
 * Fetches the clubs changed since Settings.lastVersion, stores them (a known clubId replaces its
 * row) and advances lastVersion to the newest lastChange.
 */
public class GetClubsOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        Settings settings = Settings.load();
        String body = WebService.call(context, "GET", "clubs?since=" + settings.lastVersion);
        // The Image[] adapter lets a club's images arrive either as one JSON object or as an
        // array.
        Gson gson = new GsonBuilder().registerTypeAdapter(Image[].class, new GsonImageDeserializer()).create();
        // Starting from the old version keeps it unchanged when the answer is an empty array; with
        // lastChange values 3 and 6 it becomes 6.
        long version = settings.lastVersion;
        for (JsonElement json : WebService.parseArray(body)) {
            Club club = gson.fromJson(json, Club.class);
            club.setImageUrl();
            club.save();
            version = Math.max(version, json.getAsJsonObject().get("lastChange").getAsLong());
        }
        // The version is saved only after every club was saved, so a failure midway leaves it as
        // it was and the next call fetches the same changes again.
        settings.lastVersion = version;
        settings.save();
        return new Bundle();
    }
}
