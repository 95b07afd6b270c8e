/*
 * Checks that images survive being stored as one text column, and that Gson reads an image field
 * given either as one object or as an array.
 */
package de.syvino.aux;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import de.syvino.data.model.Image;

import org.junit.Test;

/**
 * How images are stored in one column and read from the web service's JSON.
 */
public class DataHelpersTest {

    @Test
    public void serializerRoundTripAndNull() {
        AAImageSerializer serializer = new AAImageSerializer();
        String stored = serializer.serialize(new Image(new String[] { "s.jpg", "m.jpg", "b.jpg" }));
        // The stored form joins small, medium and big with ;; in that order.
        assertEquals("s.jpg;;m.jpg;;b.jpg", stored);
        Image image = serializer.deserialize(stored);
        assertEquals("s.jpg", image.small);
        assertEquals("m.jpg", image.medium);
        assertEquals("b.jpg", image.big);
        // Null passes through both ways instead of turning into a string.
        assertNull(serializer.serialize(null));
        assertNull(serializer.deserialize(null));
    }

    @Test
    public void deserializerTakesObjectOrArray() {
        Gson gson = new GsonBuilder().registerTypeAdapter(Image[].class, new GsonImageDeserializer()).create();
        // A single object is wrapped into an array of length 1.
        Image[] one = gson.fromJson("{\"small\":\"s\",\"medium\":\"m\",\"big\":\"b\"}", Image[].class);
        assertEquals(1, one.length);
        assertEquals("b", one[0].big);
        // Each element of the array keeps its own fields.
        Image[] two = gson.fromJson("[{\"big\":\"b1\"},{\"small\":\"s2\",\"big\":\"b2\"}]", Image[].class);
        assertEquals(2, two.length);
        assertEquals("b1", two[0].big);
        assertEquals("s2", two[1].small);
    }
}
