/*
 * Starts a local JDK HttpServer on a free port whose path chooses the reply's status and
 * Content-Type. It then sends each request through HttpUtils with the VIEW mime type, accepting a
 * response only if it is 2xx and its content type matches VIEW. The application is a plain
 * Application, so HttpUtils is built directly from a new OkHttpClient instead of coming from the
 * app's object graph.
 */
package com.adobe.ayv.utils;

import android.app.Application;

import com.adobe.ayv.operation.VersionedEntityMimeTypes;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetSocketAddress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The check every refresh and update check makes: isSuccessful() && isContentTypeValid(). */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpUtilsTest {
    private HttpServer _server;
    /**
     * Written on the server's handler thread and read on the test thread, hence volatile.
     */
    private volatile String _accept;
    private HttpUtils _httpUtils;

    @Before
    public void setUp() throws IOException {
        // Port 0 lets the system choose a free port; a backlog of 0 means the system default.
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // /<status>/<content type>: answers with that status and Content-Type ("-" for none).
        _server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                _accept = exchange.getRequestHeaders().getFirst("Accept");
                // With a limit of 3, "/200/application/vnd.adobe.view+json; version=1" splits into
                // "", "200" and the whole content type, slashes included.
                String[] parts = exchange.getRequestURI().getPath().split("/", 3);
                if (!parts[2].equals("-")) {
                    exchange.getResponseHeaders().set("Content-Type", parts[2]);
                }
                byte[] body = "{}".getBytes("UTF-8");
                // The body is always "{}", two bytes, so the length is known before writing.
                exchange.sendResponseHeaders(Integer.parseInt(parts[1]), body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            }
        });
        _server.start();
        _httpUtils = new HttpUtils(new OkHttpClient(), RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() {
        // A delay of 0 stops the server at once, without waiting for open exchanges.
        _server.stop(0);
    }

    private boolean accepted(int status, String contentType) throws IOException {
        // The content type goes raw into the path; the client encodes its spaces and quotes, and
        // getPath() on the server decodes them again.
        String url = "http://127.0.0.1:" + _server.getAddress().getPort() + "/" + status + "/" + contentType;
        // addMimeType sets the Accept header that the handler records.
        Request request = _httpUtils.addMimeType(_httpUtils.createRequestBuilder().url(url).build(), VersionedEntityMimeTypes.VIEW);
        Response response = _httpUtils.getHttpClient().newCall(request).execute();
        try {
            // Short-circuits, so the content type is checked only on a 2xx response.
            return response.isSuccessful() && _httpUtils.isContentTypeValid(response, VersionedEntityMimeTypes.VIEW);
        } finally {
            // Closing the body in finally releases the connection whether the check passes or
            // fails.
            response.body().close();
        }
    }

    @Test
    public void statusAndContentType() throws IOException {
        assertTrue(accepted(200, "application/vnd.adobe.view+json; version=1"));
        // Shows the Accept header is exactly the VIEW constant.
        assertEquals(VersionedEntityMimeTypes.VIEW, _accept);
        // Case, spacing, quotes and extra parameters do not matter.
        assertTrue(accepted(200, "Application/VND.adobe.view+json;charset=utf-8; Version = \"1\""));

        // A non-2xx status is a response, not an exception, and is refused.
        assertFalse(accepted(404, "application/vnd.adobe.view+json; version=1"));
        // Wrong type, wrong or missing version, no Content-Type at all.
        assertFalse(accepted(200, "application/vnd.adobe.article+json; version=1"));
        assertFalse(accepted(200, "application/vnd.adobe.view+json; version=2"));
        // A matching type without a version parameter is still refused.
        assertFalse(accepted(200, "application/vnd.adobe.view+json"));
        assertFalse(accepted(200, "-"));
    }
}
