package ma.android.util;

/**
 * Downloader errors.
 * @see Downloader
 */
public enum DownloadError {

	/**
	 * Cannot connect to the server.
	 */
	CANNOT_CONNECT,

	/**
	 * Connection to the server crashed.
	 */
	CONNECTION_CRASHED,

	/**
	 * Repository is not fully offline, file is missing.
	 */
	MISSING_FILE,

	/**
	 * Repository requires and sdcard, but none is available.
	 */
	NO_SDCARD,
	
	/**
	 * Cannot write to the target directory or its content.
	 */
	CANNOT_WRITE,

	/**
	 * Invalid repository.
	 */
	INVALID_REPOSITORY
}
