package co.elnolix.utils.billing;

/**
 * The outcome of an in-app billing call: the store's response code and a message that says why.
 */
public class IabResult {
    final int mResponse;
    final String mMessage;

    public IabResult(int response, String message) {
        mResponse = response;
        mMessage = message;
    }

    public String getMessage() { return mMessage; }
}
