// Stand-in for the Play services maps BitmapDescriptor: a marker image given as a drawable
// resource id or as a bitmap.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {
    private final int mResourceId;
    private Bitmap mBitmap;

    BitmapDescriptor(int resourceId, Bitmap bitmap) {
        mResourceId = resourceId;
        mBitmap = bitmap;
    }

    /** The drawable resource id, or 0 for a bitmap. */
    public int getResourceId() {
        return mResourceId;
    }

    /** The image, decoded from the resource on first use. */
    public Bitmap getBitmap(Resources resources) {
        if (mBitmap == null && mResourceId != 0) {
            mBitmap = BitmapFactory.decodeResource(resources, mResourceId);
        }
        return mBitmap;
    }
}
