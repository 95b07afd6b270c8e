package com.activeandroid.serializer;

/**
 * Stand-in for ActiveAndroid's TypeSerializer: converts a field type the database can't hold
 * (getDeserializedType) to one it can (getSerializedType) and back. Registered through the
 * manifest meta-data AA_SERIALIZERS.
 */
public abstract class TypeSerializer {

    public abstract Class<?> getDeserializedType();

    public abstract Class<?> getSerializedType();

    public abstract Object serialize(Object data);

    public abstract Object deserialize(Object data);
}
