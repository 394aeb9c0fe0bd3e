/*
 * Tests that the application prints an official release version only when it is missing from the
 * Docker Hub tags. A local HTTP server answers the release and tags requests with JSON held in two
 * static fields. Both system properties point at that server. Each test case sets those fields,
 * runs main, and compares the captured standard output.
 */
package top.ixtevia.dragonflydb;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

import static org.junit.Assert.assertEquals;

public class MainApplicationTest {
    /**
     * Contains 1.20.0 but no 1.21.0 tag, bare or suffixed.
     */
    private static final String OLDER_TAGS = "{\"results\": [{\"name\": \"latest\"}, {\"name\": \"1.20.0-amd64\"}, {\"name\": \"1.20.0\"}]}";

    private static HttpServer server;

    /**
     * Volatile because the server's handler threads read these fields while the test thread writes
     * them.
     */
    private static volatile String release;

    private static volatile String tags;

    @BeforeClass
    public static void startServer() throws IOException {
        // Port 0 lets the system choose a free port, and a backlog of 0 uses the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // Each handler reads the field when a request arrives, so every run gets new bodies
        // without restarting the server.
        server.createContext("/repos/dragonflydb/dragonfly/releases/latest", exchange -> answer(exchange, release));
        server.createContext("/v2/repositories/example-user/dragonflydb/tags", exchange -> answer(exchange, tags));
        server.start();
        var address = "http://127.0.0.1:" + server.getAddress().getPort();
        System.setProperty("github.api", address);
        System.setProperty("docker.hub", address);
    }

    @AfterClass
    public static void stopServer() {
        server.stop(0);
    }

    private static void answer(HttpExchange exchange, String body) throws IOException {
        var bytes = body.getBytes(StandardCharsets.UTF_8);
        // The length passed is the UTF-8 byte count, which is what the client will read.
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
        exchange.close();
    }

    private static String run(String releaseBody, String tagsBody) {
        release = releaseBody;
        tags = tagsBody;
        var out = new ByteArrayOutputStream();
        var original = System.out;
        System.setOut(new PrintStream(out, true, StandardCharsets.UTF_8));
        try {
            MainApplication.main(new String[0]);
        } finally {
            // Restoring in finally keeps later output going to the console even if main throws.
            System.setOut(original);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    public void printsOfficialVersionMissingFromTags() {
        assertEquals("1.21.0" + System.lineSeparator(), run("{\"tag_name\": \"v1.21.0\"}", OLDER_TAGS));
    }

    @Test
    public void printsNothingWhenTaggedOrNothingToCompare() {
        assertEquals("", run("{\"tag_name\": \"v1.20.0\"}", OLDER_TAGS));
        // Only suffixed 1.21.0 tags exist here, and the expected output is still empty.
        assertEquals("", run("{\"tag_name\": \"v1.21.0\"}",
                "{\"results\": [{\"name\": \"latest\"}, {\"name\": \"1.21.0-amd64\"}, {\"name\": \"1.21.0-arm64\"}]}"));
        assertEquals("", run("{\"message\": \"Not Found\"}", OLDER_TAGS));
    }
}
