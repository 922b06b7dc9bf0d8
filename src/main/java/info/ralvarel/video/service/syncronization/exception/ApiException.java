package info.ralvarel.video.service.syncronization.exception;

/**
 * Exception for all network interaction related errors
 */
public abstract class ApiException extends Exception {

    /**
     * Left at 0 when the exception wraps a parent instead of carrying a code.
     */
    private int errorCode;

    /**
     * Null when the exception wraps a parent; use getCause for the detail in that case.
     */
    private String errorString;

    /**
     * Constructor
     *
     * @param errorCode error code
     * @param errorString error message
     */
    public ApiException(int errorCode, String errorString) {
        this.errorCode = errorCode;
        this.errorString = errorString;
    }

    /**
     * Constructor
     *
     * @param parent parent throwable exception
     */
    public ApiException(Exception parent) {
        super(parent);
    }

    /**
     * Get error code
     * @return error code
     */
    public int getErrorCode() {
        return errorCode;
    }

    /**
     * Get error string
     * @return error string
     */
    public String getErrorString() {
        return errorString;
    }

}
