/*
 * Starts background file or zip downloads only over Wi-Fi, and extracts a downloaded zip while
 * pruning a macOS metadata folder from the result. doRequest first removes any old copy of the
 * target. It then runs a CzHttpHandlerRunnable on a new thread, which reports progress and
 * completion through the given handler.
 */
package network;

import android.content.Context;

import com.XHZ;
import com.ZipUtil;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipException;

public class CzHttpClient  {
	final String EXTERNAL_SAVE_DIR = XHZ.DEVICE_SAVE_DIR;
	final String EXTERNAL_TEMPLE_DIR = XHZ.DEVICE_SAVE_DIR+"/tmp/";
	final String DOWNLOAD_URL_DIR = XHZ.DOWNLOAD_SERVER_ROOT;
	
	
	final String TAG = "Http Client";
	
	
	public CzHttpClient(){
	}
	

	/**
	 * 
	 * @param cxt 上下文context
	 * @param reqId 请求id，用于区别回调时的多个请求
	 * @param handler 请求回调
	 * @param URL 下载地址
	 * @param storeDir 存储文件的相对路径
	 * @param filename zip包名称
	 * @param unzip 是否unzip
	 * @return 下载线程，无wifi连接时为null
	 */
	public Thread doRequest(Context cxt, int reqId, CzHttpHandler handler, String URL, final String storeDir, final String filename, final boolean unzip){
		Thread rev = null;
		
		// On mobile data or with no network, nothing is deleted or started and null is returned,
		// so callers must check for null.
		if(CzHttpNetworkUtils.checkNetworkInfo(cxt)==CzHttpNetworkUtils.TYPE_WIFI_CONNECT){
			
			//删除已存在的旧文件
			XHZ.deleteExistFileInDeviceRelativePath(storeDir+filename, true);
				
			CzHttpHandlerRunnable hr = new CzHttpHandlerRunnable(URL, handler, reqId, filename, storeDir, unzip);
			Thread asyncThread = new Thread(hr);
			rev = asyncThread;
			asyncThread.start();
		}
		
		
		return rev;
	}
	
	
	
	
	/**
	 * 
	 * @param zipPath 压缩文件路径
	 * @param storeDir 解压后文件夹摆放的路径
	 * @return 解压失败时为false
	 */
	public static boolean unZipDownloadFile(String zipPath,String storeDir){
		
		boolean unzipped = true;
		File zipFile = new File(zipPath);//待解压文件
		// If the zip is missing, nothing is extracted and true is still returned; either way the
		// zip is deleted afterwards.
		if(zipFile.exists()){
			//解压
			try {
				ZipUtil.upZipFile(zipFile, storeDir);
			} catch (ZipException e) {
				e.printStackTrace();
				unzipped = false;
			} catch (IOException e) {
				e.printStackTrace();
				unzipped = false;
			}
		}
		//删除zip包
		zipFile.delete();
		
		File lastPackFolder = new File(storeDir);
		if(lastPackFolder.isDirectory()){
			String[] fileList = lastPackFolder.list();
			// Only the first entry whose name contains "MACOS" is removed, for example a __MACOSX
			// folder, and it is found by its position in the listing.
			int macindex = -1;
			for(int i=0;i<fileList.length;i++){
				//判断有无mac文件夹
				if(fileList[i].contains("MACOS")){
					macindex = i;
					break;
				}
			}
			//删除mac文件夹
			if(macindex != -1){
				XHZ.deleteExistFileInDeviceRelativePath(lastPackFolder.listFiles()[macindex].getAbsolutePath(), true);
			}
		}
		return unzipped;
	}
	

}
