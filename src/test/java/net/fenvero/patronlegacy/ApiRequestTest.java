/*
 * Robolectric tests for ApiRequest against local HTTP servers. The first sends a circuitInfo
 * request with AppHost's server running and checks that the single JSON reply, passed to
 * BookingParser.applyConfig, fills the store with two cinemas, a loyalty length of 14 and terms
 * text. The second serves a UTF-8 body with characters outside Latin-1 from a throwaway server and
 * checks the listener gets the name back unchanged.
 */
package net.fenvero.patronlegacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import host.AppHost;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.fenvero.patronlegacy.booking.BookingParser;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ApiRequestTest {

    @Test
    public void circuitInfoFromTheStandInIsParsedIntoTheStore() throws Exception {
        // The server and a fresh process are set up before AppStore.getInstance, so the store used
        // here is obtained after that reset.
        AppHost.server();
        AppHost.newProcess();
        AppStore store = AppStore.getInstance(RuntimeEnvironment.getApplication());
        List<JSONObject> answers = new ArrayList<>();

        ApiRequest request = new ApiRequest(store.getApiUrl(), 10000, store);
        request.putParam("c", store.getCircuitCode());
        request.putParam("f", "circuitInfo");
        request.putParam("v", "6");
        request.setResultListener(answers::add);
        request.startRequest();
        // settle runs before any assertion so the request's result has reached the listener;
        // exactly one answer is expected.
        AppHost.settle();

        assertEquals(1, answers.size());
        assertTrue(BookingParser.applyConfig(answers.get(0).toString(), store, RuntimeEnvironment.getApplication()));
        assertEquals(2, store.cinemas.size());
        assertEquals("PatronLegacy Harbourside", store.cinemas.get(0).getName());
        assertEquals("1 Quay Street", store.cinemas.get(0).getAddress1());
        assertEquals(14, store.loyaltyLength);
        assertTrue(store.termsCopy.contains("#BOOKINGFEESTR#"));
    }

    @Test
    public void aRepliesTextOutsideLatin1ReachesTheListenerWhole() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through getAddress to
        // build the request URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            byte[] reply = "{\"admitOne\":{\"name\":\"Kino Łódź – Śródmieście\"}}".getBytes(StandardCharsets.UTF_8);
            // The request body is drained before replying; the content length is the UTF-8 byte
            // count, not the character count, since a letter like Ł takes two bytes and the dash
            // takes three.
            exchange.getRequestBody().readAllBytes();
            exchange.sendResponseHeaders(200, reply.length);
            exchange.getResponseBody().write(reply);
            exchange.close();
        });
        server.start();
        List<JSONObject> answers = new ArrayList<>();

        ApiRequest request = new ApiRequest("http://127.0.0.1:" + server.getAddress().getPort() + "/", 10000, AppStore.getInstance(RuntimeEnvironment.getApplication()));
        request.setResultListener(answers::add);
        request.startRequest();
        AppHost.settle();
        // The server is stopped before the assertion, so a failing check does not leave it
        // running.
        server.stop(0);

        assertEquals("Kino Łódź – Śródmieście", answers.get(0).getJSONObject("admitOne").getString("name"));
    }
}
