/*
 * Robolectric tests that drive the purchase flow from the home screen. Before each test, the
 * vendor server starts from stub files, the payment and Xiaomi SDK answers are set, and the home
 * activity launches; the tests then click dialogs and views, idling the main looper after each
 * click. Results are checked three ways: toasts and dialog texts, the lock state in
 * GlobalData.gItemData together with the buy button, and direct HTTP queries to the server's api.
 * The helpers at the end wrap dialog lookup, login, registration and restore navigation, and
 * waitFor bounds each asynchronous step.
 */
package alipay;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;
import android.widget.EditText;

import com.GlobalData;
import com.alipay.sdk.app.PayTask;
import com.xiaomi.gamecenter.sdk.MiCommplatform;

import home.AppRun;
import home.HomeLayout;
import home.MainActivity;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import network.CzHttpNetworkUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import vendor.VendorServer;

/** The purchase view and Alipay/Xiaomi payment, run from the home screen's buy button against the vendor server stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	/**
	 * Every account these tests create uses this one password.
	 */
	static final String PW = "secret1";
	MainActivity act;
	HomeLayout home;

	@Before
	public void setUp() throws Exception {
		// Accounts are kept apart between tests by the unique numbers from phone(), not by
		// clearing server state.
		VendorServer.start(new File("stubs/vendor/files"));
		// These are defaults under which the tests expect the Alipay payment, the Xiaomi login and
		// the Xiaomi payment all to be cancelled; tests that need success override them before
		// starting the flow.
		PayTask.setResultStatus("6001");
		MiCommplatform.setLoginAnswer(-12, 0);
		MiCommplatform.setPayAnswer(-18004);
		act = AppRun.startHome();
		// view(), openBuy and the lock checks all search the children of this HomeLayout.
		home = (HomeLayout) AppRun.find(act.getWindow().getDecorView(), HomeLayout.class);
	}

	// ---- buying with Alipay

	@Test
	public void buyWithPaymentUnpaidUnlocksNothing() throws Exception {
		// Registration ends on a dialog, and declining it must not open a purchase view.
		String un = phone();
		register(un, PW);
		press("恭喜您注册成功", BUTTON_NEGATIVE);   // 暂时不买
		assertNull(view());

		CzPurchaseView v = loginToBuy(un);
		// A fresh account has no purchase on record, which shows as the login error hint.
		assertEquals("未找到历史购买记录", text(v, v.LOGIN_ERR_HINT));
		press("课程购买", BUTTON_POSITIVE);         // 使用支付宝: order signed by the server, payment cancelled
		waitFor(() -> "用户中途取消支付操作。".equals(ShadowToast.getTextOfLatestToast()));
		// The Alipay progress dialog must be cleared even when the payment is cancelled.
		assertNull(AliManager.mProgress);
		assertLocked();

		// the unpaid order on record is not a purchase
		v = loginToBuy(un);
		assertEquals("未找到历史购买记录", text(v, v.LOGIN_ERR_HINT));
		assertLocked();
	}

	@Test
	public void buyWithPaymentMadeUnlocksEveryWeek() throws Exception {
		// With a successful payment answer, the flow goes straight from registration to payment
		// without a separate login.
		PayTask.setResultStatus("9000");
		String un = phone();
		register(un, PW);
		press("恭喜您注册成功", BUTTON_POSITIVE);   // 购买全课程
		press("课程购买", BUTTON_POSITIVE);         // 使用支付宝
		assertEquals("恭喜您购买成功", shadowOf(dialog("提示")).getMessage().toString());
		waitFor(() -> "处理完毕".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(AliManager.mProgress);
		assertUnlocked();
		// Gets a session with the md5 of the password, then checks that the server stored the
		// buy-all value 1 for this account.
		String se = api("func=1&un=" + un + "&ps=" + CzHttpNetworkUtils.md5(PW)).split("session: ")[1];
		assertEquals("rst: 0\nvalue: 1", api("func=5&se=" + se + "&vn=xhzjcmi_buyall"));
	}

	// ---- restoring with the platform account

	@Test
	public void restoreUnlocksOnlyForAnAccountThatPaid() throws Exception {
		// Both accounts are made directly on the server and only the second gets the buy-all
		// value, so restoring must tell them apart.
		String none = phone(), bought = phone();
		api("func=3&un=" + none + "&ps=" + PW);
		String se = session(api("func=3&un=" + bought + "&ps=" + PW));
		api("func=6&se=" + se + "&vn=xhzjcmi_buyall&vv=1");

		// Restoring the account without a purchase toasts that no record was found, closes the
		// purchase view and leaves gItemData[3] locked.
		restoreWith(none);
		waitFor(() -> "未找到历史购买记录".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> view() == null);
		assertLocked();

		restoreWith(bought);
		assertTrue(shadowOf(dialog("课程恢复")).getMessage().toString().startsWith("成功为您恢复购买记录"));
		assertUnlocked();
	}

	@Test
	public void restoreFindsAPaidAlipayOrderOnRecord() throws Exception {
		String un = phone();
		String se = session(api("func=3&un=" + un + "&ps=" + PW));
		// A unique order number, so the calls below refer only to this test's order.
		String order = "R" + System.nanoTime();
		// The order is registered, marked paid through the notify call, and then stored on the
		// account as its trade number; restoring must find it and also set the buy-all value on
		// the server.
		api("func=13&st=" + URLEncoder.encode("out_trade_no=\"" + order + "\"", "UTF-8"));
		get("http://www.shop.example/alinotify.aspx?out_trade_no=" + order);
		api("func=6&se=" + se + "&vn=xhzjcmi_buyall-outtradeno&vv=" + order);

		restoreWith(un);
		assertTrue(shadowOf(dialog("课程恢复")).getMessage().toString().contains("支付宝已购买订单记录"));
		assertUnlocked();
		assertEquals("rst: 0\nvalue: 1", api("func=5&se=" + se + "&vn=xhzjcmi_buyall"));
	}

	// ---- login and register errors

	@Test
	public void loginAndRegisterErrors() throws Exception {
		String un = phone();
		// The account exists on the server, so the wrong-password login and the duplicate
		// registration below both reach the server.
		api("func=3&un=" + un + "&ps=" + PW);
		openBuy();
		press("购买课程", BUTTON_POSITIVE);
		CzPurchaseView v = view();

		// An empty number is rejected locally, with both the hint and a toast.
		login(v, "", PW);
		assertEquals("手机号不能为空", text(v, v.LOGIN_ERR_HINT));
		assertEquals("手机号不能为空", ShadowToast.getTextOfLatestToast());
		// A short number fails the 11-digit check and clears the account field.
		login(v, "1380000", PW);
		assertEquals("请输入11位大陆手机号", text(v, v.LOGIN_ERR_HINT));
		assertEquals("", text(v, v.LOGIN_EDIT_ACCOUNT_ID));
		login(v, un, "");
		assertEquals("请输入密码", text(v, v.LOGIN_ERR_HINT));
		// The hint for a wrong password arrives asynchronously; afterwards the password field must
		// be cleared and the login button enabled again.
		login(v, un, "wrong77");
		waitFor(() -> "登录失败，用户名或密码错误".equals(text(v, v.LOGIN_ERR_HINT)));
		assertEquals("", text(v, v.LOGIN_EDIT_PSW_ID));
		assertTrue(v.findViewById(v.LOGIN_BTN_LOGIN_ID).isEnabled());

		v.findViewById(v.LOGIN_BTN_REG_ID).performClick();
		// Registration checks the length (under 6) before checking that the passwords match, and a
		// mismatch clears the first password field.
		fillRegister(v, un, "12345", "12345");
		assertEquals("密码小于6位", text(v, v.REG_ERR_HINT));
		fillRegister(v, un, "123456", "654321");
		assertEquals("两次输入的密码不匹配", text(v, v.REG_ERR_HINT));
		assertEquals("", text(v, v.REG_EDIT_PSW_ID));
		// Valid input for an account already on the server is refused in a dialog and unlocks
		// nothing.
		fillRegister(v, un, PW, PW);
		assertEquals("该账号已注册", shadowOf(dialog("提示")).getMessage().toString());
		assertLocked();
	}

	// ---- Xiaomi account

	@Test
	public void xiaomiAccountLoginAndPay() throws Exception {
		ConnectivityManager cm = (ConnectivityManager) act.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo net = cm.getActiveNetworkInfo();
		// With no active network, opening the purchase flow only toasts; the saved network info is
		// restored afterwards so the rest of the test can reach the server.
		shadowOf(cm).setActiveNetworkInfo(null);
		openBuy();
		assertEquals("请链接WIFI网络", ShadowToast.getTextOfLatestToast());
		assertNull(view());
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		shadowOf(cm).setActiveNetworkInfo(net);

		restoreWithXiaomi();                       // login answers cancelled
		waitFor(() -> "用户取消了登录操作".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> view() == null);
		// The processing flag must be reset after a cancelled login.
		assertFalse(CzPurchaseView.mMiPayProcessing);

		// Login now succeeds, so the flow reaches payment, whose default answer cancels.
		MiCommplatform.setLoginAnswer(0, 4242);
		restoreWithXiaomi();                       // pay answers cancelled
		waitFor(() -> "购买取消".equals(ShadowToast.getTextOfLatestToast()));
		waitFor(() -> view() == null);
		assertLocked();

		// When both answers succeed, a success dialog appears, and confirming it closes the
		// purchase view and unlocks the paid weeks.
		MiCommplatform.setPayAnswer(0);
		restoreWithXiaomi();
		AlertDialog d = dialog("提示");
		assertEquals("成功恢复购买记录", shadowOf(d).getMessage().toString());
		d.getButton(BUTTON_POSITIVE).performClick();
		idle();
		assertNull(view());
		assertUnlocked();
	}

	// ---- helpers

	static void idle() {
		// Runs every task queued on the paused main looper, so UI work posted by a click takes
		// effect before the assertions.
		shadowOf(getMainLooper()).idle();
	}

	static void waitFor(BooleanSupplier c) throws InterruptedException {
		// A timeout fails the test through assertTrue rather than hanging.
		assertTrue(AppRun.await(c, 10000));
	}

	static AlertDialog dialog(String title) throws InterruptedException {
		// Only the latest dialog is checked, so this waits until that dialog is showing with
		// exactly this title; earlier dialogs are ignored.
		waitFor(() -> {
			AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
			return d != null && d.isShowing() && title.equals(String.valueOf(shadowOf(d).getTitle()));
		});
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static void press(String title, int which) throws InterruptedException {
		// Idling after the click lets the dialog's click handler, and anything it posts, run.
		dialog(title).getButton(which).performClick();
		idle();
	}

	CzPurchaseView view() {
		// Returns the first CzPurchaseView among home's direct children, or null once it has been
		// removed.
		for (int i = 0; i < home.getChildCount(); i++)
			if (home.getChildAt(i) instanceof CzPurchaseView)
				return (CzPurchaseView) home.getChildAt(i);
		return null;
	}

	void openBuy() {
		// idleFor advances the paused looper's clock and runs the delayed tasks that fall due
		// within that time.
		shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(2));   // the calendar's fade-in ends
		// The button is found by tag, and assertUnlocked relies on it being gone after a purchase.
		home.findViewWithTag("TAG_BTN_BUY").performClick();
		idle();
	}

	static String text(CzPurchaseView v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	static void type(CzPurchaseView v, int id, String s) {
		((EditText) v.findViewById(id)).setText(s);
	}

	static void login(CzPurchaseView v, String un, String pw) {
		type(v, v.LOGIN_EDIT_ACCOUNT_ID, un);
		type(v, v.LOGIN_EDIT_PSW_ID, pw);
		// The looper is idled only once, so results that depend on the server still need waitFor.
		v.findViewById(v.LOGIN_BTN_LOGIN_ID).performClick();
		idle();
	}

	static void fillRegister(CzPurchaseView v, String un, String pw, String pw2) {
		type(v, v.REG_EDIT_ACCOUNT_ID, un);
		type(v, v.REG_EDIT_PSW_ID, pw);
		type(v, v.REG_EDIT_PSW_2_ID, pw2);
		v.findViewById(v.REG_BTN_SURE).performClick();
		idle();
	}

	void register(String un, String pw) throws InterruptedException {
		openBuy();
		press("购买课程", BUTTON_POSITIVE);
		CzPurchaseView v = view();
		v.findViewById(v.LOGIN_BTN_REG_ID).performClick();
		fillRegister(v, un, pw, pw);
		// Waits for the success dialog but leaves it open for the caller to answer.
		dialog("恭喜您注册成功");
	}

	CzPurchaseView loginToBuy(String un) throws InterruptedException {
		openBuy();
		press("购买课程", BUTTON_POSITIVE);
		CzPurchaseView v = view();
		login(v, un, PW);
		// Returns once the purchase choice dialog shows, which happens only after a successful
		// login.
		dialog("课程购买");
		return v;
	}

	void restoreWith(String un) throws InterruptedException {
		openBuy();
		press("购买课程", BUTTON_NEUTRAL);      // 恢复购买
		press("选择账号登录", BUTTON_NEUTRAL);  // 平台账号
		// view() is looked up after the account choice, when the login form is showing.
		login(view(), un, PW);
	}

	void restoreWithXiaomi() throws InterruptedException {
		openBuy();
		press("购买课程", BUTTON_NEUTRAL);
		press("选择账号登录", BUTTON_POSITIVE); // 小米账号
	}

	void assertLocked() {
		// gItemData[3] must be in state 1 (locked), and the buy button must still be present.
		assertEquals(1, GlobalData.gItemData[3].getState());
		assertNotNull(home.findViewWithTag("TAG_BTN_BUY"));
	}

	void assertUnlocked() throws InterruptedException {
		// An unlock removes the buy button; after that, every week from gFreeWeekCount up to
		// gMaxCNum must be in state 2, downloadable.
		waitFor(() -> home.findViewWithTag("TAG_BTN_BUY") == null);
		for (int i = GlobalData.gFreeWeekCount; i < GlobalData.gMaxCNum; i++)
			assertEquals(2, GlobalData.gItemData[i].getState());
	}

	static String phone() {
		// Builds 139 plus eight digits of the microsecond clock: nanoTime 123456789012345 gives
		// 123456789012 microseconds, % 100000000 gives 56789012, and so the number 13956789012,
		// which is 11 digits and unique per run.
		return String.format("139%08d", System.nanoTime() / 1000 % 100000000);
	}

	static String session(String answer) {
		// Takes the text after the first "session: " marker; an answer without the marker throws
		// ArrayIndexOutOfBoundsException.
		return answer.split("session: ")[1];
	}

	static String api(String query) throws Exception {
		// Queries go straight to the server's api over HTTP, bypassing the app.
		return get("http://www.app-server.example/api.aspx?" + query);
	}

	static String get(String url) throws Exception {
		// try-with-resources closes the stream, and the whole body is read as UTF-8 text.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
