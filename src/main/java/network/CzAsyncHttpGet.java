/*
 * Runs one HTTP GET off the main thread and hands the response body, or null on any failure, to a
 * listener on the main thread.
 */
package network;

import android.os.AsyncTask;
import android.util.Log;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CzAsyncHttpGet extends AsyncTask<Void, Void, String> {
	
	/**
	 * Not read in this class; the URL given to the constructor is what gets fetched.
	 */
	public static String  CzApiURL = "http://www.app-server.example/api.aspx?";

	CzAsyncHttpListener	listener;
	String url;
	
	public CzAsyncHttpGet(CzAsyncHttpListener httplistener, String URL) {
		if(httplistener != null){
			listener = httplistener;
		}
		this.url = URL;
	}
	
	@Override
	protected String doInBackground(Void... params) {
		String ret = null;
		try {
			 HttpGet httpget = new HttpGet(url);
			 
			 DefaultHttpClient httpclient = new DefaultHttpClient();
			 HttpResponse response = httpclient.execute(httpget);
			 
			 // Only a 200 yields a body, decoded as UTF-8; any other status or any exception
			 // leaves ret null.
			 if(response.getStatusLine().getStatusCode() == 200){
				 ret = EntityUtils.toString(response.getEntity(), "UTF-8");
				 Log.i("HttpGet Info", url + " ------- result=" + ret);
			 }else{
				 int statusCode = response.getStatusLine().getStatusCode();
				 Log.i("HttpGet error", url + " ------- StatusCode=" + statusCode);
			 } 			
		} catch (Exception e) {
			Log.i("HttpGet error", url + " ------- error=" + e);
		}
		
		return ret;
	}


	
	@Override
	protected void onPostExecute(String result) {
		if (listener != null) {
			// Runs on the main thread, so the listener may touch views, but it must cope with a
			// null result.
			listener.onComplete(result);
		}
		super.onPostExecute(result);
	}
}
