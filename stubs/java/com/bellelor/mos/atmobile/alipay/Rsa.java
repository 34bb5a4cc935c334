// Stand-in for the Alipay client helpers (not served): RSA signing of an order with java.security.
package com.bellelor.mos.atmobile.alipay;

import android.util.Base64;

import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.spec.PKCS8EncodedKeySpec;

public class Rsa {

	/**
	 * Signs content (UTF-8) with SHA1withRSA and a Base64 PKCS#8 private key; returns the Base64
	 * signature, or "" (no signature) when the key is empty or unusable.
	 */
	public static String sign(String content, String privateKey) {
		try {
			PKCS8EncodedKeySpec spec = new PKCS8EncodedKeySpec(Base64.decode(privateKey, Base64.DEFAULT));
			PrivateKey key = KeyFactory.getInstance("RSA").generatePrivate(spec);
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initSign(key);
			signature.update(content.getBytes("UTF-8"));
			return Base64.encodeToString(signature.sign(), Base64.NO_WRAP);
		} catch (Exception e) {
			BaseHelper.log("Rsa", "sign failed: " + e);
			return "";
		}
	}
}
