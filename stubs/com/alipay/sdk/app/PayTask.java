// Stand-in for the Alipay billing SDK's PayTask: no payment is made. pay() answers, in the SDK's
// form resultStatus={..};memo={..};result={..}, "user cancelled" (6001) unless a test's own call
// to setResultStatus sets another answer.
// Set to "9000" (paid), it first sends the payment notice to the order's notify_url,
// as the real payer would, so that the vendor server learns of the payment.
package com.alipay.sdk.app;

import android.app.Activity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PayTask {
	private static volatile String sResultStatus = "6001";

	public static void setResultStatus(String status) {
		sResultStatus = status;
	}

	public PayTask(Activity activity) {
	}

	public String pay(String orderInfo, boolean showLoading) {
		String status = sResultStatus;
		if ("9000".equals(status) && !sendNotice(orderInfo))
			status = "6002";
		return "resultStatus={" + status + "};memo={stand-in};result={}";
	}

	private static String field(String orderInfo, String name) {
		Matcher m = Pattern.compile(name + "=\"([^\"]*)\"").matcher(orderInfo);
		return m.find() ? m.group(1) : "";
	}

	private static boolean sendNotice(String orderInfo) {
		try {
			HttpURLConnection c = (HttpURLConnection) new URL(field(orderInfo, "notify_url")).openConnection();
			c.setRequestMethod("POST");
			c.setDoOutput(true);
			String body = "out_trade_no=" + URLEncoder.encode(field(orderInfo, "out_trade_no"), "UTF-8")
					+ "&total_fee=" + URLEncoder.encode(field(orderInfo, "total_fee"), "UTF-8");
			try (OutputStream os = c.getOutputStream()) {
				os.write(body.getBytes("UTF-8"));
			}
			return c.getResponseCode() == 200;
		} catch (Exception e) {
			return false;
		}
	}
}
