// Stand-in for the Xiaomi game centre SDK's payment callback, as CzPurchaseView implements it.
package com.xiaomi.gamecenter.sdk;

public interface OnPayProcessListener {
	void finishPayProcess(int code);
}
