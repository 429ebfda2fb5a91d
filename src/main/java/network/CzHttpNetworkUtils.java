/*
 * Static network helpers: classifying the active connection, installing an HTTP response cache,
 * and queueing downloads with the system DownloadManager and polling their progress. Also builds a
 * seconds timestamp and an MD5 hex string. downloadFromDLManager returns an id that getDMInfoById
 * later uses to look up the same download.
 */
package network;

import android.app.DownloadManager;
import android.content.Context;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.net.http.HttpResponseCache;
import android.util.Log;

import com.XHZ;

import java.io.File;
import java.security.MessageDigest;

public class CzHttpNetworkUtils {

	static final String TAG = "Http Network Utils";
	public static boolean isAllowWIMAX = false;
	
	public static final int TYPE_NO_CONNECT = -1;
	public static final int TYPE_WIFI_CONNECT = 1;
	public static final int TYPE_MOBILE_CONNECT = 2;


	/**
	 * check for network connection type
	 * @param context
	 * @return TYPE_NO_CONNECT or TYPE_WIFI_CONNECT or TYPE_MOBILE_CONNECT
	 */
	public static int checkNetworkInfo(Context context) {
		ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo network = conManager.getActiveNetworkInfo();
		// Connected networks other than Wi-Fi or mobile, such as Ethernet, fall through and report
		// TYPE_NO_CONNECT, just like having no network.
		if (network != null && network.isConnected()) {
			
			if (network.getType() == ConnectivityManager.TYPE_WIFI) {
				System.out.println("正在使用wifi网络.下载");
				return TYPE_WIFI_CONNECT;
			} else if (network.getType() == ConnectivityManager.TYPE_MOBILE) {
				System.out.println("正在使用mobile网络.下载");
				return TYPE_MOBILE_CONNECT;
			}
		}
		return TYPE_NO_CONNECT;
	}

	/**
	 * Installs an HTTP response cache in the app's cache directory if none is installed yet.
	 */

	public static void enableHttpResponseCache(Context context) {

		final HttpResponseCache cache = HttpResponseCache.getInstalled();
		// Installs a cache only when none is installed yet; a failure to install is logged and
		// requests go on without a cache.
		if (cache == null) {
			File cacheDir = context.getCacheDir();

			if (cacheDir == null) {
				Log.w(TAG, "cache directory could not be found");
			} else {
				try {
					File cacheSubDir = new File(cacheDir, "xskjttl_download_http_cache");// 在cache目录下生成子目录存放http cache文件
					
					// The cache is capped at 10 MB (10 * 1024 * 1024 bytes).
					HttpResponseCache.install(cacheSubDir, 10 * 1024 * 1024);
				} catch (Exception e) {
					Log.v(TAG, "Http Response Cache is not availiable.");
				}
			}
		}
	}
	
	
	
	/**
	 * @param ctx 
	 * @param downloadUrl
	 * @param destPath
	 * @param Mediatitle 下载管理器中实时显示/video.mp4这样的文件名
	 * @param mediaDescription
	 * @return 下载管理器分配的下载id
	 */
	public static long downloadFromDLManager(final Context ctx, final String downloadUrl, final String destPath,
			final String Mediatitle, final String mediaDescription, final boolean isShowInDownloaderUI)  {
		
		//删除已存在的旧文件
		XHZ.deleteExistFileInDeviceRelativePath(destPath, true);
		
		DownloadManager dMgr = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
		
		DownloadManager.Request req = new DownloadManager.Request(Uri.parse(downloadUrl));
		
		req.setTitle(Mediatitle);
		req.setDescription(mediaDescription);
		// The same destPath is both deleted beforehand and used as the download target through a
		// file URI.
		req.setDestinationUri(Uri.fromFile(new File(destPath)));
		
		// 是否在系统下载管理界面中显示
		req.setVisibleInDownloadsUi(isShowInDownloaderUI);
		/*
		 * Indicate the network types that this download is allowed to proceed over. This may be NETWORK_BLUETOOTH,
		 * NETWORK_WIFI, NETWORK_MOBILE and any combinations.
		 */
		req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
		long id = dMgr.enqueue(req);
		
		return id;
	}
	
	
	/**   
	 * 返回下载百分比，成功返回101，否则 -1 失败
	 */
	public static int getDMInfoById(Context ctx, long id) {

		// Stays -2 when the download exists but is neither running, successful nor failed, e.g.
		// pending or paused.
		int presentProgress = -2;
		// show progress information.
		DownloadManager.Query query = new DownloadManager.Query();
		DownloadManager dMgr = (DownloadManager) ctx.getSystemService(Context.DOWNLOAD_SERVICE);
		query.setFilterById(id);

		Cursor cursor = dMgr.query(query);
		// A missing id gives -1, the same value as a failed download.
		if (cursor == null || cursor.isClosed() || cursor.getCount() != 1) {
			Log.e("Download Manager", "Cursor is in an unexpected state.");
			
			Log.i("Download Manager", "找不到 下载 id:" +id);
			presentProgress = -1;
			if (cursor != null) {
				cursor.close();
			}
		} else {
			cursor.moveToFirst();// important;
			int status = cursor.getInt(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_STATUS));
			// 下载字节
			long bytes_downloaded = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
			// 总字节
			long total_bytes = cursor.getLong(cursor.getColumnIndexOrThrow(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

			if (status == DownloadManager.STATUS_RUNNING) {
				
				if (bytes_downloaded < 0) {
					bytes_downloaded = 0;
				}
				int progress = (int) bytes_downloaded;
				if (total_bytes < 0) {
					total_bytes = 0;
				}
				int total2 = (int) total_bytes;

				// Negative counts are clamped to 0 and a total of 0 gives 0 percent; otherwise,
				// e.g., 250 of 1000 bytes gives 250/1000*100 = 25, truncated toward zero.
				if (total2 == 0) {
					presentProgress = 0;
				} else if (progress > total2) {
					presentProgress = -1;
				} else {
					presentProgress = (int) ((float) progress / (float) total2 * 100);
				}

				StringBuilder sb = new StringBuilder();
				sb.append(progress).append(" / ").append(total2).append(" bytes");
			} else if (status == DownloadManager.STATUS_SUCCESSFUL) {
				Log.i("Download Manager", "id=" + id + " download success. ");
				
				// 101 lies outside the 0 to 100 percent range, so callers can tell completion
				// apart from progress.
				presentProgress = 100 + 1;
				// 下载成功了,从这里返回出去
			} else if (status == DownloadManager.STATUS_FAILED) {
				Log.i("Download Manager", "id=" + id + " download fail. ");
				
				presentProgress = -1;
			}
			cursor.close();
		}

		return presentProgress;
	}

	public static String ts() {
		// Keeps the first 10 digits of the millisecond clock, which are whole seconds while it has
		// 13 digits, e.g. 1234567890123 becomes "1234567890".
		return Long.toString(System.currentTimeMillis()).substring(0, 10);
	}
	public static String md5(String s) {
		MessageDigest msgDgt;
		try {
			msgDgt = MessageDigest.getInstance("MD5");
		} catch (Exception e) {
			e.printStackTrace();
			return "";
		}
		char[] chars = s.toCharArray();
		// Each char is narrowed to its low 8 bits, so the digest equals MD5 of the string's bytes
		// only for characters up to U+00FF.
		byte[] msg = new byte[chars.length];
		for (int i = 0; i < chars.length; i++) {
			msg[i] = (byte) chars[i];
		}
		byte[] md5 = msgDgt.digest(msg);
		StringBuffer hexValue = new StringBuffer();
		for (int i = 0; i < md5.length; i++) {
			int val = (int) md5[i] & 0xff;
			// Single hex digits are zero-padded so each byte adds two characters, giving a
			// 32-character lowercase string; if no MD5 provider is available, an empty string is
			// returned instead.
			if (val < 16)
				hexValue.append("0");
			hexValue.append(Integer.toHexString(val));
		}

		return hexValue.toString();
	}
}
