/*
 * Checks NetworkManager.sendRequest and ConnectionTask end to end against a com.sun.net.httpserver
 * server that each test starts on a free local port. One handler records the method, URI, headers
 * and body of the latest request into fields that the tests read afterwards. A path under /status/
 * chooses the reply status and body, and /hold holds the reply back until the release latch opens.
 * NetworkManager answers through a delegate run on the main looper, so tests poll with idleUntil
 * while idling Robolectric's main looper; ConnectionTask results are taken from its Future
 * instead.
 */
package Network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import CustomUI.DelayedProgressDialog;
import Networking.ConnectionTask;

import android.content.Context;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import cherry.android.com.cherry.InspectionActivity;

import com.sun.net.httpserver.Headers;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * NetworkManager and ConnectionTask against a server on 127.0.0.1, from an activity of the app.
 */
@RunWith(RobolectricTestRunner.class)
public class ServerCallsTest {

    /**
     * Created in startServer and stopped in stopServer, so every test gets its own server and
     * port.
     */
    HttpServer server;
    String host;
    AppCompatActivity activity;
    /**
     * One-shot gate for /hold; once it is counted down, by a test or by stopServer, later /hold
     * requests reply at once.
     */
    final CountDownLatch release = new CountDownLatch(1);
    /**
     * These four fields are overwritten by every request, so after several calls in one test they
     * describe only the most recent one.
     */
    String method;
    String uri;
    Headers headers;
    String body;

    @Before
    public void startServer() throws Exception {
        // Port 0 lets the system choose a free port; a backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            uri = exchange.getRequestURI().toString();
            headers = exchange.getRequestHeaders();
            // ISO-8859-1 maps each byte to exactly one char, so binary upload bytes can be
            // compared as a string without decoding errors.
            body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            int status = 200;
            String answer = "{\"saved\":true}";
            if (uri.startsWith("/status/")) {
                // The three characters after the eight-character "/status/" prefix are the code:
                // "/status/500" gives 500 and "/status/204/empty" gives 204.
                status = Integer.parseInt(uri.substring(8, 11));
                answer = uri.endsWith("/empty") ? "" : "{\"message\":\"VIN is not valid\"}";
            } else if (uri.equals("/hold")) {
                try {
                    // Waits at most five seconds; if the latch never opens, the handler still
                    // replies 200 with the default body.
                    release.await(5, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                }
            }
            // A length of -1 tells HttpServer there is no body; otherwise answer.length() equals
            // the UTF-8 byte count only because both answers are ASCII.
            exchange.sendResponseHeaders(status, answer.isEmpty() ? -1 : answer.length());
            exchange.getResponseBody().write(answer.getBytes(StandardCharsets.UTF_8));
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, since the system chose it.
        host = "http://127.0.0.1:" + server.getAddress().getPort();
        // NetworkManager is given this activity, and the tests look for its progress dialog in
        // this activity's fragment manager under the tag "NetworkManager".
        activity = Robolectric.buildActivity(InspectionActivity.class).setup().get();
    }

    @After
    public void stopServer() {
        // Opening the latch first lets a handler blocked on /hold finish; stop(0) does not wait
        // for running exchanges.
        release.countDown();
        server.stop(0);
    }

    /** Runs the main looper until the answer has come back, for five seconds at most. */
    public static void idleUntil(BooleanSupplier answered) throws InterruptedException {
        // 250 rounds of 20 ms cap the wait at about five seconds; on timeout it just returns, and
        // the caller's own assertion reports the failure.
        for (int i = 0; i < 250 && !answered.getAsBoolean(); i++) {
            Thread.sleep(20);
            // Runs the tasks posted to the main looper, which is where the delegate's callback is
            // delivered.
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** Starts a request and waits, the main looper running, until the delegate has its answer. */
    private String[] send(Consumer<NetworkDelegate.AsyncResponse> request) throws InterruptedException {
        // Slot 0 takes the output and slot 1 a marker, so a null or empty output still counts as
        // answered.
        String[] answer = new String[2];
        request.accept(output -> {
            answer[0] = output;
            answer[1] = "done";
        });
        idleUntil(() -> answer[1] != null);
        // Fails here when no answer came within idleUntil's limit, rather than on a later,
        // misleading comparison.
        assertEquals("done", answer[1]);
        return answer;
    }

    private static JSONObject vehicle() throws Exception {
        // The space in the VIN turns into "+" once it is form-encoded.
        return new JSONObject().put("vin", "1HG CM82633").put("miles", 1200);
    }

    @Test
    public void jsonPostSendsTheBodyAndHeaders() throws Exception {
        Map<String, String> sent = new HashMap<>();
        sent.put("Content-Type", "application/json");
        sent.put("X-Store", "12");
        JSONObject vehicle = vehicle();
        // The overload without a method string sends POST; with the flag true, the body is the
        // JSON text itself.
        String[] answer = send(delegate -> new NetworkManager().sendRequest(activity, host + "/inspections", vehicle, sent, true, delegate));

        assertEquals("POST", method);
        assertEquals(vehicle().toString(), body);
        assertEquals("12", headers.getFirst("X-Store"));
        // The delegate gets the body with a trailing newline that the server never sent.
        assertEquals("{\"saved\":true}\n", answer[0]);
    }

    @Test
    public void formPostSendsKeyValuePairs() throws Exception {
        JSONObject vehicle = vehicle();
        // With the flag false, the same object goes out as form pairs in the object's key order.
        send(delegate -> new NetworkManager().sendRequest(activity, host + "/inspections", "PUT", vehicle, null, false, delegate));

        assertEquals("PUT", method);
        assertEquals("vin=1HG+CM82633&miles=1200", body);
    }

    @Test
    public void getSendsNoBodyAndTurnsUrlCredentialsIntoBasicAuth() throws Exception {
        JSONObject vehicle = vehicle();
        // Puts user info into the URL; "//" occurs only once in host, so only the authority
        // changes.
        String url = host.replace("//", "//ann:s3cr~t@") + "/stores?page=2";
        String[] answer = send(delegate -> new NetworkManager().sendRequest(activity, url, "GET", vehicle, null, true, delegate));

        assertEquals("GET", method);
        // The server sees only path and query, so the credentials left the URL and arrived as the
        // Authorization header checked below.
        assertEquals("/stores?page=2", uri);
        // A GET sends no body even though an object was passed.
        assertEquals("", body);
        assertEquals("Basic YW5uOnMzY3J+dA==", headers.getFirst("Authorization"));
        assertEquals("{\"saved\":true}\n", answer[0]);
    }

    @Test
    public void multipartUploadSendsFieldsAndTheFile() throws Exception {
        File image = new File(activity.getCacheDir(), "tire.jpg");
        // Includes a zero byte and bytes above 0x7F, which must come through unchanged.
        byte[] bytes = {(byte) 0xFF, (byte) 0xD8, 0, 1, 2, (byte) 0xFF, (byte) 0xD9};
        Files.write(image.toPath(), bytes);
        Map<String, File> files = new HashMap<>();
        files.put("image", image);
        JSONObject vehicle = vehicle();
        send(delegate -> new NetworkManager().sendRequest(activity, host + "/media", "POST", vehicle, null, files, false, delegate));

        String contentType = headers.getFirst("Content-Type");
        assertTrue(contentType, contentType.startsWith("multipart/form-data"));
        Map<String, String> parts = new HashMap<>();
        // The boundary is taken from the Content-Type header. Splitting on "--" plus the boundary
        // gives a leading empty chunk, one chunk per part and the closing "--" tail.
        for (String part : body.split("--" + contentType.replaceAll(".*boundary=([^;]*).*", "$1"))) {
            int split = part.indexOf("\r\n\r\n");
            // Chunks without a blank line after their headers, that is the leading and trailing
            // ones, are skipped.
            if (split > 0) {
                // (?s) lets the pattern cross header line breaks, so the name comes from the
                // Content-Disposition line.
                String name = part.substring(0, split).replaceAll("(?s).*?; name=\"([^\"]*)\".*", "$1");
                // Skips the four-character blank line and drops the CRLF that comes before the
                // next boundary.
                parts.put(name, part.substring(split + 4, part.length() - 2));
            }
        }
        assertEquals("1HG CM82633", parts.get("vin"));
        assertEquals("1200", parts.get("miles"));
        assertEquals(new String(bytes, StandardCharsets.ISO_8859_1), parts.get("image"));
    }

    @Test
    public void withoutNetworkTheDelegateGetsTheMessageAtOnce() throws Exception {
        ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, nothing must be sent, and the message comes back synchronously.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        List<String> answers = new ArrayList<>();
        // No looper is run, so the answer is in the list only because the delegate is called
        // before sendRequest returns.
        new NetworkManager().sendRequest(activity, host + "/inspections", vehicle(), null, true, answers::add);

        assertEquals("Internet unavailable, please try again when you have internet access.",
                new JSONObject(answers.get(0)).getString("message"));
        // Still null because the handler never ran.
        assertNull(method);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, no progress dialog is left attached.
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("NetworkManager"));
    }

    @Test
    public void anErrorStatusGivesTheErrorBody() throws Exception {
        JSONObject vehicle = vehicle();
        // The delegate treats an error status like any other: the error body arrives as a normal
        // answer, with the newline added.
        String[] answer = send(delegate -> new NetworkManager().sendRequest(activity, host + "/status/500", vehicle, null, true, delegate));

        assertEquals("{\"message\":\"VIN is not valid\"}\n", answer[0]);

        String[] noContent = send(delegate -> new NetworkManager().sendRequest(activity, host + "/status/204/empty", vehicle, null, true, delegate));
        // An empty body arrives as an empty string, without the newline.
        assertEquals("", noContent[0]);
    }

    @Test
    public void progressDialogShowsItsSpinnerLateAndGoesAfterTheAnswer() throws Exception {
        List<String> answers = new ArrayList<>();
        // /hold keeps the request open long enough to watch the dialog.
        new NetworkManager().sendRequest(activity, host + "/hold", "GET", null, null, true, answers::add);
        // Idling commits the fragment transaction that adds the dialog.
        shadowOf(Looper.getMainLooper()).idle();
        DelayedProgressDialog dialog = (DelayedProgressDialog) activity.getSupportFragmentManager().findFragmentByTag("NetworkManager");
        assertTrue(dialog.isAdded());
        assertEquals(View.INVISIBLE, dialog.getView().getVisibility());
        // The spinner is still hidden right after the request and visible after 600 ms of looper
        // time, so its delay is shorter than that.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        assertEquals(View.VISIBLE, dialog.getView().getVisibility());

        // Lets the held request reply, so the dialog can be dismissed.
        release.countDown();
        idleUntil(() -> !answers.isEmpty());
        assertEquals("{\"saved\":true}\n", answers.get(0));
        assertFalse(dialog.isAdded());
    }

    private JSONObject connect(String... parameters) throws Exception {
        // Blocks up to ten seconds on the task's Future and parses the JSON text it returns; a
        // timeout throws and fails the test. The parameters are, in order, the URL, the
        // Authorization value, the body, the method and an optional timeout.
        return new JSONObject(new ConnectionTask().execute(parameters).get(10, TimeUnit.SECONDS));
    }

    @Test
    public void connectionTaskPostsWithTheTokenAndReturnsTheBody() throws Exception {
        JSONObject result = connect(host + "/inspections", "Token abc", vehicle().toString(), "POST");

        assertEquals("Token abc", headers.getFirst("Authorization"));
        assertEquals("application/json", headers.getFirst("Content-Type"));
        assertEquals(vehicle().toString(), body);
        // The result holds the body in json_str and the status in response_code, with an error
        // object only on failure.
        assertEquals("{\"saved\":true}\n", result.getString("json_str"));
        assertEquals(200, result.getInt("response_code"));
        assertFalse(result.has("error"));

        // Other methods are sent as they are, without the body, and may set their timeout.
        assertEquals(200, connect(host + "/stores", "Token abc", "", "GET", "3000").getInt("response_code"));
        assertEquals("GET", method);
        connect(host + "/inspections/7", "Token abc", "", "DELETE");
        assertEquals("DELETE", method);
        // A DELETE goes out without a body.
        assertEquals("", body);
    }

    @Test
    public void connectionTaskTurnsErrorStatusesIntoItsResults() throws Exception {
        // With only URL and token, a 401 comes back as an error object with code 403 and no
        // json_str.
        JSONObject denied = connect(host + "/status/401", "Token old");
        assertEquals(401, denied.getInt("response_code"));
        assertEquals(403, denied.getJSONObject("error").getInt("code"));
        assertFalse(denied.has("json_str"));

        JSONObject missing = connect(host + "/status/404", "Token abc");
        // A 404 is not an error here: json_str is "[]".
        assertEquals("[]", missing.getString("json_str"));
        assertFalse(missing.has("error"));

        JSONObject invalid = connect(host + "/status/422", "Token abc", "{}", "PUT");
        assertEquals(422, invalid.getJSONObject("error").getInt("code"));
        // The error message is read from the JSON body of the 422 reply.
        assertEquals("VIN is not valid", invalid.getJSONObject("error").getString("message"));

        // A 500 with no body still gives error code 500.
        JSONObject failed = connect(host + "/status/500/empty", "Token abc");
        assertEquals(500, failed.getJSONObject("error").getInt("code"));
        assertFalse(failed.has("json_str"));

        int closedPort;
        // The socket closes when the block ends, so nothing listens on that port and the
        // connection is refused.
        try (ServerSocket closed = new ServerSocket(0)) {
            closedPort = closed.getLocalPort();
        }
        JSONObject refused = connect("http://127.0.0.1:" + closedPort + "/inspections", "Token abc");
        // A failure with no HTTP status is reported as code 0, with the exception name in the
        // message.
        assertEquals(0, refused.getJSONObject("error").getInt("code"));
        assertTrue(refused.getJSONObject("error").getString("message").contains("ConnectException"));
    }

    @Test
    public void connectionTaskGives408WhenTheServerNeverAnswers() throws Exception {
        // A server that accepts nothing: once its queue is full, connections wait.
        List<Socket> queued = new ArrayList<>();
        // The backlog is 1 and accept is never called, so the queue of pending connections fills
        // quickly.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            try {
                // 64 bounds the loop in case the queue never shows itself as full.
                while (queued.size() < 64) {
                    Socket socket = new Socket();
                    // Added before connect, so the finally block also closes the socket whose
                    // connect timed out.
                    queued.add(socket);
                    socket.connect(silent.getLocalSocketAddress(), 300);
                }
            } catch (SocketTimeoutException queueFull) {
                // the next connection times out as well
            }
            // The fifth parameter is the timeout, the same 300 ms used to detect the full queue.
            JSONObject result = connect("http://127.0.0.1:" + silent.getLocalPort() + "/inspections", "Token abc", "{}", "POST", "300");

            // When the server never answers, the error code is 408.
            assertEquals(408, result.getJSONObject("error").getInt("code"));
        } finally {
            for (Socket socket : queued) {
                socket.close();
            }
        }
    }
}
