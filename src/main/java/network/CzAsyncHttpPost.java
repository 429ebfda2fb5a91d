/*
 * Sends a UTF-8 form POST to the fixed CzApiURL off the main thread and reports the response body,
 * or null on failure, to a listener on the main thread.
 */
package network;

import android.os.AsyncTask;
import android.util.Log;

import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

public class CzAsyncHttpPost extends AsyncTask<Void, Void, String> {
	
	public static String  CzApiURL = "http://www.app-server.example/api.aspx";
	
	CzAsyncHttpListener	listener;
	/**
	 * Form fields encoded into the request body; every request goes to CzApiURL, which is static
	 * and shared by all instances.
	 */
	List<NameValuePair> params;
	
	public CzAsyncHttpPost(CzAsyncHttpListener httplistener, List<NameValuePair> parames) {
		if(httplistener != null){
			listener = httplistener;
		}
		this.params = parames;
	}

	@Override
	protected String doInBackground(Void... arg0) {
		String ret = null;
    	try {
    	    HttpClient httpclient = new DefaultHttpClient();
    	    HttpPost httppost = new HttpPost(CzApiURL);
    		UrlEncodedFormEntity uefe = new UrlEncodedFormEntity(params, "UTF-8");//解决服务器post过去时，URL里中文编码问题
    	    httppost.setEntity(uefe);
    	    HttpResponse response = httpclient.execute(httppost);
    	    
    	    if(response.getStatusLine().getStatusCode() == 200){
    	    	// Unlike the GET task, no charset is passed here, so the body is decoded with the
    	    	// response's declared charset or the library default.
    	    	ret = EntityUtils.toString(response.getEntity());
    	    	Log.i("HttpPost Info", CzApiURL + " ------- result=" + ret);
    	    }else{
    	    	Log.i("HttpPost error", CzApiURL + " ------- StatusCode=" + response.getStatusLine().getStatusCode());
	    	} 
    	} catch (Exception e) {
    		Log.i("HttpPost error", CzApiURL + " ------- error=" + e);
		}
    	// A non-200 status or any exception, including a network failure, leaves ret null.
    	return ret;
	}

	@Override
	protected void onPostExecute(String result) {
		// 通知listener当前异步请求结束
		if (listener != null) {
			listener.onComplete(result);
		}
		super.onPostExecute(result);
	}
}
