/*
 * Checks a remote version list for a newer build of the running app, downloads it to external
 * storage over Wi‑Fi only, resuming partial files, and prompts the user to install it.
 * checkUpdateApk starts an async fetch. Its listener parses the list, compares versions and acts
 * on a download state stored under a key tied to the server version (-1 none, 0 downloading, 2
 * complete). download starts DownloadThreadPro, while ApkDownloadCheckFailRun polls every 5 s to
 * restart a download that ended unfinished. Finished files go to installHandler, which shows an
 * install dialog only while the app is in the foreground and the archive's package and signatures
 * match the installed app.
 */
package updateapk;

import android.annotation.SuppressLint;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import network.CzAsyncHttpGet;
import network.CzAsyncHttpListener;
import network.CzHttpNetworkUtils;

@SuppressLint({ "NewApi", "HandlerLeak" })
public class CzUpdateAPK {
	// The config listener sets these, and the download and install steps read them, so those steps
	// must run after it.
	String mSerVersion = null, mLocalVersion = null;
	String mUpdateUrl = null, mDlIdKey = null;
	// Mirrors the stored state: -1 means nothing usable, 0 means a download is in progress or was
	// interrupted, 2 means the file is fully downloaded.
	int mDlState = -1; // 下载状态

	Context context;
	// Holds the folder path at first; the constructor appends the package name plus ".apk", after
	// which it is the full file path.
	String apk_download_destination = null;
	final String version_ini_url = "http://iap.vendor.example/android/version.ini";

	// Makes sure the download folder exists and is readable, writable and executable by everyone
	// before fixing the final APK path.
	public CzUpdateAPK(Context ctx) {
		this.context = ctx;
		String pkName = context.getPackageName();
		apk_download_destination = Environment.getExternalStorageDirectory()
				+ "/VendorKids/";
		makeDirector(apk_download_destination);
		File dir = new File(apk_download_destination);
		if (dir.exists()) {
			dir.setExecutable(true, false);
			dir.setReadable(true, false);
			dir.setWritable(true, false);
		}
		apk_download_destination = apk_download_destination + pkName + ".apk";
		System.out.println("apk dir size = " + apk_download_destination);
	}

	// Drops the single trailing slash before creating the folders; the constructor always passes a
	// path that ends in "/".
	private void makeDirector(String dir) {
		String mkpath = null;
		if (String.valueOf(dir.charAt(dir.length() - 1)).equals("/")) {
			mkpath = dir.substring(0, dir.length() - 1);
		}
		File file = new File(mkpath);
		if (!file.exists()) {
			file.mkdirs();
		}
		file.setExecutable(true, false);
		file.setReadable(true, false);
		file.setWritable(true, false);
	}

	// 安装包基本检查与下载
	public void checkUpdateApk() {
		System.out.println("更新APK - 检查新版本");
		String makePath = Environment.getExternalStorageDirectory()
				+ "/VendorKids/";
		CzUpdateUnity.makeDirector(makePath);
		(new CzAsyncHttpGet(new ConfigDownloadListener(), version_ini_url))
				.execute();
	}

	// Static, so all instances share it. It is true from a 200 response in download until the
	// worker thread finishes or a reset runs.
	public static boolean apkDownloading = false;
	// A Handler built with no Looper binds to the constructing thread's looper, and the watchdog
	// runs there.
	Handler ckDownloadFail = new Handler();

	/**
	 * 流程 :
	 * 1. 连接服务器，读取配置文件
	 * 2. 本地版本号与服务器版本号，检查是否有新版本
	 * 3. 如果没有新版本，删除apk，退出下载
	 * 4. 网络类型检查 , 非WIFI，退出下载
	 * 5. 按下载状态(初始化-1 下载中0 完成2)处理: -1下载, 0未在下载时继续下载, 2检查完整性后安装
	 */
	class ConfigDownloadListener implements CzAsyncHttpListener {

		@Override
		public void onComplete(String result) {
			if (result == null) {
				System.out.println("更新APK - 没读到version.ini");
				return;
			}

			// The first line that contains the package name and has at least three "|"-separated
			// fields supplies the values: for "pkg|1.2.0|u", mSerVersion is "1.2.0" and mUpdateUrl
			// is "u".
			String txtcontent[] = CzUpdateUnity.readLongText(result, true);

			if (txtcontent == null) {
				System.out.println("更新APK - 没读到version.ini");
				return;
			}

			if (txtcontent != null) {
				String pkName = context.getPackageName();
				for (int i = 0; i < txtcontent.length; i++) {
					if (txtcontent[i].contains(pkName)) {
						String txt[] = txtcontent[i].split("\\|");
						if (txt.length >= 3) {
							mSerVersion = txt[1];
							mUpdateUrl = txt[2];

							// Reset here so that a failed package lookup leaves the value null and
							// the null check below stops the update.
							mLocalVersion = null;
							try {
								PackageInfo pinfo = context
										.getPackageManager().getPackageInfo(
												pkName, 0);
								mLocalVersion = pinfo.versionName;
							} catch (PackageManager.NameNotFoundException e) {
								e.printStackTrace();
							}
							break;
						}
					}
				}
			}
			System.out.println("更新APK - server Version = " + mSerVersion
					+ ", local Version  = " + mLocalVersion + ", url = "
					+ mUpdateUrl);

			if (mSerVersion == null || mLocalVersion == null
					|| mUpdateUrl == null) {
				return;
			}

			// The key includes the server version, so progress saved for one release is never
			// reused for another.
			mDlIdKey = "K_APK_DL_ID_" + mSerVersion;

			boolean hasNew = checkHasHigherVersion();
			if (!hasNew) {
				deleteUpdateApk();
			} else {
				int type = CzHttpNetworkUtils.checkNetworkInfo(context);
				if (type != CzHttpNetworkUtils.TYPE_WIFI_CONNECT) {
					System.out.println("更新APK - 请连接WIFI网络");
					return;
				}
				
				// 需更新, 并且是wifi
				mDlState = CzUpdateUnity.getIntValueByKeyAndDefReturn(context,
						mDlIdKey, -1);
				// With no record, any existing file is deleted first, because a resume appends to
				// whatever file is on disk.
				if (mDlState == -1) {
					System.out.println("更新APK - 无下载记录，下载新版本apk");
					deleteUpdateApk(); // 其他版本的安装包不续传
					mDlState = -1;
					CzUpdateUnity.setIntValueByKey(context, mDlIdKey, -1);
					downloadApkByCzDownloader();
				} else if (mDlState == 0) {
					// Prevents a second download while one is already running in this process.
					if (apkDownloading == false)
						downloadApkByCzDownloader();
				} else if (mDlState == 2) {
					// The completeness check does network I/O, so it runs on its own thread.
					new Thread() {
						public void run() {
							checkApkCompleteness(mUpdateUrl,
									apk_download_destination);
						}
					}.start();
				}
			}
		}
	}

	// 先检查版本, 按点分开的各段数字逐段比较: 1.10 高于 1.9, 1.0.1 高于 1.0
	boolean checkHasHigherVersion() {
		boolean hasHigher = false;
		String[] serverVersion = mSerVersion.split("\\."), localVersion = mLocalVersion.split("\\.");
		int cmp = 0;
		// Missing segments count as 0, and the loop stops at the first segment that differs: local
		// "1.9" against server "1.10" compares 9 with 10, so cmp = -1. Equal versions end with cmp
		// = 0.
		for (int i = 0; cmp == 0 && i < Math.max(serverVersion.length, localVersion.length); i++)
			cmp = Integer.compare(i < localVersion.length ? Integer.parseInt(localVersion[i]) : 0,
					i < serverVersion.length ? Integer.parseInt(serverVersion[i]) : 0);
		if (cmp >= 0) {
			System.out.println("更新APK - 当前:" + mLocalVersion + "超过最新版本:"
					+ mSerVersion);
		} else {
			if (cmp < 0) {
				System.out.println("更新APK - 当前:" + mLocalVersion + "低于最新版本:"
						+ mSerVersion);
				hasHigher = true;
			}
		}
		return hasHigher;
	}

	// 删除更新安装包
	void deleteUpdateApk() {
		File file = new File(apk_download_destination);
		if (file.exists()) {
			if (file.delete()) {
				System.out.println("更新APK - 删除了安装包，成功");
			} else {
				System.out.println("更新APK - 删除了安装包，失败");
			}
		}
	}

	// 仅在WIFI下开线程下载apk
	void downloadApkByCzDownloader() {
		// Checked again here because the watchdog and checkApkCompleteness call this without going
		// through the listener's Wi‑Fi check.
		int type = CzHttpNetworkUtils.checkNetworkInfo(context);
		if (type != CzHttpNetworkUtils.TYPE_WIFI_CONNECT) {
			System.out.println("更新APK - 请连接WIFI网络");
			return;
		}

		new Thread() {
			@Override
			public void run() {
				download(mUpdateUrl, apk_download_destination);
			}
		}.start();
	}

	// Only probes the URL. On a 200 response it saves state 0, starts the watchdog and hands the
	// transfer to a worker thread; this connection is closed in finally straight away. An
	// exception resets the state to -1, and other response codes leave it unchanged.
	public void download(String path, String destination) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();

			int code = conn.getResponseCode();
			if (code == 200) {
				apkDownloading = true;

				mDlState = 0;
				CzUpdateUnity.setIntValueByKey(context, mDlIdKey, mDlState);

				// The length is -1 when the server sends none, and DownloadThreadPro then accepts
				// whatever size results.
				int fileLen = conn.getContentLength();

				File file = new File(destination);
				file.setReadable(true, false);
				file.setExecutable(true, false);
				file.setWritable(true);

				// Posted at once, so its first run sees apkDownloading true and schedules itself
				// again.
				ckDownloadFail.post(new ApkDownloadCheckFailRun());
				new DownloadThreadPro(url, file, fileLen).start();
			}
		} catch (Exception e) {
			apkDownloading = false;

			mDlState = -1;
			CzUpdateUnity.setIntValueByKey(context, mDlIdKey, mDlState);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// 下载中每5秒检查一次; 下载已结束但状态仍为下载中, 认为下载失败
	// 需要重新下载
	class ApkDownloadCheckFailRun implements Runnable {
		@Override
		public void run() {
			// While the flag is set, this reschedules itself every 5000 ms. When the flag drops
			// but the state is still 0, the worker stopped without finishing or resetting, so a
			// new download resumes from the file's current length. State 2 (done) and -1 (reset)
			// never restart.
			if (apkDownloading == true) {
				ckDownloadFail.postDelayed(new ApkDownloadCheckFailRun(), 5000);
			} else {
				// 用来判断这个异常是不是这里引起的
				if (mDlState == 0)
					downloadApkByCzDownloader(); // 重新下载
			}
		}
	}

	// Runs on the thread that created the instance; a message with what == 1 carries the finished
	// File.
	Handler installHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == 1) {
				final File file = (File) msg.obj;
				// Nothing is shown while another app is on top; the state stays 2, so a later
				// check offers the file again.
				if (!isApplicationInForeground(context)) {
					return;
				}

				// An archive that fails the check is deleted and the state reset, so the next
				// check downloads it again.
				if (!hasMatchingSignature(file)) {
					System.out.println("更新APK - 安装包签名与当前应用不一致");
					setRenewDownload(file);
					return;
				}

				file.setReadable(true, false);
				file.setExecutable(true, false);
				file.setWritable(true);

				AlertDialog.Builder builder = new AlertDialog.Builder(context);
				builder.setCancelable(false);
				builder.setMessage("即将为您安装新版本");
				builder.setTitle("新版更新");
				builder.setPositiveButton("好",
						new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,
									int which) {
								if (!hasMatchingSignature(file)) { // 文件可能已被替换
									setRenewDownload(file);
									dialog.dismiss();
									return;
								}
								Intent intent = new Intent(
										Intent.ACTION_VIEW);
								// The installer is started with a file Uri pointing at the
								// downloaded archive.
								intent.setDataAndType(Uri.fromFile(file),
										"application/vnd.android.package-archive");
								context.startActivity(intent);
								dialog.dismiss();
							}
						});
				builder.show();
			}
			super.handleMessage(msg);
		}
	};
	// Resumes the transfer with an HTTP Range request that starts at the current file length,
	// writing from that offset.
	private final class DownloadThreadPro extends Thread {

		private URL url;
		private File file;
		private long done;
		private int fileLen;

		public DownloadThreadPro(URL url, File file, int fileLen) {
			this.url = url;
			this.file = file;
			this.fileLen = fileLen;
		}

		@Override
		public void run() {
			BufferedInputStream bis = null;
			HttpURLConnection conn = null;
			RandomAccessFile raf = null;
			try {
				System.out.println("threadid:" + getId() + " start.");
				// 从已下载的位置继续下载
				long start = file.length(), end = fileLen;
				done = file.length();
				conn = (HttpURLConnection) url.openConnection();
				// A connect timeout of 0 waits indefinitely. A read stalling longer than 30 s
				// throws, which leaves the state at 0 so the watchdog restarts the download.
				conn.setConnectTimeout(0);
				conn.setReadTimeout(30000);
				conn.setRequestProperty("Range", "bytes=" + start + "-" + end);
				System.out.println("总大小:" + end);

				// "rws" mode writes content and metadata through on every write, so file.length()
				// shows the bytes already saved.
				raf = new RandomAccessFile(file, "rws");
				System.out.println("下载起始点 - start:" + start);
				raf.seek(start);

				// A file that is already the full length skips the read and goes straight to the
				// size check.
				if (done != fileLen) {
					bis = new BufferedInputStream(conn.getInputStream());

					byte[] buf = new byte[10 * 1024];
					int len = 0;
					while ((len = bis.read(buf)) != -1) {
						raf.write(buf, 0, len);
					}
				}

				System.out.println("下载完毕 文件大小:" + file.length());
				// A length of -1 means the server gave no size, so any result counts as complete.
				if (file.length() == fileLen || fileLen == -1) {
					file.setReadable(true, false);
					file.setExecutable(true, false);
					file.setWritable(true);

					apkDownloading = false;
					mDlState = 2;
					CzUpdateUnity.setIntValueByKey(context, mDlIdKey, mDlState);

					Message msg = new Message();
					msg.what = 1;
					msg.obj = file;
					installHandler.sendMessage(msg);
				} else {
					System.out.println("下载时发生错误:下载长度不等于服务器文件长度");
					setRenewDownload(file);
				}
			} catch (Exception e) {
				System.out.println("下载时发生错误:" + e.getMessage());
				apkDownloading = false;
				// Only a file larger than the server's size is discarded; a shorter one is kept so
				// the next attempt resumes from it.
				if (file.length() > fileLen && fileLen != -1)
					setRenewDownload(file);
			} finally {
				if (conn != null) {
					conn.disconnect();
				}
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
				super.run();
			}
		}
	}

	// 检查已下载安装包是否完整, 不完整则重新下载
	void checkApkCompleteness(String path, String destination) {
		HttpURLConnection conn = null;
		try {
			URL url = new URL(path);
			conn = (HttpURLConnection) url.openConnection();
			conn.setConnectTimeout(3000);

			int code = conn.getResponseCode();
			if (code == 200) {

				int fileLen = conn.getContentLength();
				File file = new File(destination);
				// A size that differs from Content-Length resets the state and downloads again.
				// The file is not deleted here, so the new download resumes from its current
				// length.
				if (file.length() != fileLen && fileLen != -1) {
					mDlState = -1;
					CzUpdateUnity.setIntValueByKey(context, mDlIdKey, -1);

					downloadApkByCzDownloader();
					return;
				}

				Message msg = new Message();
				msg.what = 1;
				msg.obj = file;
				installHandler.sendMessage(msg);
			}
		} catch (Exception e) {
			// Failures are ignored; the next update check tries again.
			return; // 不用toast, 用户不能看到
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	// 检查安装包的包名与签名是否与当前应用一致
	private boolean hasMatchingSignature(File file) {
		try {
			PackageManager pm = context.getPackageManager();
			String pkName = context.getPackageName();
			PackageInfo archive = pm.getPackageArchiveInfo(
					file.getAbsolutePath(), PackageManager.GET_SIGNATURES);
			// The archive must parse, carry at least one signature and declare this app's package
			// name.
			if (archive == null || archive.signatures == null
					|| archive.signatures.length == 0
					|| !pkName.equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(pkName,
					PackageManager.GET_SIGNATURES);
			if (installed.signatures == null
					|| installed.signatures.length == 0) {
				return false;
			}
			// The signatures are compared as sets, so their order is ignored, but both sets must
			// match exactly; an overlap is not enough.
			return new HashSet<Signature>(Arrays.asList(installed.signatures))
					.equals(new HashSet<Signature>(Arrays
							.asList(archive.signatures)));
		} catch (Exception e) {
			return false;
		}
	}

	// 下载出错，删除文件并重置下载状态
	private void setRenewDownload(final File file) {
		System.out.println("下载时出现了错误 : 重新下载");
		// The work runs on a new thread, so the caller returns before the file is deleted and the
		// state reset.
		new Thread() {
			public void run() {
				if (file.exists()) {
					file.delete(); // 删除存在的
				}
				apkDownloading = false;

				mDlState = -1;
				CzUpdateUnity.setIntValueByKey(context, mDlIdKey, mDlState);
			}
		}.start();
	}

	// Looks only at the top activity of the most recent task and returns true when it belongs to
	// this package.
	public static boolean isApplicationInForeground(Context mContext) {
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningTaskInfo> runningTaskInfos = activityManager
				.getRunningTasks(1);

		if (!runningTaskInfos.isEmpty()) {
			ComponentName componentName = runningTaskInfos.get(0).topActivity;
			if (componentName.getPackageName().equals(mContext.getPackageName())) {
				return true;
			}
		}

		return false;
	}
}
