/*
 * Builds a ProgressDialog with the given title, message and flags, shows it at once and returns it
 * so the caller can dismiss it later.
 */
package alipay;

import android.app.ProgressDialog;
import android.content.Context;

public class BaseHelper {

	// 显示进度框
	public static ProgressDialog showProgress(Context context,
			CharSequence title, CharSequence message, boolean indeterminate,
			boolean cancelable) {
		ProgressDialog dialog = new ProgressDialog(context);
		dialog.setTitle(title);
		dialog.setMessage(message);
		dialog.setIndeterminate(indeterminate);
		dialog.setCancelable(cancelable);
		dialog.show();
		return dialog;
	}
}
