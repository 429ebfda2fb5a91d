/*
 * Mutable in-memory copy of one cidinfo row: cno is fixed at construction, while state and percent
 * change as the course moves through the documented states and are written back through
 * CItemDataDao.update.
 */
package zentera;

/**
 * 课程记录: state 1 locked (a paid week not bought), 2 can be downloaded, 3 on the device,
 * 4 downloading (percent), 5 waiting to download.
 */
public class CItemData {
	private int cno;
	private int state;
	private int percent;

	public CItemData(int cno, int state, int percent) {
		this.cno = cno;
		this.state = state;
		this.percent = percent;
	}

	public int getCno() {
		return cno;
	}

	public int getState() {
		return state;
	}

	public void setState(int state) {
		this.state = state;
	}

	public int getPercent() {
		return percent;
	}

	public void setPercent(int percent) {
		this.percent = percent;
	}
}
