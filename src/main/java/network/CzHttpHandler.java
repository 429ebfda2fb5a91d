package network;

import android.os.Handler;

/**
 * The callback handed to CzHttpClient.doRequest. CzHttpHandlerRunnable posts it messages:
 * what 1 done, 2 failed, 4 retrying, 5 started, 6 no space, 7 progress;
 * arg1 is the request id and obj the CzHttpResponse.
 */
public class CzHttpHandler extends Handler {
}
