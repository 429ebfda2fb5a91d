// Stand-in for the Xiaomi game centre SDK's signed-in account; CzPurchaseView reads its uid.
package com.xiaomi.gamecenter.sdk.entry;

public class MiAccountInfo {
	private final long uid;

	public MiAccountInfo(long uid) {
		this.uid = uid;
	}

	public long getUid() {
		return uid;
	}
}
