/*
 * Gson deserializer for Image arrays that accepts two JSON shapes and returns an array for both. A
 * JSON array is read element by element into Image objects. Any other element is read as one Image
 * through the context and wrapped in a one-element array.
 */
package de.syvino.aux;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import de.syvino.data.model.Image;

import java.lang.reflect.Type;

public class GsonImageDeserializer implements JsonDeserializer<Image[]> {

    @Override
    public Image[] deserialize(JsonElement json, Type typeOfT,
                               final JsonDeserializationContext ctx)
            throws JsonParseException {
        Image[] images = null;
        if (json instanceof JsonArray) {
            Gson gson = new Gson();
            // A fresh Gson has none of the caller's registered adapters, so this deserializer is
            // not called again for the array it is reading.
            images = gson.fromJson(json, Image[].class);
        } else {
            Image image = ctx.deserialize(json, Image.class);
            images = new Image[] { image };
        }
        return images;
    }

}
