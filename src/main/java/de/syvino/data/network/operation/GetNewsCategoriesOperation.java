/*
 * Fetches the list of news categories, saves each id and title pair, and passes back the answer
 * body unchanged for the screens to parse.
 */
package de.syvino.data.network.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import de.syvino.data.model.NewsCategory;
import de.syvino.data.network.requestmanager.MyRequestFactory;

/**
 * Fetches the news categories, stores them and answers their JSON array under KEY_NEWSCATEGORIES.
 */
public class GetNewsCategoriesOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        String body = WebService.call(context, "GET", "news/categories");
        // The answer must be a JSON array whose objects each hold an id and a title.
        for (JsonElement json : WebService.parseArray(body)) {
            JsonObject category = json.getAsJsonObject();
            new NewsCategory(category.get("id").getAsString(), category.get("title").getAsString()).save();
        }
        Bundle result = new Bundle();
        // The raw body is returned rather than rebuilt from the saved rows, so the array keeps the
        // service's order.
        result.putString(MyRequestFactory.KEY_NEWSCATEGORIES, body);
        return result;
    }
}
