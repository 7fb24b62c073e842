package com.ellevo.clarissa.updater;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpServer;

public class UpdaterTest {

    private static final String PAIRS = "[{\"command\":\"say \\\"hi\\\" \\\\ now\",\"reply\":\"ok\"},"
            + "{\"command\":\"bye\",\"reply\":\"a\\nb\\u0001\"}]";

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private HttpServer server;
    private String method;

    /** Serves body to every request on loopback and returns the server's URL. */
    private String serve(String body) throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            method = exchange.getRequestMethod();
            byte[] mBytes = body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, mBytes.length);
            exchange.getResponseBody().write(mBytes);
            exchange.close();
        });
        server.start();
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        server.stop(0);
    }

    /** Runs Main in a child process, with CLARISSA_PATH unset when clarissaPath is null, and returns its output. */
    private String runMain(String url, File script, String clarissaPath) throws Exception {
        ProcessBuilder mBuilder = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
                System.getProperty("java.class.path"), Main.class.getName(), url, script.getPath());
        mBuilder.environment().remove("CLARISSA_PATH");
        if (clarissaPath != null) {
            mBuilder.environment().put("CLARISSA_PATH", clarissaPath);
        }
        Process mProcess = mBuilder.redirectErrorStream(true).start();
        String output = new String(mProcess.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(output, 0, mProcess.waitFor());
        return output;
    }

    @Test
    public void updateWritesHeaderOnceAndAppendsEscapedEntries() throws Exception {
        String url = serve(PAIRS);
        File script = new File(folder.getRoot(), "response.py");
        String entries = "\n\tif \"say \\\"hi\\\" \\\\ now\" in messageToBot:\n\t\tprint \"Clarissa: ok\""
                + "\n\tif \"bye\" in messageToBot:\n\t\tprint \"Clarissa: a\\nb\\x01\"";
        String header = "import logger as log\ndef getResponse(messageToBot):";

        assertTrue(runMain(url, script, null).contains("Sources updated successfully."));
        assertEquals(header + entries, Files.readString(script.toPath()));
        runMain(url, script, null);
        assertEquals(header + entries + entries, Files.readString(script.toPath()));
    }

    @Test
    public void updatePostsAndJoinsLinesWithNoSeparator() throws Exception {
        assertEquals("onetwothr\u00e9e", Updater.updateFromUrl(serve("one\ntwo\r\nthr\u00e9e\n")).update());
        assertEquals("POST", method);
    }

    @Test
    public void errorPathsWriteNothing() throws Exception {
        File script = new File(folder.getRoot(), "response.py");

        String url = serve("not an array");
        assertTrue(runMain(url, script, null).contains("JSONException"));
        assertFalse(script.exists());
        server.stop(0);

        assertTrue(runMain(url, script, null).contains("Connection refused"));
        assertFalse(script.exists());

        assertTrue(runMain(serve(PAIRS), script, "").contains("Did you remember to run setup.py?"));
        assertFalse(script.exists());
    }

}
