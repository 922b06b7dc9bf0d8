package info.ralvarel.video.service.syncronization.exception;

/**
 * Exception of incorrect parsing
 */
public class ApiParseException extends ApiException {

    /**
     * Constructor
     *
     * @param errorCode error code
     * @param errorString error message
     */
    public ApiParseException(int errorCode, String errorString) {
        // Used when a response arrives but cannot be read in the expected shape.
        super(errorCode, errorString);
    }

    /**
     * Constructor
     *
     * @param parent parent throwable exception
     */
    public ApiParseException(Exception parent) {
        // Wraps the parse failure as the cause; the code stays 0 and the message null.
        super(parent);
    }

}
