/*
 * Fetches only the newest news item of one category and compares its id with the stored news,
 * answering true when that item is not stored yet.
 */
package de.syvino.data.network.operation;

import android.content.Context;
import android.os.Bundle;

import com.activeandroid.query.Select;
import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import com.google.gson.JsonArray;

import de.syvino.data.model.News;
import de.syvino.data.network.requestmanager.MyRequestFactory;

/**
 * Asks for the category's newest item and answers under KEY_NEW_NEWS whether it is missing from
 * the stored news of that category.
 */
public class CheckForNewNewsOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        // Reads the same request key as GetNewsOperation, so the request must carry the category
        // under that name.
        String categoryId = request.getString("GetNewsOperation:categoryId");
        JsonArray items = WebService.parseObject(WebService.call(context, "GET",
                "news?category=" + WebService.encode(categoryId) + "&offset=0&limit=1")).getAsJsonArray("items");
        // An empty items array gives false. Otherwise the answer is true only when no stored row
        // matches both the categoryId and the item's id; for example, a stored t36 in turniere
        // gives false.
        boolean newNews = items.size() > 0 && new Select().from(News.class)
                .where("categoryId = ? and newsId = ?", categoryId,
                        items.get(0).getAsJsonObject().get("id").getAsString())
                .executeSingle() == null;
        Bundle result = new Bundle();
        result.putBoolean(MyRequestFactory.KEY_NEW_NEWS, newNews);
        return result;
    }
}
