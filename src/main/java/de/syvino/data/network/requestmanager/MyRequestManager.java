/*
 * Lazily creates one shared RequestManager bound to MyRequestService; the first call's Context is
 * kept, and later calls return that instance and ignore their argument.
 */
package de.syvino.data.network.requestmanager;

import android.content.Context;

import com.foxykeep.datadroid.requestmanager.RequestManager;

import de.syvino.data.network.MyRequestService;

public final class MyRequestManager extends RequestManager {

    private static MyRequestManager sInstance;

    public static MyRequestManager from(Context context) {

        if (sInstance == null) {
            sInstance = new MyRequestManager(context);
        }
        return sInstance;
    }

    private MyRequestManager(Context context) {
        super(context, MyRequestService.class);
    }

}
