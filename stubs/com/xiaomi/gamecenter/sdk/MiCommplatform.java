// Stand-in for the Xiaomi game centre SDK (sign-in and billing): nobody signs in and nothing is paid.
// Login answers -12 (cancelled) and pay answers -18004 (cancelled) unless a test's own call to
// setLoginAnswer / setPayAnswer sets another answer. Answers reach the listener later, on the main thread.
package com.xiaomi.gamecenter.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.xiaomi.gamecenter.sdk.entry.MiAccountInfo;
import com.xiaomi.gamecenter.sdk.entry.MiAppInfo;
import com.xiaomi.gamecenter.sdk.entry.MiBuyInfo;

public class MiCommplatform {
	private static MiCommplatform sInstance;
	private static int sLoginCode = -12;
	private static long sUid;
	private static int sPayCode = -18004;

	public static void setLoginAnswer(int code, long uid) {
		sLoginCode = code;
		sUid = uid;
	}

	public static void setPayAnswer(int code) {
		sPayCode = code;
	}

	public static void Init(Context context, MiAppInfo appInfo) {
		sInstance = new MiCommplatform();
	}

	public static MiCommplatform getInstance() {
		if (sInstance == null)
			sInstance = new MiCommplatform();
		return sInstance;
	}

	public void miLogin(Activity activity, final OnLoginProcessListener listener) {
		final int code = sLoginCode;
		final MiAccountInfo account = code == 0 ? new MiAccountInfo(sUid) : null;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.finishLoginProcess(code, account);
			}
		});
	}

	public void miUniPay(Activity activity, MiBuyInfo buyInfo, final OnPayProcessListener listener) {
		final int code = sPayCode;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.finishPayProcess(code);
			}
		});
	}
}
