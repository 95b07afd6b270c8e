package com.foxykeep.datadroid.requestmanager;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for DataDroid's Request: a request type and its typed parameters. It travels to the
 * RequestService in an Intent, so it is Parcelable; two requests are equal when type, parameters
 * and cache flag are, so a request equals its copy after a round trip.
 */
public final class Request implements Parcelable {

    private final int mType;
    private final HashMap<String, Object> mParams;
    private boolean mMemoryCacheEnabled;

    public Request(int type) {
        this(type, new HashMap<String, Object>());
    }

    private Request(int type, HashMap<String, Object> params) {
        mType = type;
        mParams = params;
    }

    public int getRequestType() {
        return mType;
    }

    public void setMemoryCacheEnabled(boolean enabled) {
        mMemoryCacheEnabled = enabled;
    }

    public Request put(String key, String value) {
        mParams.put(key, value);
        return this;
    }

    public Request put(String key, int value) {
        mParams.put(key, value);
        return this;
    }

    public Request put(String key, double value) {
        mParams.put(key, value);
        return this;
    }

    public String getString(String key) {
        return (String) mParams.get(key);
    }

    public int getInt(String key) {
        Object value = mParams.get(key);
        return value == null ? 0 : (Integer) value;
    }

    public double getDouble(String key) {
        Object value = mParams.get(key);
        return value == null ? 0 : (Double) value;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Request)) {
            return false;
        }
        Request other = (Request) o;
        return mType == other.mType && mMemoryCacheEnabled == other.mMemoryCacheEnabled
                && mParams.equals(other.mParams);
    }

    @Override
    public int hashCode() {
        // The cache flag is left out of the hash. Two requests that differ only in that flag share
        // a hash but are not equal, which equals still allows.
        return mType * 31 + mParams.hashCode();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mType);
        dest.writeInt(mMemoryCacheEnabled ? 1 : 0);
        dest.writeMap(mParams);
    }

    public static final Creator<Request> CREATOR = new Creator<Request>() {
        @SuppressWarnings("unchecked")
        @Override
        public Request createFromParcel(Parcel source) {
            int type = source.readInt();
            boolean cache = source.readInt() == 1;
            Request request = new Request(type, source.readHashMap(Request.class.getClassLoader()));
            request.mMemoryCacheEnabled = cache;
            return request;
        }

        @Override
        public Request[] newArray(int size) {
            return new Request[size];
        }
    };
}
