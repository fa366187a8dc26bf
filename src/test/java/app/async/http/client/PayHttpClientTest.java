package app.async.http.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.sun.net.httpserver.HttpServer;

import org.apache.http.Header;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PayHttpClientTest {

    private HttpServer server;
    private final AtomicReference<String> seenMethod = new AtomicReference<>();
    private final AtomicReference<String> seenAgent = new AtomicReference<>();

    @Before
    public void startServer() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/echo", exchange -> {
            seenMethod.set(exchange.getRequestMethod());
            seenAgent.set(exchange.getRequestHeaders().getFirst("User-Agent"));
            String body;
            try (InputStream in = exchange.getRequestBody()) {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                for (int n; (n = in.read(chunk)) > 0; ) {
                    buffer.write(chunk, 0, n);
                }
                body = URLDecoder.decode(buffer.toString("UTF-8"), "UTF-8");
            }
            byte[] answer = ("{\"code\":200,\"echo\":\"" + body + "\"}").getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    @Test
    public void postReachesTheServerAndTheJsonArrivesOnTheMainLooper() throws Exception {
        final AtomicReference<JSONObject> received = new AtomicReference<>();
        final AtomicReference<Thread> callbackThread = new AtomicReference<>();
        RequestParams params = new RequestParams();
        params.put("state", "s-1");
        params.put("top_bar", 1);

        AsyncHttpClient client = new PayHttpClient();
        client.post("http://127.0.0.1:" + server.getAddress().getPort() + "/echo", params,
                new JsonHttpResponseHandler() {
                    @Override
                    public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                        callbackThread.set(Thread.currentThread());
                        received.set(response);
                    }
                });

        long deadline = System.currentTimeMillis() + 10_000;
        while (received.get() == null && System.currentTimeMillis() < deadline) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }

        assertNotNull("no callback within 10 s", received.get());
        assertEquals(Looper.getMainLooper().getThread(), callbackThread.get());
        assertEquals("POST", seenMethod.get());
        assertEquals(PayHttpClient.USER_AGENT, seenAgent.get());
        assertEquals(200, received.get().getInt("code"));
        String echo = received.get().getString("echo");
        assertTrue(echo, echo.contains("state=s-1") && echo.contains("top_bar=1"));
    }
}
