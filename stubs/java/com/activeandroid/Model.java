package com.activeandroid;

import android.database.sqlite.SQLiteDatabase;

/**
 * Stand-in for ActiveAndroid's Model: a row of the table named by the subclass's @Table, with
 * the subclass's @Column fields as columns and the row id kept in "Id".
 */
public abstract class Model {

    /** Transient so Gson leaves it out when models are read from JSON. */
    private transient Long mId;

    public final Long getId() {
        return mId;
    }

    final void setId(Long id) {
        mId = id;
    }

    /**
     * Inserts the row, or replaces the row with the same id or with the same value in a column
     * declared unique with ConflictAction.REPLACE, and keeps the new row id.
     */
    public final void save() {
        try {
            android.content.ContentValues values = Registry.toValues(this);
            if (mId != null) {
                values.put("Id", mId);
            }
            mId = Registry.db().insertWithOnConflict(Registry.tableName(getClass()), null, values,
                    SQLiteDatabase.CONFLICT_REPLACE);
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    public final void delete() {
        Registry.db().delete(Registry.tableName(getClass()), "Id = ?", new String[] { String.valueOf(mId) });
        mId = null;
    }
}
