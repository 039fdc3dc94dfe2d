/*
 * Base class for parsers that read one T from a JsonReader, with a shared helper that reads a JSON
 * array of strings.
 */
package app.util;

import android.util.JsonReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads one value of type T from a JSON stream.
 */
public abstract class JsonParser<T> {
    public abstract T parse(JsonReader reader);

    public static String[] readStringArray(JsonReader reader) throws IOException {
        List<String> list = new ArrayList<>();
        // The reader must be positioned at an array; an empty array gives a zero-length result.
        reader.beginArray();
        while (reader.hasNext()) list.add(reader.nextString());
        reader.endArray();
        return list.toArray(new String[0]);
    }
}
