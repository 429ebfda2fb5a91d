/*
 * Mutable holder for one request's outcome. The constructor fixes the request id, method and url;
 * every other public field is filled in later, and unset fields keep Java defaults (null or 0).
 */
package network;

import java.util.List;
import java.util.Map;

/**
 * What CzHttpHandlerRunnable learns of one request, handed to the CzHttpHandler as msg.obj.
 */
public class CzHttpResponse {
	public int requestId;
	public String method;
	public String url;
	public Map<String, List<String>> requestProperties;
	public long currentFileLength;
	public String contentEncoding;
	public long contentLength;
	public String contentType;
	public long date;
	public long expiration;
	public int responseCode;
	public String respnseMessage;
	public String responseBody;
	public Throwable throwable;

	public CzHttpResponse(int requestId, String method, String url) {
		this.requestId = requestId;
		this.method = method;
		this.url = url;
	}
}
