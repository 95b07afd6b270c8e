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
        final Handler main = new Handler(Looper.getMainLooper());
        ResultReceiver receiver = new ResultReceiver(main) {
            @Override
            protected void onReceiveResult(final int resultCode, final Bundle data) {
                // Posted again, so the listener runs on the main thread even where the receiver
                // is called on the sending thread.
                main.post(new Runnable() {
                    @Override
                    public void run() {
                        deliver(request, listener, resultCode, data);
                    }
                });
            }
        };
        Intent intent = new Intent(mContext, mService);
        intent.putExtra(RequestService.EXTRA_REQUEST, request);
        intent.putExtra(RequestService.EXTRA_RECEIVER, receiver);
        mContext.startService(intent);
    }

    private static void deliver(Request request, RequestListener listener, int resultCode, Bundle data) {
        if (listener == null) {
            return;
        }
        int errorType = data.getInt(RequestService.EXTRA_ERROR_TYPE);
        if (resultCode == RequestService.SUCCESS_CODE) {
            listener.onRequestFinished(request, data);
        } else if (errorType == RequestService.ERROR_TYPE_CONNECTION) {
            listener.onRequestConnectionError(request, data.getInt(RequestService.EXTRA_STATUS_CODE));
        } else if (errorType == RequestService.ERROR_TYPE_CUSTOM) {
            listener.onRequestCustomError(request, data);
        } else {
            listener.onRequestDataError(request);
        }
    }
}
