/*
 * Tests each generated backend client end to end against an in-process HTTP server. Each test sets
 * the canned reply and status, makes a real call, and then checks both the captured request and
 * the parsed answer. The server is replaced and the static root URL redirected around every test.
 * Because the root URL is shared static state, it is saved and restored so other tests see the
 * original value.
 */
package api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.google.api.client.extensions.android.http.AndroidHttp;
import com.google.api.client.http.HttpRequestInitializer;
import com.google.api.client.json.gson.GsonFactory;
import com.sun.net.httpserver.HttpServer;
import com.telsarel.telsarel.utilities.BackendSettings;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.zip.GZIPInputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import api.userapi.UserApiClient;
import app.model.PointsRequest;
import appapi.AppApi;
import device.UserDeviceInfoApi;
import devicemodel.UserDeviceInfo;

/**
 * Each backend client against a local HTTP server: the request's method, path, query, body and
 * Authorization header, and the parsed answer. Every client reads its root URL from BackendSettings.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ApiClientsTest {

    private HttpServer server;
    private final String savedRootUrl = BackendSettings.rootUrl;
    /**
     * These fields are written by the server handler for the most recent request. When a test
     * makes two calls, they hold only the last one.
     */
    private String method, uri, auth, body;
    /**
     * Each test sets status and reply before calling, and every request receives them. They
     * default to 200 with an empty JSON object.
     */
    private int status = 200;
    private String reply = "{}";

    /**
     * Every client gets this initializer, so assertRequest can check that the header reached the
     * server.
     */
    private final HttpRequestInitializer token = request -> request.getHeaders().setAuthorization("tok-1");

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the OS choose a free port, so parallel runs do not collide. The real port is
        // read back below.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            // The raw path and query are kept undecoded, so the tests compare exactly what the
            // client put on the wire, including escaping.
            uri = exchange.getRequestURI().getRawPath()
                    + (exchange.getRequestURI().getRawQuery() == null ? "" : "?" + exchange.getRequestURI().getRawQuery());
            auth = exchange.getRequestHeaders().getFirst("Authorization");
            InputStream in = exchange.getRequestBody();
            // Request bodies may arrive gzip-compressed, so they are unpacked before the body
            // check. Otherwise the contains() assertions would see compressed bytes.
            if ("gzip".equals(exchange.getRequestHeaders().getFirst("Content-Encoding"))) in = new GZIPInputStream(in);
            body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
            byte[] out = reply.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().add("Content-Type", "application/json");
            // The length is sent up front, and the try-with-resources closes the body, which ends
            // the exchange.
            exchange.sendResponseHeaders(status, out.length);
            try (OutputStream os = exchange.getResponseBody()) {
                os.write(out);
            }
        });
        server.start();
        // The URL can only be built after start(), once the bound port is known. The client paths
        // under it begin with the API name.
        BackendSettings.rootUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/_ah/api/";
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Stopping with delay 0 ends the server at once, and restoring the URL keeps later tests
        // unaffected.
        BackendSettings.rootUrl = savedRootUrl;
    }

    /**
     * Checks only the last request. A test that makes two calls must assert after each one.
     */
    private void assertRequest(String expectedMethod, String expectedUri) {
        assertEquals(expectedMethod, method);
        assertEquals(expectedUri, uri);
        assertEquals("tok-1", auth);
    }

    @Test
    public void membershipApiJoinsWithPrivateKey() throws IOException {
        reply = "{\"status\":1,\"membership\":{\"businessDTO\":{\"id\":\"5\",\"type\":\"Points_QR\"}}}";
        MembershipApi api = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), token).build();
        // The path carries the business id and the int argument, and setPrivateKey adds a query
        // parameter. The quoted id "5" in the reply parses to 5L.
        app.api.model.MembershipResponse r = api.addOrReactivateMembership(5L, 4).setPrivateKey("k1").execute();
        assertRequest("POST", "/_ah/api/membershipApi/v2/addOrReactivateMembership/5/4?privateKey=k1");
        assertEquals(1, (int) r.getStatus());
        assertEquals(5L, (long) r.getMembership().getBusinessDTO().getId());
        assertEquals("Points_QR", r.getMembership().getBusinessDTO().getType());
    }

    @Test
    public void transactionApiPostsPointsBody() throws IOException {
        reply = "{\"status\":2,\"pointsCollected\":\"30\"}";
        app.membership.ApiClient api = new app.membership.ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), token).build();
        PointsRequest req = new PointsRequest();
        req.setBusinessID(5L);
        req.setPoints(30L);
        app.model.MembershipTransaction r = api.insertPointsQr(req).execute();
        assertRequest("POST", "/_ah/api/membershipTransactionApi/v2/insert_points_qr");
        // The Long fields of the request body are sent as quoted strings, so the test looks for
        // "5" and "30" in quotes.
        assertTrue(body, body.contains("\"businessID\":\"5\"") && body.contains("\"points\":\"30\""));
        assertEquals(2, (int) r.getStatus());
        assertEquals(30L, (long) r.getPointsCollected());
    }

    @Test
    public void businessApiSearchesWithCoordinates() throws IOException {
        reply = "{\"items\":[{\"facebookBusinessName\":\"Pizza Roma\",\"facebookBusinessID\":\"77\"}]}";
        app.businessapi.ApiClient api = new app.businessapi.ApiClient.ApiClientBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), token).build();
        app.loyalty.BusinessSearchResult r = api.facebookSearch("pizza").setLatitude("1.5").execute();
        // The expected query lists latitude before userInput, so the test also pins the order in
        // which the client writes its parameters.
        assertRequest("GET", "/_ah/api/businessApi/v2/facebookSearch?latitude=1.5&userInput=pizza");
        assertEquals("Pizza Roma", r.getItems().get(0).getFacebookBusinessName());
        assertEquals(77L, (long) r.getItems().get(0).getFacebookBusinessID());
    }

    @Test
    public void userApiUpdatesAnonymousUser() throws IOException {
        reply = "{\"code\":3}";
        UserApiClient api = new UserApiClient.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), token).build();
        y1.PersonalDataStatus r = api.updateAnonymousUser("ann@example.org").execute();
        // The email is part of the path, and the raw path shows it with the @ unescaped.
        assertRequest("PUT", "/_ah/api/userApi/v2/updateAnonymousUser/ann@example.org");
        assertEquals(3, (int) r.getCode());
    }

    @Test
    public void appApiReadsVersionCodes() throws IOException {
        reply = "{\"latestCode\":310,\"optionalUpdateCode\":205,\"forceUpdateCode\":150}";
        AppApi api = new AppApi.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), token).build();
        // The platform is passed as the query value 0, and the reply's plain numbers map onto the
        // version-code getters.
        appmodel.AppVersion r = api.getAppVersion().setPlatform(0).execute();
        assertRequest("GET", "/_ah/api/appApi/v2/appversion?platform=0");
        assertEquals(310, (int) r.getLatestCode());
        assertEquals(205, (int) r.getOptionalUpdateCode());
        assertEquals(150, (int) r.getForceUpdateCode());
    }

    @Test
    public void messagingApiListsInboxPageAndBusinessMessages() throws IOException {
        reply = "{\"items\":[{\"id\":\"9\",\"businessId\":\"5\",\"title\":\"Hi\",\"creationDate\":\"1700000000000\",\"actionType\":1}]}";
        MessagingApi api = new MessagingApi.Builder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), token).build();
        // listMessages(int) takes a page and builds a query with page and search. Its quoted id
        // and date are parsed into Long values.
        models.Message2 m = api.listMessages(2).setSearch("_").execute().getItems().get(0);
        assertRequest("GET", "/_ah/api/messagingApi/v2/messages?page=2&search=_");
        assertEquals(9L, (long) m.getId());
        assertEquals("Hi", m.getTitle());
        assertEquals(1700000000000L, (long) m.getCreationDate());
        // The long argument selects the other overload, which filters by business instead of
        // paging. This request replaces the captured fields from the first call.
        api.listMessages(5L).execute();
        assertRequest("GET", "/_ah/api/messagingApi/v2/messages?businessID=5");
    }

    @Test
    public void deviceApiRegistersToken() throws IOException {
        reply = "{\"token\":\"fcm-1\",\"platform\":0}";
        UserDeviceInfoApi api = new UserDeviceInfoApi.UserDeviceInfoApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), token).build();
        // The setters chain into one body, and the reply is parsed back into the same type.
        UserDeviceInfo r = api.insertUserDeviceInfo(new UserDeviceInfo().setToken("fcm-1").setPlatform(0).setDeviceName("Google sdk")).execute();
        assertRequest("POST", "/_ah/api/userDeviceInfoApi/v2/userdeviceinfo");
        assertTrue(body, body.contains("\"token\":\"fcm-1\"") && body.contains("\"deviceName\":\"Google sdk\""));
        assertEquals("fcm-1", r.getToken());
    }

    /** The sync jobs read the HTTP status from the first three characters of the error message. */
    @Test
    public void errorMessageStartsWithStatusCode() throws IOException {
        // A non-2xx status makes execute() throw an IOException instead of returning a parsed
        // body.
        status = 404;
        reply = "{\"error\":{\"code\":404,\"message\":\"none\"}}";
        MembershipApi api = new MembershipApi.MembershipApiBuilder(AndroidHttp.newCompatibleTransport(), new GsonFactory(), token).build();
        try {
            api.getMembershipRewards(0L, 0L).execute();
            fail("expected an error");
        } catch (IOException e) {
            // The library builds the message as the status code followed by the reason, so its
            // first three characters are the code.
            assertEquals("404", e.getMessage().substring(0, 3));
        }
        // The request is checked after the failure, which confirms that the query was sent even
        // though the call threw.
        assertRequest("GET", "/_ah/api/membershipApi/v2/get_membership_rewards?lastSyncedID=0&lastSyncedUpdateDate=0");
    }
}
