/*
 * Downloads a lesson's archive in the background and then unpacks it, keeping the lesson's entry
 * in GlobalData.gItemData (index cno - 1, so cno is 1-based) and its database row up to date.
 * download checks the URL, then either starts unZipThread on a complete local file or starts
 * DownloadThreadPro, which resumes from the bytes already on disk and starts unZipThread when the
 * lengths match. Any failed transfer or unpack ends in state 2 through setRenewDownload or the
 * catch block. Each path clears XHZ.dlDownloading when it ends, and GlobalData.gDownloadSpeed
 * reports KB per measured window.
 */
package zentera;

import android.content.Context;

import com.GlobalData;
import com.XHZ;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

import network.CzHttpClient;
import network.CzHttpNetworkUtils;

public class CDownloader {

	private CItemDataDao cdao;
	
	Context context;
	long fileLen;
	long totalDone;
	boolean isUnZip;
	int thCount;
	int ckThread;

	public CDownloader(Context cont, CItemDataDao db) {
		context = cont;
		cdao = db;
		totalDone = 0;
	}

	/**
	 * Returns as soon as a worker thread is started, so completion is only visible through
	 * gItemData and the DAO; a non-200 response clears dlDownloading and throws before any state
	 * changes.
	 */
	public void download(String path, String despath, int cno) throws Exception {
		URL url = new URL(path);
		HttpURLConnection conn = (HttpURLConnection) url.openConnection();
		conn.setConnectTimeout(3000);
		if (conn.getResponseCode() == 200) {
		} else {
			XHZ.dlDownloading = false;
			conn.disconnect();
			throw new IllegalArgumentException("404 path: " + path);
		}

		int fileLen = conn.getContentLength();
		File file = new File(despath);
		// A file on disk whose size equals the server's length skips the network transfer
		// entirely; percent stays at 99 until unpacking succeeds.
		if (file.exists() && (file.length() == fileLen)) {
			System.out.println("检测掉已下载压缩包，进入解压程序");
			conn.disconnect();
			GlobalData.gItemData[cno - 1].setState(4);
			GlobalData.gItemData[cno - 1].setPercent(99);
			cdao.update(GlobalData.gItemData[cno - 1]);
			unZipThread unzipTh = new unZipThread(file, url, cno);
			unzipTh.start();
		} else {
			//开始下载
			System.out.println("第"+ cno + "课文件开始下载");
			int percent = 0;
			// Guards division by zero and an unknown length. For example, 512 KB on disk of a 2048 KB
			// file gives 25.
			if (fileLen > 0)
				percent = Math.min(100, (int) (((float) file.length() / (float) fileLen) * (float) 100));

			GlobalData.gItemData[cno - 1].setState(4);
			GlobalData.gItemData[cno - 1].setPercent(percent);
			cdao.update(GlobalData.gItemData[cno - 1]);
			
			new DownloadThreadPro(url, file, fileLen, cno).start();
			conn.disconnect();
		}
	}

	/**
	 * Unpacks into XHZ.DEVICE_SAVE_DIR, then marks the lesson state 3 at 100 percent, or failed
	 * (state 2) when the archive doesn't unpack, and clears dlDownloading.
	 */
	class unZipThread extends Thread {
		File zipFile;
		URL url;
		int cno;

		public unZipThread(File file, URL p_url, int pno) {
			zipFile = file;
			url = p_url;
			cno = pno;
		}

		public void run() {
			String zippath = zipFile.getAbsolutePath();
			String storepath = XHZ.DEVICE_SAVE_DIR;
			System.out.println("第" + cno + "文件准备解压");
			if (CzHttpClient.unZipDownloadFile(zippath, storepath)) {
				System.out.println("第" + cno + "文件解压完成");
				GlobalData.gItemData[cno - 1].setState(3);
				GlobalData.gItemData[cno - 1].setPercent(100);
				cdao.update(GlobalData.gItemData[cno - 1]);
			} else
				setRenewDownload(zipFile, cno);
			XHZ.dlDownloading = false;
			super.run();
		}
	}

	/**
	 * Runs the transfer on its own thread, writing every chunk straight into the destination file
	 * and publishing progress after each read.
	 */
	private final class DownloadThreadPro extends Thread {

		private URL url;
		private File file;
		private int cno; //课程号
		private int fileLen;
		
		/**
		 * Counts bytes on disk, starting from the existing file length so resumed progress
		 * includes earlier bytes.
		 */
		private long done;

		public DownloadThreadPro(URL url, File file, int size, int cno) {
			this.url = url;
			this.file = file;
			this.fileLen = size;
			this.cno = cno;
		}

		public void run() {
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			BufferedInputStream bis = null;
			try {
				System.out.println("threadid:" + this.getId() + " start.");
				
				long start = 0;
				// Resume point: with 4096 bytes already on disk the request asks from byte 4096,
				// and the seek below makes new bytes land right after them.
				start = file.length();
				long end = fileLen;
				
				done = file.length();
				
				conn = (HttpURLConnection) url.openConnection();
				conn.setConnectTimeout(0);
				conn.setReadTimeout(30000);
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);

				// Mode "rws" pushes each write and the file's metadata to storage synchronously,
				// so the on-disk length stays usable as a resume point after a crash.
				raf = new RandomAccessFile(file, "rws");
				System.out.println("下载起始点 - start:" + start);
				raf.seek(start);

				int percent = (int) (((float) done / (float) fileLen) * (float) 100);
				CItemData cData = new CItemData(cno, 4, percent);

				bis = new BufferedInputStream(conn.getInputStream());
				byte[] buf = new byte[1024 * 10];
				int len = 0;
				
				//网络速度
				long speed = 0;
				long spdur = System.currentTimeMillis();
				long curtime;
				GlobalData.gDownloadSpeed = 0;
				GlobalData.gCurDownloadCNo = cno;
				//网络速度END
				
				while ((len = bis.read(buf)) != -1) {
					raf.write(buf, 0, len);
					done += len;
					// Clamped to 0..100; for example 5120 of 20480 bytes gives 25. Both the global
					// entry and the database row are written on every 10 KB read.
					percent = Math.max(0, Math.min(100, (int) (((float) done / (float) fileLen) * (float) 100)));
					cData.setPercent(percent);
					GlobalData.gItemData[cno - 1].setPercent(percent);
					cdao.update(GlobalData.gItemData[cno - 1]);
					
					speed += len;
					curtime = System.currentTimeMillis();
					// Stores the bytes read since the last update divided by 1024, so 307200 bytes
					// over a window of just over a second gives 300.
					if ((curtime - spdur) >= 1000) {
						//进度条显示下载速度
						GlobalData.gDownloadSpeed = (speed / 1024);
						speed = 0;
						spdur = curtime;
					}
				}

				System.out.println("下载完毕 文件大小:" + file.length());
				// Only an exact length match counts as complete, or the end of a stream of unknown
				// length (-1). Anything else deletes the file and sets state 2.
				if (file.length() == fileLen || fileLen == -1) {
					new unZipThread(file, url, cno).start();
				} else {
					setRenewDownload(file, cno);
				}
			} catch (Exception e) {
				System.out.println("下载时发生错误:" + e.getMessage());
				// The week shows as failed (state 2). The partial file is kept here, so the next
				// download call resumes from its length.
				GlobalData.gItemData[cno - 1].setState(2);
				cdao.update(GlobalData.gItemData[cno - 1]);
				int type = CzHttpNetworkUtils.checkNetworkInfo(context);
				if (type != CzHttpNetworkUtils.TYPE_WIFI_CONNECT) {
					// 网络不符合要求
					System.out.println("检查wifi网络");
					XHZ.showAToast(context, "网络无法使用", false);
				}
			} finally {
				if (conn != null)
					conn.disconnect();
				if (raf != null) {
					try {
						raf.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (bis != null) {
					try {
						bis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				// Runs after success and failure alike; the unZipThread started on success clears
				// the flag again when it finishes.
				XHZ.dlDownloading = false;
			}
			super.run();
		}
	}

	/**
	 * Computes percent from curLen against the outer fileLen field, capping at 100 and logging
	 * when the length exceeds the server's. It is synchronized on this CDownloader.
	 */
	private synchronized void updateFilePercent(long curLen, int cno) {
		
		int percent = (int) (((float) curLen / (float) fileLen) * (float) 100);
		if (percent > 100) {
			percent = 100;
			System.out.println("下载时出现了错误 : 长度:" + curLen + "服务器文件长度:"
					+ fileLen);
		}

		CItemData cData = new CItemData(cno, 4, percent);
		cData.setPercent(percent);
		GlobalData.gItemData[cno - 1].setPercent(percent);
		cdao.update(GlobalData.gItemData[cno - 1]);
	}

	// 设置重新下载
	private void setRenewDownload(File file, int cno) {
		System.out.println("下载时出现了错误 : 重新下载");
		if (file.exists()) {
			file.delete();
		}
		GlobalData.gItemData[cno - 1].setState(2);
		cdao.update(GlobalData.gItemData[cno - 1]);
		XHZ.showAToast(context, "第"+ cno + "课下载失败 请重新下载", false);
	}

	private void processDownloadError() {
		XHZ.dlDownloading = false;
	}
}
