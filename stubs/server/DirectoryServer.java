/*
 * Stand-in for the radio directory API server, which can't be had: a local HTTPS server on
 * 127.0.0.1 (ephemeral port, a self-signed certificate made at start) for tests and the start
 * harness. It serves, from a data file of stations (by default src/test/resources/server/stations.json),
 * the URLs that app.playback.MediaHelper builds, in the JSON that app.util.StationJsonParser reads:
 *   /json/station/ID              {"station": {...}}
 *   /json/station/ID/play         302 to the station's "stream"
 *   /json/stations-by-id?ids=A,B  {"stations": [...]} in the order asked
 *   /json/search?country=CC&size=N&q=TEXT   stations whose title, city or genres hold TEXT, CC's first
 *   /json/CC/?size=N              the stations of country CC
 *   trackUrl() + ID (?l=...)      the station's track info {"title","iName","iArtist","iImg","updated"}, or {}
 *   /ping/byid?rid=ID             {}
 *   /img/logo/...                 a solid-colour PNG (cdnDomain)
 *   each station's "stream" path  a few seconds of generated 16-bit PCM WAV
 * A station in the data file is served as it stands, less the server's own keys "country",
 * "stream" (a path on this server) and "track" (the initial track info). Uses android-all's org.json,
 * so it runs in a Robolectric JVM.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.tls.HeldCertificate;

public final class DirectoryServer {
    private static final char[] PASSWORD = "changeit".toCharArray();

    private final HeldCertificate certificate = new HeldCertificate.Builder()
            .commonName("localhost").addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1").build();
    private final Map<Integer, JSONObject> stations = new LinkedHashMap<>();
    private final Map<Integer, String> countries = new HashMap<>();
    private final Map<Integer, String> streams = new HashMap<>();
    private final Map<Integer, JSONObject> tracks = new ConcurrentHashMap<>();
    private final Map<String, AtomicInteger> requests = new ConcurrentHashMap<>();
    private final HttpsServer server;

    /** Starts a server over the default data file, src/test/resources/server/stations.json. */
    public static DirectoryServer start() throws IOException {
        try (InputStream data = DirectoryServer.class.getResourceAsStream("/server/stations.json")) {
            return new DirectoryServer(data);
        }
    }

    /** Starts a server over a data file {"stations": [...]}. */
    public static DirectoryServer start(InputStream data) throws IOException {
        return new DirectoryServer(data);
    }

    private DirectoryServer(InputStream data) throws IOException {
        try {
            JSONArray list = new JSONObject(new String(data.readAllBytes(), StandardCharsets.UTF_8)).getJSONArray("stations");
            for (int i = 0; i < list.length(); i++) {
                JSONObject station = list.getJSONObject(i);
                int id = station.getInt("id");
                countries.put(id, (String) station.remove("country"));
                streams.put(id, (String) station.remove("stream"));
                JSONObject track = (JSONObject) station.remove("track");
                if (track != null) tracks.put(id, track.put("updated", track.optLong("updated", System.currentTimeMillis())));
                stations.put(id, station);
            }
            server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            server.setHttpsConfigurator(new HttpsConfigurator(serverContext()));
        } catch (JSONException | GeneralSecurityException e) {
            throw new IOException(e);
        }
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread thread = new Thread(r, "DirectoryServer");
            thread.setDaemon(true);
            return thread;
        }));
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    /** MediaHelper's apiDomain (and cdnDomain): "localhost:PORT". */
    public String domain() {
        return "localhost:" + server.getAddress().getPort();
    }

    /** MediaHelper's trackUrl: the station id is appended to it. */
    public String trackUrl() {
        return "https://" + domain() + "/track/";
    }

    /** The discovery map that MediaHelper(Map) reads (MainActivity's updateDiscovery). */
    public Map<String, Object> discovery(String countryCode) {
        Map<String, Object> map = new HashMap<>();
        map.put("apiDomain", domain());
        map.put("cdnDomain", domain());
        map.put("trackUrl", trackUrl());
        map.put("countryCode", countryCode);
        return map;
    }

    /** Sets the track info served for a station from now on (null fields are left out), with a new "updated" time. */
    public void setTrack(int stationId, String title, String iName, String iArtist, String iImg) {
        try {
            tracks.put(stationId, new JSONObject().put("title", title).put("iName", iName).put("iArtist", iArtist)
                    .put("iImg", iImg).put("updated", System.currentTimeMillis()));
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /** Number of requests served so far for a path, e.g. "/ping/byid" or "/json/station/101". */
    public int requests(String path) {
        AtomicInteger count = requests.get(path);
        return count == null ? 0 : count.get();
    }

    /**
     * Makes this JVM trust the server's certificate beside what it trusted already (earlier servers'
     * too): writes a trust store of both and names it in javax.net.ssl.trustStore, which SunJSSE's
     * TrustManagerFactory.init(null) reads, and so Conscrypt's, which copies it: OkHttpClients built
     * with defaults after this call trust the server (under Robolectric OkHttp's ConscryptPlatform).
     * Puts a context over it in SSLContext.setDefault and HttpsURLConnection's default socket factory
     * (ExoPlayer's default HTTP stack), which may have been read already.
     */
    public void trust() throws IOException, GeneralSecurityException {
        TrustManagerFactory current = TrustManagerFactory.getInstance("PKIX", "SunJSSE");
        current.init((KeyStore) null);
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        for (X509Certificate ca : ((X509TrustManager) current.getTrustManagers()[0]).getAcceptedIssuers())
            store.setCertificateEntry(ca.getSubjectX500Principal().getName() + ca.getSerialNumber(), ca);
        store.setCertificateEntry("directory-server-" + certificate.certificate().getSerialNumber(), certificate.certificate());
        File file = File.createTempFile("directory-server", ".p12");
        file.deleteOnExit();
        try (OutputStream out = new FileOutputStream(file)) {
            store.store(out, PASSWORD);
        }
        System.setProperty("javax.net.ssl.trustStore", file.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", new String(PASSWORD));
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");

        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(store);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        SSLContext.setDefault(context);
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }

    private SSLContext serverContext() throws GeneralSecurityException, IOException {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", certificate.keyPair().getPrivate(), PASSWORD, new Certificate[]{certificate.certificate()});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, PASSWORD);
        // the first provider's (Robolectric puts Conscrypt first, and SunJSSE's engine fails beside it)
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    // ============================== Requests ====================================================

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.computeIfAbsent(path, p -> new AtomicInteger()).incrementAndGet();
        Map<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        if (raw != null)
            for (String pair : raw.split("&")) {
                String[] kv = pair.split("=", 2);
                query.put(kv[0], kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        try {
            Matcher m;
            if ((m = match("/json/station/(\\d+)(/play)?", path)) != null && stations.containsKey(Integer.parseInt(m.group(1)))) {
                int id = Integer.parseInt(m.group(1));
                if (m.group(2) == null) {
                    send(exchange, 200, "application/json", new JSONObject().put("station", stations.get(id)).toString().getBytes(StandardCharsets.UTF_8));
                } else if (streams.get(id) == null) {
                    send(exchange, 404, "text/plain", new byte[0]);
                } else {
                    exchange.getResponseHeaders().set("Location", URI.create("https://" + domain()).resolve(streams.get(id)).toString());
                    send(exchange, 302, "text/plain", new byte[0]);
                }
            } else if (path.equals("/json/stations-by-id")) {
                List<Integer> ids = new ArrayList<>();
                for (String id : query.getOrDefault("ids", "").split(","))
                    if (id.matches("\\d+") && stations.containsKey(Integer.parseInt(id))) ids.add(Integer.parseInt(id));
                sendStations(exchange, ids, 0);
            } else if (path.equals("/json/search")) {
                String q = query.get("q") == null ? "" : query.get("q").toLowerCase(Locale.ROOT);
                String country = query.get("country");
                List<Integer> ids = new ArrayList<>();
                for (Map.Entry<Integer, JSONObject> e : stations.entrySet()) {
                    JSONObject s = e.getValue();
                    if ((s.optString("title") + '\n' + s.optString("cityName") + '\n' + s.optString("genres")).toLowerCase(Locale.ROOT).contains(q))
                        ids.add(e.getKey());
                }
                ids.sort(Comparator.comparing(id -> !String.valueOf(country).equalsIgnoreCase(countries.get(id))));
                sendStations(exchange, ids, parseSize(query.get("size")));
            } else if ((m = match("/json/([^/]+)/", path)) != null) {
                List<Integer> ids = new ArrayList<>();
                for (Integer id : stations.keySet())
                    if (m.group(1).equalsIgnoreCase(countries.get(id))) ids.add(id);
                sendStations(exchange, ids, parseSize(query.get("size")));
            } else if ((m = match("/track/(\\d+)", path)) != null) {
                JSONObject track = tracks.get(Integer.parseInt(m.group(1)));
                send(exchange, 200, "application/json", (track == null ? "{}" : track.toString()).getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/ping/byid")) {
                send(exchange, 200, "application/json", "{}".getBytes(StandardCharsets.UTF_8));
            } else if ((m = match("/img/logo/\\d/(\\d+)(\\.v\\d+)?\\.png", path)) != null && stations.containsKey(Integer.parseInt(m.group(1)))) {
                BufferedImage image = new BufferedImage(48, 48, BufferedImage.TYPE_INT_RGB);
                int[] pixels = new int[48 * 48];
                Arrays.fill(pixels, Integer.parseInt(m.group(1)) * 0x9E3779B1);
                image.setRGB(0, 0, 48, 48, pixels, 0, 48);
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                ImageIO.write(image, "png", png);
                send(exchange, 200, "image/png", png.toByteArray());
            } else if (streams.containsValue(path)) {
                send(exchange, 200, "audio/wav", wav(3, 44100, 440));
            } else {
                send(exchange, 404, "text/plain", new byte[0]);
            }
        } catch (JSONException e) {
            send(exchange, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
        }
    }

    private static Matcher match(String regex, String path) {
        Matcher m = Pattern.compile(regex).matcher(path);
        return m.matches() ? m : null;
    }

    private static int parseSize(String size) {
        return size != null && size.matches("\\d+") ? Integer.parseInt(size) : 0;
    }

    /** {"stations": [...]}; a positive size caps the list. */
    private void sendStations(HttpExchange exchange, List<Integer> ids, int size) throws IOException {
        JSONArray list = new JSONArray();
        for (int i = 0; i < ids.size() && (size <= 0 || i < size); i++)
            list.put(stations.get(ids.get(i)));
        try {
            send(exchange, 200, "application/json", new JSONObject().put("stations", list).toString().getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    private static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** A mono 16-bit PCM WAV file: a sine tone of the given frequency. */
    private static byte[] wav(int seconds, int rate, int frequency) {
        int samples = seconds * rate;
        ByteBuffer buffer = ByteBuffer.allocate(44 + samples * 2).order(ByteOrder.LITTLE_ENDIAN);
        buffer.put("RIFF".getBytes(StandardCharsets.US_ASCII)).putInt(36 + samples * 2).put("WAVE".getBytes(StandardCharsets.US_ASCII));
        buffer.put("fmt ".getBytes(StandardCharsets.US_ASCII)).putInt(16).putShort((short) 1).putShort((short) 1)
                .putInt(rate).putInt(rate * 2).putShort((short) 2).putShort((short) 16);
        buffer.put("data".getBytes(StandardCharsets.US_ASCII)).putInt(samples * 2);
        for (int i = 0; i < samples; i++)
            buffer.putShort((short) (Math.sin(2 * Math.PI * frequency * i / rate) * 8000));
        return buffer.array();
    }
}
