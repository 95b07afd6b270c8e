package com.foxykeep.datadroid.requestmanager;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;

import com.foxykeep.datadroid.service.RequestService;

/**
 * Stand-in for DataDroid's RequestManager: execute starts the RequestService with the request
 * and a ResultReceiver, and the service's answer reaches the listener on the main thread.
 */
public class RequestManager {

    /** Called on the main thread with the result of an executed request. */
    public interface RequestListener {
        void onRequestFinished(Request request, Bundle resultData);

        void onRequestConnectionError(Request request, int statusCode);

        void onRequestDataError(Request request);

        void onRequestCustomError(Request request, Bundle resultData);
    }

    private final Context mContext;
    private final Class<? extends RequestService> mService;

    protected RequestManager(Context context, Class<? extends RequestService> service) {
        mContext = context.getApplicationContext();
        mService = service;
    }

    public void execute(final Request request, final RequestListener listener) {
        ResultReceiver receiver = new ResultReceiver(new Handler(Looper.getMainLooper())) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle data) {
                if (listener == null) {
                    return;
                }
                if (resultCode == RequestService.SUCCESS_CODE) {
                    listener.onRequestFinished(request, data);
                } else if (data.getInt(RequestService.RECEIVER_EXTRA_ERROR_TYPE) == RequestService.ERROR_TYPE_CONNEXION) {
                    listener.onRequestConnectionError(request, data.getInt(RequestService.RECEIVER_EXTRA_CONNECTION_ERROR_STATUS_CODE));
                } else if (data.getInt(RequestService.RECEIVER_EXTRA_ERROR_TYPE) == RequestService.ERROR_TYPE_CUSTOM) {
                    listener.onRequestCustomError(request, data);
                } else {
                    listener.onRequestDataError(request);
                }
            }
        };
        Intent intent = new Intent(mContext, mService);
        intent.putExtra(RequestService.INTENT_EXTRA_REQUEST, request);
        intent.putExtra(RequestService.INTENT_EXTRA_RECEIVER, receiver);
        mContext.startService(intent);
    }
}
