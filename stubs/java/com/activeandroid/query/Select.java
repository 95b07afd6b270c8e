package com.activeandroid.query;

import android.database.Cursor;

import com.activeandroid.Model;
import com.activeandroid.Registry;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ActiveAndroid's Select: "SELECT * FROM table [WHERE clause]" with the where
 * arguments bound as parameters, giving the rows as model objects.
 */
public final class Select {

    private Class<? extends Model> mType;
    private String mWhere;
    private String[] mArgs;

    public Select from(Class<? extends Model> type) {
        mType = type;
        return this;
    }

    public Select where(String clause, Object... args) {
        mWhere = clause;
        mArgs = new String[args.length];
        for (int i = 0; i < args.length; i++) {
            mArgs[i] = args[i] == null ? null : String.valueOf(args[i]);
        }
        return this;
    }

    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        List<T> result = new ArrayList<T>();
        Cursor cursor = Registry.db().rawQuery("SELECT * FROM \"" + Registry.tableName(mType) + "\""
                + (mWhere == null ? "" : " WHERE " + mWhere), mArgs);
        try {
            while (cursor.moveToNext()) {
                result.add((T) Registry.load(mType, cursor));
            }
        } finally {
            cursor.close();
        }
        return result;
    }

    /**
     * This loads every matching row and keeps the first, whereas ActiveAndroid's executeSingle
     * adds LIMIT 1 to the query; both give null when nothing matches.
     */
    public <T extends Model> T executeSingle() {
        List<T> result = execute();
        return result.isEmpty() ? null : result.get(0);
    }
}
