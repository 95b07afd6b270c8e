/*
 * Lets ActiveAndroid keep an Image in a single string column: serialize joins small, medium and
 * big with ";;" in that order, and deserialize splits the string on ";;" and passes the parts to
 * the Image constructor.
 */
package de.syvino.aux;

import com.activeandroid.serializer.TypeSerializer;

import de.syvino.data.model.Image;

public class AAImageSerializer extends TypeSerializer {

    @Override
    public Class<?> getDeserializedType() {
        return Image.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return String.class;
    }

    @Override
    public String serialize(Object data) {
	    return data == null ? null : ((Image) data).small + ";;"
			    + ((Image) data).medium + ";;"
			    + ((Image) data).big;
    }

    @Override
    public Image deserialize(Object data) {
	    return data == null ? null : new Image(((String) data).split(";;"));
    }

}
