package com.ixlevan.qqq.util;

import java.security.interfaces.RSAPublicKey;

import javax.crypto.Cipher;

/**
 * RSA encryption of passwords with the server's public key (QQQApplication.pubKeyBytes, X.509).
 */
public class RSAUtils {

	/** data encrypted with RSA/ECB/NoPadding; null when it can't be. */
	public static byte[] encryptData(byte[] data, RSAPublicKey publicKey) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/NoPadding");
			cipher.init(Cipher.ENCRYPT_MODE, publicKey);
			return cipher.doFinal(data);
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
