package com.fenlania.internal.network;

/**
 * Represents an exception that occurs during client-side REST operations.
 */
public class RestClientException extends RuntimeException {

    private static final long serialVersionUID = -4874870996057408776L;
    private final int mStatus;
    private final String mResponseBody;

    /**
     * Static because it runs inside super(...) before fields are set; status 404 with body "x"
     * gives "HTTP 404 x".
     */
    private static String getMessage(CallbackObject callbackObject) {
        if ((callbackObject != null)) {
            return "HTTP " + callbackObject.getStatusCode() + " " + callbackObject.getBody();
        } else {
            return "Response == null";
        }
    }

    /**
     * Constructor.
     *
     * @param callbackObject with error cause and message body content.
     */
    public RestClientException(CallbackObject callbackObject) {
        super(getMessage(callbackObject));
        // A null callbackObject gives status 0, a null body and the message "Response == null".
        mStatus = callbackObject != null ? callbackObject.getStatusCode() : 0;
        mResponseBody = callbackObject != null ? callbackObject.getBody() : null;
    }

    /**
     * @return the HTTP status code
     */
    public int getStatus() {
        return mStatus;
    }

    /**
     * Allows methods that catch <code>RestClientException</code> to obtain the response message
     * as string, for logging or debugging purposes.
     *
     * @return response body as String.
     */
    public String getResponseBody() {
        return mResponseBody;
    }

}
