package com.activeandroid.app;

import android.content.pm.PackageManager;
import android.os.Bundle;

import com.activeandroid.Registry;
import com.activeandroid.serializer.TypeSerializer;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for ActiveAndroid's Application: on start it opens the database named by the
 * manifest meta-data AA_DB_NAME / AA_DB_VERSION, with a table for every class of AA_MODELS and
 * the type serializers of AA_SERIALIZERS (both comma separated class names).
 */
public class Application extends android.app.Application {

    @Override
    public void onCreate() {
        super.onCreate();
        try {
            Bundle meta = getPackageManager().getApplicationInfo(getPackageName(),
                    PackageManager.GET_META_DATA).metaData;
            List<Class<?>> models = new ArrayList<Class<?>>();
            for (String name : names(meta, "AA_MODELS")) {
                models.add(Class.forName(name));
            }
            List<TypeSerializer> serializers = new ArrayList<TypeSerializer>();
            for (String name : names(meta, "AA_SERIALIZERS")) {
                serializers.add((TypeSerializer) Class.forName(name).getDeclaredConstructor().newInstance());
            }
            Registry.initialize(this, meta.getString("AA_DB_NAME"),
                    Integer.parseInt(String.valueOf(meta.get("AA_DB_VERSION"))), models, serializers);
        } catch (Exception e) {
            throw new RuntimeException("database setup failed", e);
        }
    }

    private static List<String> names(Bundle meta, String key) {
        List<String> names = new ArrayList<String>();
        if (meta.get(key) != null) {
            for (String name : String.valueOf(meta.get(key)).split(",")) {
                if (name.trim().length() > 0) {
                    names.add(name.trim());
                }
            }
        }
        return names;
    }
}
