/*
 * Downloads one URL on a worker thread into a temporary file, moves it into place and can unzip
 * it. Each stage is reported to a CzHttpHandler as a message whose arg1 is the request id and
 * whose obj is the shared CzHttpResponse. execute opens the connection and fills the response,
 * getTempleFile checks space and creates the temp file, writeTmpFileFromInputStream copies the
 * stream, and decompression extracts the result. Message codes used here: 5 start, 7 progress, 1
 * success, 2 failure, 4 retry, 6 low space.
 */
package network;

import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.StatFs;
import android.util.Log;

import com.XHZ;
import com.ZipUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.zip.ZipException;

public class CzHttpHandlerRunnable extends Handler implements Runnable {

	private String url;
	private CzHttpHandler handler;
	/**
	 * retries counts repeat attempts after a non-timeout failure; at most one is made.
	 */
	private int requestId, retries;
	private boolean needdepress;
	private CzHttpResponse response;
	private String storedir,filename,temple_dir;
	final String TAG = "Http Runnable";
	
	public CzHttpHandlerRunnable(String URL, CzHttpHandler handler, int requestId,String fileName,final String storeDir,final boolean unzip) {
		this.url = URL;
		this.handler = handler;
		this.filename = fileName;
		this.requestId = requestId;
		this.retries = 0;
		this.storedir = storeDir;
		this.needdepress = unzip;
		// Temp files go in a tmp subfolder of storeDir, while the final path is storeDir joined
		// directly to the file name, so storeDir is expected to end with a separator.
		this.temple_dir = storeDir +"/tmp/";
	}

	@Override
	public void run() {
		execute();
	}
	
	
	/**
	 * Only logs when no handler was given; every message carries the same response object, so its
	 * fields can change after a message is sent.
	 */
	private void postMessage(int what) {
		if(handler != null){
			Message msg = handler.obtainMessage();
			msg.what = what; // message type
			msg.arg1 = requestId;
			msg.obj = response; //download
			handler.sendMessage(msg);
		}else{
			System.out.println("本次下载无需handler回调");
		}
		
	}
	

	
	/**
	 * 创建下载用的临时文件
	 * @return 临时文件，存储空间不足时为null
	 */
	private File getTempleFile() throws IOException{
		
		// 检测存储空间是否足够
		if (storedir.contains(Environment.getExternalStorageDirectory().getPath())) {
			
			StatFs stf = new StatFs(Environment.getExternalStorageDirectory().getPath());
			long avaliableSpace = (long) stf.getAvailableBlocks() *stf.getBlockSize();
			// 剩余内存是否大于下载文件的3倍
			if (avaliableSpace < response.contentLength * 3) {
				
				response.responseBody = "not enough space to download this file"; //没有足够存储空间
				// Code 6 is followed by code 2 from execute, because returning null makes it
				// abort.
				postMessage(6); //空间不足无法下载
				Log.e(TAG, "not enough space to download this file");
				return null;
			}
		}
		
		String tmppath = temple_dir +"~tmp."+ filename;
		
		File fileInstance =new File(tmppath);
		 fileInstance.createNewFile();
		
		return fileInstance;
	}
	
	private void writeTmpFileFromInputStream(File fileInstance, InputStream is) throws IOException{
		BufferedInputStream bufferInputStream = new BufferedInputStream(is);
		byte[] buf = new byte[8192];
		int readBytesCount;
		System.out.println("the download file size is " + response.contentLength);
		OutputStream os = new BufferedOutputStream(new FileOutputStream(fileInstance));
		try {
			while (true) {
				readBytesCount = bufferInputStream.read(buf, 0, buf.length);
				
				if (readBytesCount < 0) {
					break;
				}						
				os.write(buf, 0, readBytesCount);
				
				//此时可以更新下载进度
				postMessage(7);
				response.currentFileLength = fileInstance.length(); //获取下载文件的大小
			}
			os.flush();
		} finally {
			os.close();
			bufferInputStream.close();
			is.close();
		}
	}
	
	private void decompression(String zipPath){
		
		
		System.out.println("下载完成,开始解压 zip path =" + zipPath);
		File zipFile = new File(zipPath);//待解压文件
		// 1 reports success and 2 an extraction error; in both cases the zip is deleted and a
		// message is posted, and files go to storedir plus "arc" plus the request id.
		int done = 1;
		
		if(zipFile.exists()){
			//解压
			try {
				ZipUtil.upZipFile(zipFile, storedir+"arc"+requestId);
			} catch (ZipException e) {
				e.printStackTrace();
				done = 2;
			} catch (IOException e) {
				e.printStackTrace();
				done = 2;
			}
		}
		//删除zip包
		zipFile.delete();
		System.out.println("解压完成.");
		postMessage(done);
	}

	private void execute() {
		HttpURLConnection conn = null;
		try {
			response = new CzHttpResponse(requestId, "GET", url);
			conn = (HttpURLConnection) new URL(this.url).openConnection();
			conn.setDoInput(true);
			conn.setRequestMethod("GET");
			conn.setAllowUserInteraction(false);
			conn.setReadTimeout(10 * 1000);
			conn.setConnectTimeout(15 * 1000);
			response.requestProperties = conn.getRequestProperties();
			conn.connect();
			response.currentFileLength = 0;
			response.contentEncoding = conn.getContentEncoding();
			response.contentLength = conn.getContentLength();
			response.contentType = conn.getContentType();
			response.date = conn.getDate();
			response.expiration = conn.getExpiration();
			response.responseCode = conn.getResponseCode();
			
			response.respnseMessage = conn.getResponseMessage();
			
			//打开一个~tmp临时文件
			XHZ.makeDirector(temple_dir);
			File fileInstance = getTempleFile();
			if(fileInstance==null){
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
				Log.e(TAG, "create temple file failed . not available space");
				postMessage(2);
				return;
			}
			
			// Statuses below 400 are treated as success and the body is streamed; 400 and above
			// post code 2 without reading it.
			if (conn.getResponseCode() < 400) {
				postMessage(5);
				
				//开始下载. 把下载数据放到临时文件tmp文件夹,
				this.writeTmpFileFromInputStream(fileInstance,conn.getInputStream());
				response.currentFileLength = fileInstance.length(); //获取下载文件的大小
				//此时可以更新下载进度
				postMessage(7);
				
				//文件重命名
				File dostore = new File(storedir);
				if(!dostore.exists()){
					dostore.mkdir();
				}
				String checkPath = storedir + this.filename; //校验文件存放位置
				File checkZip = new File(checkPath);
				if(fileInstance.renameTo(checkZip)){
					System.out.println("rename success");
				}else{
					System.out.println("rename failed");
				}
				
				if(needdepress){//是否解压
					decompression(checkZip.getAbsolutePath());
					
				}else{
					
					System.out.println(checkZip.getAbsolutePath() + " 下载完成.");
					postMessage(1);
				}
				
			} else {//服务器异常
				response.respnseMessage = conn.getResponseMessage();
				postMessage(2);
			}
		}catch (SocketTimeoutException e) {
			Log.e(TAG, " [ " + response.url + " ] " + e.toString());
			response.respnseMessage = e.getMessage();
			response.throwable = e;
			postMessage(2);
		} catch (Exception e) {
			Log.e(TAG, " [ " + response.url + " ] " + e.toString());
			// Any other error posts code 4 and calls execute again with a fresh response; a second
			// failure posts code 2 with the error message in responseBody.
			if (retries < 1) {
				if (conn != null) {
					conn.disconnect();
					conn = null;
				}
				
				postMessage(4);
				retries++;
				execute();
			} else {
				try {
					if (conn != null)
						response.responseCode = conn.getResponseCode();
				} catch (IOException ioe) {
					ioe.printStackTrace();
				}
				response.responseBody = e.getMessage();
				response.throwable = e;
				
				postMessage(2);
			}
		}
		finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

}
