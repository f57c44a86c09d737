package ma.android.util;

/**
 * The main callback interface that must be implemented by all
 * parties that want to get notified about the progress.
 *
 * All notifications happen from out of UI thread.
 * You need to make sure to dispatch UI calls to the UI thread.
 */
public interface DownloaderCallback {

    /**
     * This can be invoked 0..N times depending on success of the download.
     * Always provide download progress in bytes
     */
    public void progress(long currentPositionInBytes, long totalSizeInBytes, String fileName);

    /**
     * Invoked once the repository info has been parsed, with the count of files
     * and their total size in bytes.
     */
    public void downloadStarted(int countOfFiles, long totalSizeInBytes);

    /**
     * The method is called in case of any error.
     *
     * @param downloadError the error that occured.
     * @param ex an optional exception that occured. May not be provided at all.
     */
    public void downloadError(DownloadError downloadError, Throwable ex);

    /**
     * The method is called in case of any error.
     *
     * @param downloadError the error that occured.
     * @param error a message with details about the error.
     */
    public void downloadError(DownloadError downloadError, String error);

    /**
     * This can be invoked with 0..1 times depending on success of the download.
     * If the download fails, the failure callback gets called first. Always provided as a finisher.
     */
    public void downloadFinished();

}
