/*
 * Stand-in for the Google Play in-app billing client, which is not rebuilt here. It answers unpaid:
 * see IabHelper. Only the members the app calls are present.
 */
package info.ralvarel.video.service.purchase;

/**
 * Outcome of a billing operation: a response code (0 is success) and a message.
 */
public class IabResult {

    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;

    private final int mResponse;
    private final String mMessage;

    IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public boolean isSuccess() {
        return mResponse == BILLING_RESPONSE_RESULT_OK;
    }

    public boolean isFailure() {
        return !isSuccess();
    }

    @Override
    public String toString() {
        return "IabResult: " + mMessage + " (response: " + mResponse + ")";
    }
}
