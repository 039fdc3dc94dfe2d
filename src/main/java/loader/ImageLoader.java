package loader;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.util.JsonReader;
import android.util.Log;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;

import app.playback.Station;
import app.util.ArrayUtils;
import app.util.BundleCompat;
import app.util.StationJsonParser;

/**
 * The app's loader over HTTP: station lists and single stations from the radio directory, track
 * info bundles, pings and bitmaps. Tasks are returned unstarted; the caller runs them on its
 * executor, and their results are posted to the given handler unless the task was cancelled.
 */
public class ImageLoader {
    private static final String TAG = "ImageLoader";
    /**
     * Used for both the connect and the read timeout, so a stalled server fails after 15 s in
     * either phase.
     */
    private static final int TIMEOUT_MS = 15000;

    public interface Callback<T> {
        void onResult(T result);
    }

    public static HttpURLConnection open(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        // getResponseCode sends the request. Anything but 200 becomes an IOException, so callers
        // only ever read a successful body.
        if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
            connection.disconnect();
            throw new IOException("HTTP " + connection.getResponseCode() + ": " + url);
        }
        return connection;
    }

    /** GET and parse with StationJsonParser; null on any network or syntax error. */
    public static Bundle fetchBundle(String url) {
        HttpURLConnection connection = null;
        try {
            connection = open(url);
            // The try block closes the reader before finally disconnects.
            try (JsonReader reader = new JsonReader(new InputStreamReader(connection.getInputStream(), StandardCharsets.UTF_8))) {
                return new StationJsonParser().parse(reader);
            }
        } catch (IOException e) {
            Log.w(TAG, "fetchBundle: " + url, e);
            return null;
        } finally {
            if (connection != null) connection.disconnect();
        }
    }

    public static List<Station> fetchStations(String url) {
        Bundle bundle = fetchBundle(url);
        return bundle != null ? BundleCompat.getParcelableArrayList(bundle, "stations", Station.class) : null;
    }

    public static Station fetchStation(String url) {
        Bundle bundle = fetchBundle(url);
        return bundle != null ? BundleCompat.getParcelable(bundle, "station", Station.class) : null;
    }

    /** A task loading a station list; a null list in the callback means a load error. */
    public static FutureTask<List<Station>> loadStations(String url, Handler handler, Callback<List<Station>> callback) {
        // The fetch runs on the caller's executor, and done() runs on that thread, so the result
        // is posted to the handler.
        return new FutureTask<List<Station>>(() -> fetchStations(url)) {
            @Override
            protected void done() {
                // A cancelled task posts nothing, so a replaced load never reaches its callback.
                if (isCancelled()) return;
                List<Station> stations = ArrayUtils.getOrNull(this);
                handler.post(() -> callback.onResult(stations));
            }
        };
    }

    /** Like createLoadTask, without a callback: only prepares the station. */
    public static FutureTask<Station> createUpdateTask(Future<Station> previous, int stationId, String url) {
        return createLoadTask(previous, stationId, url, null, null);
    }

    /**
     * A task loading one station. When the previous load already holds this station, no task is
     * made (null) and its station goes to the callback; otherwise the previous load is cancelled.
     * A null station in the callback means a load error.
     */
    public static FutureTask<Station> createLoadTask(Future<Station> previous, int stationId, String url, Handler handler, Callback<Station> callback) {
        if (previous != null) {
            Station station = ArrayUtils.getOrNull(previous);
            // The same station, already loaded, is reused without a new fetch. A previous load
            // that failed or holds another station is cancelled.
            if (station != null && station.id == stationId) {
                // Posted even without a task, so the callback always runs on the handler; a
                // callback therefore needs a handler.
                if (callback != null) handler.post(() -> callback.onResult(station));
                return null;
            }
            // cancel(true) interrupts a running fetch, and that task's done() then posts nothing.
            previous.cancel(true);
        }
        return new FutureTask<Station>(() -> fetchStation(url)) {
            @Override
            protected void done() {
                // Update tasks have no callback; their station stays in the future for a later
                // createLoadTask to reuse.
                if (callback == null || isCancelled()) return;
                Station station = ArrayUtils.getOrNull(this);
                handler.post(() -> callback.onResult(station));
            }
        };
    }

    /** Fire-and-forget GET; failures are only logged. */
    public static void ping(String url) {
        try {
            HttpURLConnection connection = open(url);
            // Drains the body so the whole response is read before disconnecting; the content
            // itself is unused.
            try (InputStream in = connection.getInputStream()) {
                while (in.read() != -1) ;
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.w(TAG, "ping: " + url, e);
        }
    }

    public static Bitmap downloadBitmap(String url) throws Exception {
        HttpURLConnection connection = open(url);
        try (InputStream in = connection.getInputStream()) {
            Bitmap bitmap = BitmapFactory.decodeStream(in);
            // decodeStream gives null for data it cannot decode; that is raised as an IOException
            // rather than returned.
            if (bitmap == null) throw new IOException("Not an image: " + url);
            return bitmap;
        } finally {
            connection.disconnect();
        }
    }

    /** The station logo, cropped to a square. */
    public static Bitmap downloadIcon(String url) throws Exception {
        // cropToSquare keeps the middle square of a wide or tall image.
        return ArrayUtils.cropToSquare(downloadBitmap(url));
    }
}
