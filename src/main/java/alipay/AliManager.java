/*
 * Runs one Alipay purchase from order creation to recording the purchase. executeOrder builds a
 * quoted key=value order string and sends it to the app server to be signed. The sign listener
 * then reports the trade number to the server and passes the signed order to the Alipay SDK
 * PayTask on a worker thread. The SDK result comes back through mHandler; on success the code asks
 * the server to confirm the order and then writes the purchase flag. The steps share the static
 * tradeNo and the static progress dialog mProgress, so only one purchase should run at a time.
 */
package alipay;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ViewGroup;
import android.widget.Toast;

import com.GlobalData;
import com.XHZ;
import com.alipay.sdk.app.PayTask;

import home.HomeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Random;

import network.CzAsyncHttpGet;
import network.CzAsyncHttpListener;
import network.CzAsyncHttpPost;
import network.CzHttpNetworkUtils;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * The suppressions cover SimpleDateFormat created without a Locale and the anonymous Handler
 * subclass held in mHandler.
 */
@SuppressLint({ "SimpleDateFormat", "HandlerLeak" })
public class AliManager {
	// Message.what value that mHandler uses to recognise a PayTask result.
	private static final int RQF_PAY = 1;
	// Static, so every AliManager shares one dialog; each step closes the current one before it
	// shows another.
	static ProgressDialog mProgress = null;
	public static String TAG = "Alipay";
	private Context mContext;
	// Set by getOrderInfo and read later by the report, confirm and Handler steps; a new
	// executeOrder overwrites it.
	private static String tradeNo = null;
	private String mSession;
	String mNewBoughtAppKey;
	String mProductName;
	String mProductDescription;
	ViewGroup mPurchaseView;
	private String mBuyType;

	// ctx must be an Activity, because it is cast to Activity for PayTask and runOnUiThread.
	public AliManager(Context ctx, String session, String newBoughtAppKey,
			String productName, String productDescription,
			ViewGroup purchaseView, String buyType) {
		this.mContext = ctx;
		this.mSession = session;
		this.mNewBoughtAppKey = newBoughtAppKey;
		this.mProductName = productName;
		this.mProductDescription = productDescription;
		this.mPurchaseView = purchaseView;
		this.mBuyType = buyType;
	}

	// Entry point: shows the progress dialog, then starts the asynchronous sign request; later
	// steps run from callbacks.
	public void executeOrder(String price) {
		// 点击调用客户端支付
		closeProgress();
		mProgress = BaseHelper.showProgress(mContext, null,
				"正在支付", false, true);
		String orderInfo = getOrderInfo(price);
		Log.d(TAG, "生成订单原始信息:" + orderInfo);
		serverRsaSignOrder(orderInfo);
	}

	// 生成订单信息
	private String getOrderInfo(String price) {
		// 商户订单号
		tradeNo = getOutTradeNo();

		// Every value is wrapped in double quotes and pairs are joined by "&"; sendToAliPay
		// appends sign and sign_type in the same form.
		String orderInfo = "partner=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";
		orderInfo += "&";
		orderInfo += "seller=" + "\"" + "YOUR_ALIPAY_PARTNER_ID" + "\"";
		orderInfo += "&";
		orderInfo += "out_trade_no=" + "\"" + tradeNo + "\"";
		orderInfo += "&";
		orderInfo += "subject=" + "\"" + mProductName + "\"";
		orderInfo += "&";
		orderInfo += "body=" + "\"" + mProductDescription + "\"";
		orderInfo += "&";
		orderInfo += "total_fee=" + "\"" + price + "\"";
		orderInfo += "&";
		orderInfo += "notify_url=" + "\"" + "http://www.shop.example/alinotify.aspx" + "\"";
		return orderInfo;
	}

	// 生成15位订单号
	private String getOutTradeNo() {
		// Example: the time 03-14 15:30:45 gives "0314153045"; appending nextInt 1234567890 and
		// keeping 15 characters gives "031415304512345".
		SimpleDateFormat format = new SimpleDateFormat("MMddHHmmss");
		Date date = new Date();
		String key = format.format(date);
		Random r = new Random();
		key = key + r.nextInt();
		key = key.substring(0, 15);
		Log.d(TAG, "outTradeNo: " + key);
		return key;
	}

	// 服务器私钥签名
	private void serverRsaSignOrder(String unsignedOrder) {
		// The server checks vs, an MD5 over the salt, the unsigned order and the timestamp, before
		// it signs st.
		String vs = "YOUR_APP_SALT" + unsignedOrder + "_" + CzHttpNetworkUtils.ts();
		List<NameValuePair> pars = new ArrayList<NameValuePair>();
		pars.add(new BasicNameValuePair("func", "13"));
		pars.add(new BasicNameValuePair("ts", CzHttpNetworkUtils.ts()));
		pars.add(new BasicNameValuePair("st", unsignedOrder));
		pars.add(new BasicNameValuePair("vs", CzHttpNetworkUtils.md5(vs)));
		new CzAsyncHttpPost(new ServerRsaSignListener(unsignedOrder), pars).execute();
	}
	
	// Keeps the exact unsigned text so that the signature is appended to the same string the
	// server signed.
	class ServerRsaSignListener implements CzAsyncHttpListener {
		String unsignedOrder;
		public ServerRsaSignListener(String unsignedOrder) {
			this.unsignedOrder = unsignedOrder;
		}

		@Override
		public void onComplete(String response) {
			boolean succ = false;
			if (response != null) {
				int rst = -1;
				// Expects lines such as "rst: 0" then "sign: abc"; rst 0 leads to a signature of
				// "abc".
				String[] res = response.split("\n");
				if (res[0] != null) {
					rst = Integer.valueOf(res[0].split("rst: ")[1]);
				}
				if (rst == 0) {
					succ = true;
					if (res[1] != null) {
						sendOutTradeNoToLanbedorServer();
						String sign = res[1].split("sign: ")[1];
						Log.i(TAG, "签名订单信息:" + sign);
						sign = sign.replaceAll("\n", "");
						sendToAliPay(sign, unsignedOrder);
					}
				}
				
			} 
			// A null response or a nonzero rst closes the progress dialog and shows an error
			// toast.
			if (succ == false) {
				//network error
				closeProgress();
				XHZ.showAToast(mContext, "与服务器通信时发生错误，请稍后再试", true);
			}
		}
		
	}

	// Stores tradeNo on the server under the key newBoughtAppKey + "-outtradeno"; the listener is
	// null, so the reply is ignored.
	private void sendOutTradeNoToLanbedorServer() {
		// 发送商户订单号给服务端
		String ts = CzHttpNetworkUtils.ts();
		String vv = tradeNo;
		String vs = "YOUR_APP_SALT" + mSession + "_" + ts + "_"
				+ mNewBoughtAppKey + "-" + "outtradeno" + "_" + vv;
		String par = "func=6&se=" + mSession + "&ts=" + ts + "&vn="
				+ mNewBoughtAppKey + "-" + "outtradeno" + "&vv=" + vv + "&vs="
				+ CzHttpNetworkUtils.md5(vs);
		String url = CzAsyncHttpGet.CzApiURL + par;
		CzAsyncHttpGet http = new CzAsyncHttpGet(null, url);
		http.execute();
	}

	// The signature is URL-encoded as UTF-8; if encoding fails, the raw signature is used.
	private void sendToAliPay(String sign, String orderInfo) {
		String code = sign;
		try {
			code = URLEncoder.encode(sign, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		final String orderInfo2 = orderInfo + "&" + "sign=" + "\"" + code
				+ "\"&sign_type=\"RSA\"";
		Log.i(TAG, "组装参数提交:" + orderInfo2);
		
		// PayTask.pay is called off the calling thread, and its result string is posted to
		// mHandler.
		final Runnable payRunnable = new Runnable() {

			@Override
			public void run() {
				// 构造PayTask 对象
				PayTask alipay = new PayTask((Activity) mContext);
				// 调用支付接口，获取支付结果
				String result = alipay.pay(orderInfo2, true);
				Message msg = new Message();
				msg.what = RQF_PAY;
				msg.obj = result;
				mHandler.sendMessage(msg);
			}
		};
		
		// 在新线程中调用支付接口
		try {
			Thread payThread = new Thread(payRunnable);
			payThread.start();
		} catch (Exception e) {
			XHZ.showAToast(mContext, "与服务器通信时发生错误，请稍后再试", true);
		}
	}

	// Asks the server (func 14) about tradeNo; "done: 1" moves on to recording the purchase, and
	// any other reply only logs. The dialog is closed either way.
	void handlePaymentFotServerResponse() {
		// 校验支付是否成功
		String vs = "YOUR_APP_SALT" + mSession + "_" + CzHttpNetworkUtils.ts() + "_" + tradeNo;
		String par = "func=14&se=" + mSession + "&od=" + tradeNo + "&ts="
				+ CzHttpNetworkUtils.ts() + "&vs=" + CzHttpNetworkUtils.md5(vs);
		String url = CzAsyncHttpGet.CzApiURL + par;
		CzAsyncHttpListener listener = new CzAsyncHttpListener() {

			@Override
			public void onComplete(String response) {
				if (response != null) {
					if (response.contains("done: 0")) {
						Log.e(TAG, "订单失败");
					} else if (response.contains("done: 1")) {
						Log.i(TAG, "商户返回订单成功");
						handlePaymentToBusServer();
					}
				}
				closeProgress();
			}
		};
		CzAsyncHttpGet http = new CzAsyncHttpGet(listener, url);
		http.execute();
	}

	// mBuyType must be non-null; "all" also sets the global buy-all flag and refreshes the home
	// calendar if its root view exists.
	void handlePaymentToBusServer() {
		// 返回商户服务器验证成功
		setNewPurchaseValue();
		Log.i(TAG, "结束支付成功操作");
		if (mBuyType.equals("all")) {
			GlobalData.setBuyAllVal(mContext);
			if (CzPurchaseView.mRootView != null)
				((HomeLayout) CzPurchaseView.mRootView).updateCalendarItem();
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
		builder.setCancelable(false);
		builder.setTitle("提示");
		builder.setMessage("恭喜您购买成功");
		builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								dialog.dismiss();
							}
						});
		builder.show();
		return;
	}

	// Sets the key mNewBoughtAppKey to 1 on the server. When rst is not 0, the method calls itself
	// again with no limit, and each reply shows a toast.
	void setNewPurchaseValue() {
		// 写入购买信息
		String vs = "YOUR_APP_SALT" + mSession + "_" + CzHttpNetworkUtils.ts() + "_"
				+ mNewBoughtAppKey;
		String par = "func=6&se=" + mSession + "&ts=" + CzHttpNetworkUtils.ts() + "&vn="
				+ mNewBoughtAppKey + "&vv=1" + "&vs="
				+ CzHttpNetworkUtils.md5(vs);
		String url = CzAsyncHttpGet.CzApiURL + par;
		CzAsyncHttpListener listener = new CzAsyncHttpListener() {

			@Override
			public void onComplete(String response) {
				boolean succ = false;
				if (response != null) {
					int rst = -1;
					String[] res = response.split("\n");
					if (res[0] != null) {
						rst = Integer.valueOf(res[0].split("rst: ")[1]);
					}
					if (rst == 0) {
						succ = true;
					}
				}

				if (succ == false) {
					setNewPurchaseValue();
				}
				closeProgress();
				Toast.makeText(mContext, "处理完毕", Toast.LENGTH_SHORT).show();
			}
		};
		CzAsyncHttpGet http = new CzAsyncHttpGet(listener, url);
		http.execute();
		Log.i(TAG, "写入购买记录");
	}

	// The Handler is bound to the looper of the thread that constructs AliManager, so callbacks
	// run there.
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case RQF_PAY: {
				Log.i(TAG, "AliPay返回结果=" + (String) msg.obj);
				PayResult payResult = new PayResult((String) msg.obj);

				String resultStatus = payResult.getResultStatus();
				Log.i(TAG, "AliPay返回处理结果=" + resultStatus);

				// 判断resultStatus 为“9000”则代表支付成功，具体状态码代表含义可参考接口文档
				if (resultStatus.equals("9000")) {
					((Activity) mContext).runOnUiThread(new Runnable() {
						@Override
						public void run() {
							closeProgress();
							mProgress = BaseHelper.showProgress(mContext,
									null, "正在校验购买课程", false, true);
						}
					});
					handlePaymentFotServerResponse();
				} else {
					closeProgress();
					// 判断resultStatus 为非“9000”则代表可能支付失败
					if (resultStatus.equals("4000")) {
						XHZ.showAToast(mContext, "系统异常。", false);
					} else if (resultStatus.equals("4006")) {
						XHZ.showAToast(mContext, "订单支付失败。", false);
					} else if (resultStatus.equals("6001")) {
						XHZ.showAToast(mContext, "用户中途取消支付操作。", false);
					} else if (resultStatus.equals("6002")) {
						XHZ.showAToast(mContext, "网络连接异常。", false);
					} else {
						XHZ.showAToast(mContext, "网络连接异常。", false);
					}
				}
				break;
			}
			default:
				break;
			}
		};
	};

	// Static so that the listeners and the Handler can call it; if dismiss throws, the exception
	// is printed and mProgress is not cleared.
	static void closeProgress() {
		try {
			if (mProgress != null) {
				mProgress.dismiss();
				mProgress = null;
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
