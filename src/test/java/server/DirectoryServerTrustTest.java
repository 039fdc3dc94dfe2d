package server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.net.URL;

import javax.net.ssl.HttpsURLConnection;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DirectoryServerTrustTest {
    @Test
    public void clientsWithDefaultSettingsTrustTheServer() throws Exception {
        DirectoryServer server = DirectoryServer.start();
        try {
            // defaults read before the trust call, as the app may have done already
            HttpsURLConnection.getDefaultSSLSocketFactory();
            server.trust();
            // OkHttp under Robolectric's Conscrypt: ConscryptPlatform's trust manager
            try (Response response = new OkHttpClient().newCall(new Request.Builder().url("https://" + server.domain() + "/json/ua/?size=2").build()).execute()) {
                String body = response.body().string();
                assertTrue(body, body.contains("\"Kyiv Wave\"") && body.contains("\"Lviv Jazz\"") && !body.contains("Dnipro"));
            }
            // HttpsURLConnection (ExoPlayer's default HTTP stack), through the play redirect to the stream
            HttpsURLConnection connection = (HttpsURLConnection) new URL("https://" + server.domain() + "/json/station/101/play").openConnection();
            assertEquals(200, connection.getResponseCode());
            assertEquals("audio/wav", connection.getContentType());
        } finally {
            server.stop();
        }
    }
}
