/*
 * Fetches one page of a category's news, parses its items, saves them under that category and
 * passes back the whole page body. A request at offset 0 first deletes the category's stored news,
 * so paging from the start rebuilds that category's store instead of adding to it.
 */
package de.syvino.data.network.operation;

import android.content.Context;
import android.os.Bundle;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;
import com.foxykeep.datadroid.service.RequestService.Operation;
import com.google.gson.FieldNamingPolicy;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import de.syvino.data.dao.DBDao;
import de.syvino.data.model.News;
import de.syvino.data.network.requestmanager.MyRequestFactory;

/**
 * Fetches a page of a category's news ({"last_page": ..., "items": [...]}), stores the items
 * under the category (the first page replaces the category's stored news) and answers the page
 * under KEY_JSON_REPLY.
 */
public class GetNewsOperation implements Operation {

    @Override
    public Bundle execute(Context context, Request request) throws ConnectionException, DataException {
        String categoryId = request.getString("GetNewsOperation:categoryId");
        int offset = request.getInt("GetNewsOperation:offset");
        String body = WebService.call(context, "GET", "news?category=" + WebService.encode(categoryId)
                + "&offset=" + offset + "&limit=" + request.getInt("GetNewsOperation:limit"));
        JsonObject page = WebService.parseObject(body);
        // Underscore naming maps JSON keys written as a_b onto News fields written as aB.
        News[] items = new GsonBuilder().setFieldNamingPolicy(FieldNamingPolicy.LOWER_CASE_WITH_UNDERSCORES)
                .create().fromJson(page.get("items"), News[].class);
        // The items are parsed before this delete, so an answer that fails to parse leaves the
        // stored news untouched. For example, with 36 stored, a request at offset 0 that returns
        // 30 items leaves 30.
        if (offset == 0) {
            for (News news : DBDao.getNews(categoryId)) {
                news.delete();
            }
        }
        for (News news : items) {
            news.setCategoryId(categoryId);
            news.save();
        }
        Bundle result = new Bundle();
        result.putString(MyRequestFactory.KEY_JSON_REPLY, body);
        return result;
    }
}
