/*
 * Downloads a remote repository into a local directory on a background thread and reports to a
 * DownloaderCallback. The worker fetches the repository's index file, parses each line as
 * "path;size" and announces the file count and total size through downloadStarted. It then makes
 * sure the target directory exists and fetches each listed file in index order, sending progress
 * with a byte count that runs across all files. Any failure calls downloadError and then
 * downloadFinished and stops. Success ends with downloadFinished alone. One HttpClient serves
 * every request in the run.
 */
package ma.android.util;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * This is an async downloader of a repository.
 */
public class Downloader {

    /**
     * The main method, that starts the async download worker.
     * The download runs in a new background thread, not in the UI thread.
     *
     * @param callback          the receiver of all download notifications
     * @param repositoryUrl     location of the repository
     * @param targetDirectory   target location for files
     */
    public static void startDownloader(final DownloaderCallback callback, URL repositoryUrl, File targetDirectory) {
        // Each call creates its own worker and thread and returns at once, so every callback
        // arrives on that new thread.
        new Thread(new DownloaderWorker(callback, repositoryUrl, targetDirectory)).start();
    }

    /* ------------------------------------------------------------------------------------------------ */
    /* ----------------------------------------- HELPER CLASSES ----------------------------------------- */
    /* ------------------------------------------------------------------------------------------------ */

    /**
     * Helper class for storing details about single file.
     */
    private static class FileToDownload {
        /**
         * Path relative to both the repository URL and the target directory, as written in the
         * index.
         */
        private String path = null;
        /**
         * Size declared in the index; in this code it only feeds the total passed to
         * downloadStarted and progress.
         */
        private long size = 0;
    }

    /**
     * This class does actual work of downloading the repository. It must be called in background thread,
     * it fires events via the listener and fails immediately, if it fails. It does not try to reconnect
     * or anything like this.
     */
    private static class DownloaderWorker implements Runnable {

        private DownloaderCallback callback = null;
        private URL repositoryUrl = null;
        private File targetDirectory = null;

        private DownloaderWorker(DownloaderCallback callback, URL repositoryUrl, File targetDirectory) {
            this.callback = callback;
            this.repositoryUrl = repositoryUrl;
            this.targetDirectory = targetDirectory;
        }

        public void run() {

            // Exceptions map to errors below: a path that cannot be escaped gives
            // INVALID_REPOSITORY, while network and local file I/O failures both give
            // CANNOT_CONNECT.
            try {

                // prepare local resources
                HttpClient client = new DefaultHttpClient();
                HttpGet method;
                HttpResponse response = null;
                InputStream inputStream = null;
                BufferedReader reader = null;
                String line;

                // download info about repository
                method = new HttpGet(repositoryUrl.toString() + "/repository.txt");
                // Any status other than 200 for the index marks the whole repository as invalid.
                response = client.execute(method);
                if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                    fail(DownloadError.INVALID_REPOSITORY, "HTTP Status: " + response.getStatusLine().getStatusCode());
                    return;
                }
                inputStream = response.getEntity().getContent();
                reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

                // parse repository info
                List<FileToDownload> toBeDownloaded = new ArrayList<FileToDownload>();
                long totalSize = 0;
                // For example, "# note" and empty lines are skipped, "img/a.png;2048" becomes path
                // img/a.png with size 2048, and "a;b;c" fails the download.
                while ((line = reader.readLine()) != null) {
                    if (line.startsWith("#") || line.length() <= 0) {
                        continue;
                    }

                    // Trailing empty strings are dropped by split, so "a.png;" yields one token
                    // and is rejected.
                    String[] tokens = line.split(";");
                    if (tokens.length != 2) {
                        fail(DownloadError.INVALID_REPOSITORY, "Invalid row: " + line);
                        return;
                    }
                    // The check runs while parsing, before anything is written, so one row such as
                    // "../x;10" rejects the whole repository.
                    if (!isInsideTargetDirectory(tokens[0])) {
                        fail(DownloadError.INVALID_REPOSITORY, "Invalid row: " + line);
                        return;
                    }

                    FileToDownload ftd = new FileToDownload();
                    try {
                        ftd.size = Long.parseLong(tokens[1]);
                    } catch (NumberFormatException ex) {
                        fail(DownloadError.INVALID_REPOSITORY, "Invalid row: " + line);
                        return;
                    }
                    ftd.path = tokens[0];
                    toBeDownloaded.add(ftd);
                    totalSize += ftd.size;
                }
                // Fired only after every row parsed, and before the target directory is touched.
                callback.downloadStarted(toBeDownloaded.size(), totalSize);

                // download content of the repository
                response.getEntity().consumeContent();
                // A missing directory that cannot be created, or an existing path that is a plain
                // file, gives CANNOT_WRITE.
                if (!targetDirectory.exists()) {
                    if (!targetDirectory.mkdirs()) {
                        fail(DownloadError.CANNOT_WRITE, targetDirectory.getAbsolutePath());
                        return;
                    }
                } else {
                    if (!targetDirectory.isDirectory()) {
                        fail(DownloadError.CANNOT_WRITE, targetDirectory.getAbsolutePath());
                        return;
                    }
                }
                // Running total across files, so with sizes 100 and 50 progress climbs to 100/150
                // during the first file and to 150/150 during the second.
                long currentPositionInBytes = 0;
                for (FileToDownload ftd : toBeDownloaded) {
                    // The path is escaped for the URL, so a name with a space, '#' or '?' fetches that
                    // file.
                    method = new HttpGet(repositoryUrl.toExternalForm() + "/" + new URI(null, null, ftd.path, null).toASCIIString());
                    response = client.execute(method);
                    if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                        fail(DownloadError.MISSING_FILE, ftd.path);
                        return;
                    }

                    inputStream = response.getEntity().getContent();
                    // Parent directories for nested paths such as a/b/c.txt are created first; if
                    // that fails, opening the stream throws an IOException handled below.
                    File file = new File(targetDirectory, ftd.path);
                    file.getParentFile().mkdirs();
                    FileOutputStream fos = new FileOutputStream(file);
                    // 10 KB chunks; progress fires once per chunk read.
                    byte[] buffer = new byte[10240];
                    int r = inputStream.read(buffer);
                    while (r != -1) {
                        currentPositionInBytes += r;
                        fos.write(buffer, 0, r);
                        r = inputStream.read(buffer);
                        // Counts bytes actually received, so it can differ from totalSize when
                        // declared sizes don't match the served files.
                        callback.progress(currentPositionInBytes, totalSize, ftd.path);
                    }

                    inputStream.close();
                    fos.close();
                    // Releases the response so the shared client can fetch the next file.
                    response.getEntity().consumeContent();
                }

                // finish the download job
                callback.downloadFinished();

            } catch (URISyntaxException ex) {
                fail(DownloadError.INVALID_REPOSITORY, ex);
                return;

            } catch (ClientProtocolException ex) {
                fail(DownloadError.CANNOT_CONNECT, ex);
                return;

            } catch (IOException ex) {
                fail(DownloadError.CANNOT_CONNECT, ex);
                return;
            }
        }

        /**
         * Canonical paths resolve ".." segments. Appending the separator keeps a sibling such as
         * /data/repo2 from matching base /data/repo. An IOException here reaches run's handler as
         * CANNOT_CONNECT.
         */
        private boolean isInsideTargetDirectory(String fileName) throws IOException {
            String base = targetDirectory.getCanonicalPath();
            String target = new File(targetDirectory, fileName).getCanonicalPath();
            String prefix = base.endsWith(File.separator) ? base : base + File.separator;
            return target.startsWith(prefix);
        }

        /**
         * Each callback is guarded separately, so an exception thrown by downloadError neither
         * skips downloadFinished nor escapes the worker thread.
         */
        private void fail(DownloadError downloadError, Throwable throwable) {
            try { callback.downloadError(downloadError, throwable); } catch (Throwable ignore) { }
            try { callback.downloadFinished(); } catch (Throwable ignore) { }
        }

        /**
         * Same guarded pair as above, for a text message instead of an exception.
         */
        private void fail(DownloadError downloadError, String error) {
            try { callback.downloadError(downloadError, error); } catch (Throwable ignore) { }
            try { callback.downloadFinished(); } catch (Throwable ignore) { }
        }
    }
}
