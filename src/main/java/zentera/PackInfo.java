/*
 * Holds a lesson number, an array of pre-download package numbers and a free-download flag. The
 * array is stored and returned as the same reference, never copied.
 */
package zentera;

public class PackInfo {
	//下载预下载数据类
	private int cno;
	private int[] prepack; //预下载的数据包
	private int isfree; //是否是免费下载
	
	public PackInfo(int pno, int[] ppack, int free) {
		cno = pno;
		prepack = ppack;
		isfree = free;
	}

	public int getCno() {
		return cno;
	}

	public void setCno(int cno) {
		this.cno = cno;
	}

	public int[] getPrepack() {
		return prepack;
	}

	public void setPrepack(int[] prepack) {
		this.prepack = prepack;
	}

	public int getIsfree() {
		return isfree;
	}

	public void setIsfree(int isfree) {
		this.isfree = isfree;
	}
}
