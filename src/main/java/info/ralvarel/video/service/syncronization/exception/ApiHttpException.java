package info.ralvarel.video.service.syncronization.exception;

/**
 * Http specific protocol exception
 */
public class ApiHttpException extends ApiException {

    /**
     * Constructor
     *
     * @param errorCode error code
     * @param errorString error message
     */
    public ApiHttpException(int errorCode, String errorString) {
        // Used when the server answers but the status or body signals an error.
        super(errorCode, errorString);
    }

    /**
     * Constructor
     *
     * @param parent parent throwable exception
     */
    public ApiHttpException(Exception parent) {
        // Wraps the lower-level failure as the cause; the code stays 0 and the message null.
        super(parent);
    }
}
