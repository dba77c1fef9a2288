package cn.com.zalviza.security.utils;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Signs the cloud API request: the xvs-timestamp header and the xvs-signature header, an
 * HMAC-SHA256 of the request's uri, service code, query string and timestamp under the secret key.
 */
public final class SignatureUtils {

	private SignatureUtils() {
	}

	/**
	 * The request time in seconds since the epoch, the same for any server and service code.
	 */
	public static String getTimeStamp(String serverAddress, String code) {
		return String.valueOf(System.currentTimeMillis() / 1000);
	}

	/**
	 * Lower-case hex of HMAC-SHA256(secretKey, uri + "\n" + code + "\n" + queryString + "\n" + timeStamp).
	 */
	public static String getSignature(String secretKey, String uri, String code, String queryString, String timeStamp) {
		try {
			Mac mac = Mac.getInstance("HmacSHA256");
			mac.init(new SecretKeySpec(secretKey.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
			byte[] digest = mac.doFinal((uri + "\n" + code + "\n" + queryString + "\n" + timeStamp).getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}
}
