package info.ralvarel.video.service.syncronization.exception;

/**
 * Io exception
 */
public class ApiIOException extends ApiException {

    /**
     * Constructor
     *
     * @param errorCode error code
     * @param errorString error message
     */
    public ApiIOException(int errorCode, String errorString) {
        // Used for failures reading or writing the connection rather than for server errors.
        super(errorCode, errorString);
    }

    /**
     * Constructor
     *
     * @param parent parent throwable exception
     */
    public ApiIOException(Exception parent) {
        // Wraps the I/O failure as the cause; the code stays 0 and the message null.
        super(parent);
    }
}
