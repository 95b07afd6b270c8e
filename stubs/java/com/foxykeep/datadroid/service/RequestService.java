package com.foxykeep.datadroid.service;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.ResultReceiver;
import android.util.Log;

import com.foxykeep.datadroid.exception.ConnectionException;
import com.foxykeep.datadroid.exception.CustomRequestException;
import com.foxykeep.datadroid.exception.DataException;
import com.foxykeep.datadroid.requestmanager.Request;

/**
 * Stand-in for DataDroid's RequestService: each started Intent carries a Request and a
 * ResultReceiver; the Operation for the request type runs on a thread of its own and its Bundle, or
 * the kind of error, is sent back through the receiver. The service stops itself once no
 * request is left.
 */
public abstract class RequestService extends Service {

    /** The work of one request type. */
    public interface Operation {
        Bundle execute(Context context, Request request)
                throws ConnectionException, DataException, CustomRequestException;
    }

    public static final String EXTRA_REQUEST = "request";
    public static final String EXTRA_RECEIVER = "receiver";
    public static final String EXTRA_ERROR_TYPE = "errorType";
    public static final String EXTRA_STATUS_CODE = "statusCode";
    public static final String EXTRA_MESSAGE = "customMessage";
    public static final int SUCCESS_CODE = 0;
    public static final int ERROR_CODE = -1;
    public static final int ERROR_TYPE_CONNECTION = 1;
    public static final int ERROR_TYPE_DATA = 2;
    public static final int ERROR_TYPE_CUSTOM = 3;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private int mPending;

    public abstract Operation getOperationForType(int requestType);

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        final Request request = intent.getParcelableExtra(EXTRA_REQUEST);
        final ResultReceiver receiver = intent.getParcelableExtra(EXTRA_RECEIVER);
        mPending++;
        new Thread(new Runnable() {
            @Override
            public void run() {
                Bundle error = new Bundle();
                try {
                    Bundle result = getOperationForType(request.getRequestType())
                            .execute(RequestService.this, request);
                    receiver.send(SUCCESS_CODE, result == null ? new Bundle() : result);
                    error = null;
                } catch (ConnectionException e) {
                    error.putInt(EXTRA_ERROR_TYPE, ERROR_TYPE_CONNECTION);
                    error.putInt(EXTRA_STATUS_CODE, e.getStatusCode());
                } catch (CustomRequestException e) {
                    error.putInt(EXTRA_ERROR_TYPE, ERROR_TYPE_CUSTOM);
                    error.putString(EXTRA_MESSAGE, e.getMessage());
                } catch (DataException | RuntimeException e) {
                    // An answer the operation could not map (e.g. Gson's parse errors) is a data error.
                    Log.w("RequestService", "data error in request " + request.getRequestType(), e);
                    error.putInt(EXTRA_ERROR_TYPE, ERROR_TYPE_DATA);
                }
                if (error != null) {
                    receiver.send(ERROR_CODE, error);
                }
                mHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (--mPending == 0) {
                            stopSelf();
                        }
                    }
                });
            }
        }, "RequestService").start();
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
