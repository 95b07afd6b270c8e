/*
 * Wraps one HTTP call to the service and the parsing of its JSON answer for the operations. call
 * turns transport failures and non-200 answers into a ConnectionException. parseArray and
 * parseObject turn text that is not JSON, or not of the expected shape, into a DataException, so
 * the request service can tell the two kinds of error apart.
 */
package de.syvino.data.network.operation;

import android.content.Context;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.DataException;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import de.syvino.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * Calls the web service at R.string.ws_base_url: an unreachable service or an HTTP error gives
 * a ConnectionException, an answer that is not the expected JSON a DataException.
 */
final class WebService {

    private WebService() {
    }

    /** Sends the request and returns the answer's body. */
    static String call(Context context, String method, String path) throws ConnectionException {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(context.getString(R.string.ws_base_url) + path).openConnection();
            connection.setRequestMethod(method);
            // Connecting waits up to 10 s and each read up to 20 s; a timeout is an IOException
            // and so ends as a ConnectionException with status 0.
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(20000);
            int status = connection.getResponseCode();
            // Only 200 counts as success; any other status, other 2xx codes included, is passed on
            // as the exception's status code.
            if (status != HttpURLConnection.HTTP_OK) {
                throw new ConnectionException(method + " " + path + ": HTTP " + status, status);
            }
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            // The body is always decoded as UTF-8, whatever charset the answer declares.
            return body.toString("UTF-8");
        } catch (IOException e) {
            throw new ConnectionException(method + " " + path + ": " + e, 0);
        } finally {
            // Disconnecting in finally runs on success and on both error paths.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    static JsonArray parseArray(String body) throws DataException {
        JsonElement json = parse(body);
        if (!json.isJsonArray()) {
            throw new DataException("no JSON array: " + body, null);
        }
        return json.getAsJsonArray();
    }

    static JsonObject parseObject(String body) throws DataException {
        JsonElement json = parse(body);
        if (!json.isJsonObject()) {
            throw new DataException("no JSON object: " + body, null);
        }
        return json.getAsJsonObject();
    }

    private static JsonElement parse(String body) throws DataException {
        try {
            return JsonParser.parseString(body);
        } catch (RuntimeException e) {
            throw new DataException("not JSON: " + body, e);
        }
    }

    /**
     * Uses form encoding, so a space becomes + and & becomes %26; the platform always supports
     * UTF-8, so the catch does not fire.
     */
    static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }
}
