/*
 * Exercises Downloader.startDownloader end to end against an in-process HTTP server on a free
 * loopback port, which answers each request from the served map. Each test registers bodies under
 * /repo/, calls the downloader with that base URL and a target directory, then compares the
 * callback events that Recorder logs as short text lines. The download helper blocks until
 * downloadFinished fires, then waits up to ten seconds for the thread that called it to end. The
 * server is created before and stopped after each test.
 */
package ma.android.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * Calls Downloader.startDownloader as a caller does, against a repository served on a loopback port.
 */
public class StartDownloaderTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /** Bodies served by path; any other path answers 404. */
    private final Map<String, byte[]> served = new HashMap<String, byte[]>();
    private HttpServer server;

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port; download reads the chosen port back through
        // getAddress.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = served.get(exchange.getRequestURI().getPath());
                // A length of -1 sends the 404 with no body, while a 200 declares the exact body
                // length.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) {
                    exchange.getResponseBody().write(body);
                }
                // Closing ends the exchange for both the 404 and the 200 case, releasing the
                // connection.
                exchange.close();
            }
        });
        server.start();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    private void serve(String path, byte[] body) {
        // Keys carry the /repo/ prefix because download points the downloader at /repo and the
        // handler looks up the full request path.
        served.put("/repo/" + path, body);
    }

    /** Runs a download to its end and returns what the callback was told, in order. */
    private List<String> download(File target) throws Exception {
        Recorder recorder = new Recorder();
        Downloader.startDownloader(recorder, new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/repo"), target);
        // The latch is counted down only in downloadFinished, so a download that never finishes
        // fails here after ten seconds instead of hanging.
        assertTrue("downloadFinished not called", recorder.finished.await(10, TimeUnit.SECONDS));
        // Joining the finishing thread gives the worker time to end before files are read or the
        // server stops.
        recorder.worker.join(10000);
        return recorder.events;
    }

    @Test
    public void downloadsEveryListedFileIntoANewTarget() throws Exception {
        byte[] small = "small file\n".getBytes("UTF-8");
        byte[] big = new byte[25000];
        for (int i = 0; i < big.length; i++) {
            big[i] = (byte) i;
        }
        // "small file\n" is 11 bytes, so total is 11 + 25000 = 25011 and the first event must be
        // "started 2 25011".
        long total = small.length + big.length;
        // Lines are name;size, with a comment and a blank line mixed in, and one path has a
        // subdirectory and a space.
        serve("repository.txt", ("# a comment\n\nsmall.txt;" + small.length + "\nsub/big file.bin;" + big.length + "\n").getBytes("UTF-8"));
        serve("small.txt", small);
        serve("sub/big file.bin", big);
        File target = new File(tmp.getRoot(), "new/target");

        List<String> events = download(target);

        assertArrayEquals(small, Files.readAllBytes(new File(target, "small.txt").toPath()));
        assertArrayEquals(big, Files.readAllBytes(new File(target, "sub/big file.bin").toPath()));
        assertEquals("started 2 " + total, events.get(0));
        assertEquals("progress " + small.length + "/" + total + " small.txt", events.get(1));
        // Only the first and last progress events are pinned, because the big file may be reported
        // in several steps; the ones between are checked only for their prefix.
        assertEquals("progress " + total + "/" + total + " sub/big file.bin", events.get(events.size() - 2));
        assertEquals("finished", events.get(events.size() - 1));
        for (String event : events.subList(1, events.size() - 1)) {
            assertTrue(event, event.startsWith("progress "));
        }
    }

    @Test
    public void invalidRepositoryIsRejectedBeforeAnythingIsWritten() throws Exception {
        serve("a.txt", "a".getBytes("UTF-8"));
        // An extra field, a path leaving the target, a non-numeric size, and null, where no
        // listing is served and the request gets a 404.
        String[] listings = { "a.txt;1;2\n", "../x;1\n", "a.txt;x\n", null };
        for (String listing : listings) {
            // Removed on every pass so the null case really finds nothing.
            served.remove("/repo/repository.txt");
            if (listing != null) {
                serve("repository.txt", listing.getBytes("UTF-8"));
            }
            File target = new File(tmp.getRoot(), "target");

            assertEquals(String.valueOf(listing), Arrays.asList("error INVALID_REPOSITORY", "finished"), download(target));
            assertFalse(target.exists());
            // "../x" would resolve to this file next to the target.
            assertFalse(new File(tmp.getRoot(), "x").exists());
        }
    }

    @Test
    public void targetThatIsAPlainFileCannotBeWritten() throws Exception {
        serve("repository.txt", "a.txt;1\n".getBytes("UTF-8"));
        serve("a.txt", "a".getBytes("UTF-8"));

        // newFile creates the target as an existing plain file; downloadStarted still comes before
        // the write error.
        assertEquals(Arrays.asList("started 1 1", "error CANNOT_WRITE", "finished"), download(tmp.newFile("plain")));
    }

    @Test
    public void sizeAboveIntRangeIsSummedAndAMissingFileIsReported() throws Exception {
        // 3000000000 is above Integer.MAX_VALUE, so the expected total 3000000004 holds only if
        // sizes are summed as long; big.bin is not served, so its request gets a 404.
        serve("repository.txt", "a.txt;4\nbig.bin;3000000000\n".getBytes("UTF-8"));
        serve("a.txt", "abc\n".getBytes("UTF-8"));

        assertEquals(Arrays.asList("started 2 3000000004", "progress 4/3000000004 a.txt", "error MISSING_FILE", "finished"),
                download(new File(tmp.getRoot(), "target")));
    }

    @Test
    public void nothingListeningCannotConnect() throws Exception {
        // With the server stopped, nothing answers on the port the downloader is given.
        server.stop(0);

        assertEquals(Arrays.asList("error CANNOT_CONNECT", "finished"), download(new File(tmp.getRoot(), "target")));
    }

    /** Records each notification as a short line, and the thread that finished. */
    private static class Recorder implements DownloaderCallback {
        /**
         * Synchronized because the download thread adds events while the test thread reads them.
         */
        private final List<String> events = Collections.synchronizedList(new ArrayList<String>());
        private final CountDownLatch finished = new CountDownLatch(1);
        private volatile Thread worker;

        public void progress(long currentPositionInBytes, long totalSizeInBytes, String fileName) {
            events.add("progress " + currentPositionInBytes + "/" + totalSizeInBytes + " " + fileName);
        }

        public void downloadStarted(int countOfFiles, long totalSizeInBytes) {
            events.add("started " + countOfFiles + " " + totalSizeInBytes);
        }

        /**
         * Both overloads record only the error kind, so tests compare kinds and never messages.
         */
        public void downloadError(DownloadError downloadError, Throwable ex) {
            events.add("error " + downloadError);
        }

        public void downloadError(DownloadError downloadError, String error) {
            events.add("error " + downloadError);
        }

        public void downloadFinished() {
            events.add("finished");
            // Stored before countDown so download can join this thread once the latch opens.
            worker = Thread.currentThread();
            finished.countDown();
        }
    }
}
