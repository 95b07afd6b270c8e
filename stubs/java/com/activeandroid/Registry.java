package com.activeandroid;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.serializer.TypeSerializer;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for ActiveAndroid's internal bookkeeping: the open database, each model's columns
 * (the @Column fields) and the registered TypeSerializers. app.Application sets it up anew on
 * every start; Model and query.Select read and write rows through it.
 */
public final class Registry {

    private static volatile SQLiteOpenHelper sHelper;
    private static final Map<Class<?>, List<Field>> sColumns = new ConcurrentHashMap<Class<?>, List<Field>>();
    private static final Map<Class<?>, TypeSerializer> sSerializers = new ConcurrentHashMap<Class<?>, TypeSerializer>();

    private Registry() {
    }

    public static synchronized void initialize(Context context, String name, int version,
            List<Class<?>> models, List<TypeSerializer> serializers) {
        if (sHelper != null) {
            sHelper.close();
        }
        sColumns.clear();
        sSerializers.clear();
        for (TypeSerializer serializer : serializers) {
            sSerializers.put(serializer.getDeserializedType(), serializer);
        }
        final List<String> tables = new ArrayList<String>();
        for (Class<?> model : models) {
            tables.add(createTableSql(model));
        }
        sHelper = new SQLiteOpenHelper(context, name, null, version) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : tables) {
                    db.execSQL(sql);
                }
            }

            // Only creates the tables that are missing and leaves existing tables and their
            // columns unchanged. ActiveAndroid's helper also runs the SQL migration scripts kept
            // in the app's assets for the versions in between, which this stub never does.
            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                onCreate(db);
            }
        };
        sHelper.getWritableDatabase();
    }

    public static SQLiteDatabase db() {
        return sHelper.getWritableDatabase();
    }

    public static String tableName(Class<?> model) {
        return model.getAnnotation(Table.class).name();
    }

    static List<Field> columns(Class<?> model) {
        List<Field> fields = sColumns.get(model);
        if (fields == null) {
            fields = new ArrayList<Field>();
            for (Class<?> c = model; c != Model.class && c != null; c = c.getSuperclass()) {
                for (Field field : c.getDeclaredFields()) {
                    if (field.isAnnotationPresent(Column.class) && !Modifier.isStatic(field.getModifiers())) {
                        field.setAccessible(true);
                        fields.add(field);
                    }
                }
            }
            sColumns.put(model, fields);
        }
        return fields;
    }

    private static Class<?> storedType(Field field) {
        TypeSerializer serializer = sSerializers.get(field.getType());
        return serializer == null ? field.getType() : serializer.getSerializedType();
    }

    private static String createTableSql(Class<?> model) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS \"").append(tableName(model))
                .append("\" (Id INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : columns(model)) {
            Column column = field.getAnnotation(Column.class);
            Class<?> type = storedType(field);
            sql.append(", \"").append(column.name()).append("\" ").append(type == String.class ? "TEXT"
                    : type == double.class || type == float.class || type == Double.class || type == Float.class
                    ? "REAL" : "INTEGER");
            if (column.unique()) {
                sql.append(" UNIQUE ON CONFLICT ").append(column.onUniqueConflict().name());
            }
        }
        return sql.append(')').toString();
    }

    static ContentValues toValues(Model model) throws IllegalAccessException {
        ContentValues values = new ContentValues();
        for (Field field : columns(model.getClass())) {
            String name = field.getAnnotation(Column.class).name();
            Object value = field.get(model);
            TypeSerializer serializer = sSerializers.get(field.getType());
            if (serializer != null) {
                value = serializer.serialize(value);
            }
            if (value == null) {
                values.putNull(name);
            } else if (value instanceof Boolean) {
                values.put(name, (Boolean) value ? 1 : 0);
            } else if (value instanceof Double || value instanceof Float) {
                values.put(name, ((Number) value).doubleValue());
            } else if (value instanceof Number) {
                values.put(name, ((Number) value).longValue());
            } else {
                values.put(name, value.toString());
            }
        }
        return values;
    }

    /**
     * This always builds a new object for each row. ActiveAndroid first looks in its cache for a
     * model of the same type and id and reuses that instance.
     */
    public static <T extends Model> T load(Class<T> type, Cursor cursor) {
        try {
            java.lang.reflect.Constructor<T> constructor = type.getDeclaredConstructor();
            constructor.setAccessible(true);
            T model = constructor.newInstance();
            model.setId(cursor.getLong(cursor.getColumnIndexOrThrow("Id")));
            for (Field field : columns(type)) {
                int index = cursor.getColumnIndexOrThrow(field.getAnnotation(Column.class).name());
                Class<?> stored = storedType(field);
                Object value;
                if (cursor.isNull(index)) {
                    value = null;
                } else if (stored == String.class) {
                    value = cursor.getString(index);
                } else if (stored == double.class || stored == Double.class) {
                    value = cursor.getDouble(index);
                } else if (stored == float.class || stored == Float.class) {
                    value = cursor.getFloat(index);
                } else if (stored == int.class || stored == Integer.class) {
                    value = cursor.getInt(index);
                } else if (stored == boolean.class || stored == Boolean.class) {
                    value = cursor.getInt(index) != 0;
                } else {
                    value = cursor.getLong(index);
                }
                TypeSerializer serializer = sSerializers.get(field.getType());
                if (serializer != null) {
                    value = serializer.deserialize(value);
                }
                if (value != null || !field.getType().isPrimitive()) {
                    field.set(model, value);
                }
            }
            return model;
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("cannot load " + type.getName(), e);
        }
    }
}
