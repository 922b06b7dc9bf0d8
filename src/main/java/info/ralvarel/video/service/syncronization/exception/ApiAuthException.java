/*
 * Reports authorization failures as an ApiException, carrying either an error code and message or
 * a wrapped cause.
 */
package info.ralvarel.video.service.syncronization.exception;

/**
 * Authorization exception
 */
public class ApiAuthException extends ApiException {

    public ApiAuthException(int errorCode, String errorString) {
        super(errorCode, errorString);
    }

    public ApiAuthException(Exception parent) {
        super(parent);
    }
    
}
