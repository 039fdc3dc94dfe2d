/*
 * Parses one JSON object from a stream into a Bundle. Each known key is stored under its own name
 * with a typed put, and any other key is skipped. Station data goes through Station.fromJson,
 * either singly or as an array via parseStations. A read or syntax failure is logged, reported to
 * Crashlytics and returned as null instead of being thrown.
 */
package app.util;

import android.os.Bundle;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.util.ArrayList;

import com.google.firebase.crashlytics.FirebaseCrashlytics;
import app.playback.Station;

public class StationJsonParser extends JsonParser<Bundle> {

    /**
     * Entries for which Station.fromJson returns null are dropped, so the list may be shorter than
     * the array.
     */
    public static ArrayList<Station> parseStations(JsonReader reader) throws IOException {
        ArrayList<Station> list = new ArrayList<>();
        reader.beginArray();
        while (reader.hasNext()) {
            Station station = Station.fromJson(reader);
            if (station != null) list.add(station);
        }
        reader.endArray();
        return list;
    }

    /**
     * Keys may come in any order. If a key repeats, the later put replaces the earlier entry in
     * the Bundle.
     */
    @Override
    public Bundle parse(JsonReader reader) {
        try {
            Bundle bundle = new Bundle();
            reader.beginObject();
            while (reader.hasNext()) {
                String name = reader.nextName();
                switch (name) {
                    case "stations":
                        bundle.putParcelableArrayList(name, parseStations(reader));
                        break;
                    case "station":
                        // Station.fromJson can return null, which parseStations filters out. Here
                        // that null is stored under "station" as it is.
                        bundle.putParcelable(name, Station.fromJson(reader));
                        break;
                    case "stationId":
                    case "code":
                        bundle.putInt(name, reader.nextInt());
                        break;
                    case "token":
                        bundle.putString(name, reader.nextString());
                        break;
                    case "iArtist":
                    case "iName":
                    case "iImg":
                    case "title":
                        bundle.putString(name, reader.nextString());
                        break;
                    case "updated":
                    case "timeStamp":
                        bundle.putLong(name, reader.nextLong());
                        break;
                    default:
                        // skipValue consumes a whole nested value, so an unknown object or array
                        // leaves the reader at the next name.
                        reader.skipValue();
                }
            }
            reader.endObject();
            return bundle;
        } catch (IOException | IllegalStateException e) {
            // IllegalState is thrown if the stream does not
            // conform to the json syntax
            Log.w("SimpleParser", e);
            FirebaseCrashlytics.getInstance().recordException(e);
            return null;
        }
    }
}
