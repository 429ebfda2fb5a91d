/*
 * Reads resultStatus from a payment result string at construction. It stays empty for null input
 * or when the field is missing, and if several parts match, the last one wins.
 */
package alipay;

public class PayResult {
	private String resultStatus = "";

	// 支付结果串由 "键={值}" 组成，以 ";" 分隔，取出 resultStatus 括号中的值
	public PayResult(String rawResult) {
		if (rawResult == null)
			return;
		for (String part : rawResult.split(";")) {
			if (part.startsWith("resultStatus={") && part.endsWith("}")) {
				resultStatus = part.substring("resultStatus={".length(), part.length() - 1);
			}
		}
	}

	public String getResultStatus() {
		return resultStatus;
	}
}
