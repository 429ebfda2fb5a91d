package network;

/**
 * Callback of CzAsyncHttpGet / CzAsyncHttpPost, called on the UI thread.
 */
public interface CzAsyncHttpListener {
	/**
	 * @param result the response body, null when the request failed
	 */
	public void onComplete(String result);
}
