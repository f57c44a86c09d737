/*
 * Manual test that runs a download and prints every callback to standard output. The repository
 * URL comes from the first argument or a built-in default. The target is a fresh directory named
 * with the current time in milliseconds, so repeated runs do not collide. main returns right after
 * starting the download; the worker thread is not a daemon, so it keeps the JVM running until the
 * download ends.
 */
package ma.android.util;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Manual test for the downloader class.
 */
public class DownloaderTest implements DownloaderCallback {

    public static void main(String[] args) throws MalformedURLException {
        Downloader.startDownloader(new DownloaderTest(), new URL(args.length > 0 ? args[0] : "http://repository.example/fts-repository"), new File("/tmp/downloader-test-" + System.currentTimeMillis()));
    }

    /**
     * Prints once per chunk received, showing the overall byte count and the file in progress.
     */
    public void progress(long currentPositionInBytes, long totalSizeInBytes, String fileName) {
        System.out.println("Info : downloading " + currentPositionInBytes + "/" + totalSizeInBytes + " - " + fileName);
    }

    public void downloadError(DownloadError downloadError, Throwable ex) {
        System.out.println("Error: " + downloadError + " " + ex);
    }

    public void downloadError(DownloadError downloadError, String error) {
        System.out.println("Error: " + downloadError + " " + error);
    }

    public void downloadFinished() {
        System.out.println("Info : finished");
    }

    public void downloadStarted(int countOfFiles, long totalSizeInBytes) {
        System.out.println("Info : downloading " + countOfFiles + " files of total size " + totalSizeInBytes + " B");
    }
}
