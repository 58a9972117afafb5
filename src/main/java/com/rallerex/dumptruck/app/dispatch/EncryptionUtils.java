/*
 * Encrypts strings with AES and turns the result into Base64 text, and reverses that, using one
 * Cipher shared by both methods. The key arrives as Base64 text and is decoded on each call. Each
 * method re-initialises the shared cipher with its own mode and key before use, so a call does not
 * depend on earlier ones. Key and crypto failures are logged and become a null return.
 */
package com.rallerex.dumptruck.app.dispatch;

import android.util.Base64;

import com.rallerex.dumptruck.app.util.DTLog;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class EncryptionUtils {

	/**
	 * Stays null if the static block fails to create it.
	 */
	private static Cipher cipher;

	static {
		try {
			cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
		}
		catch (NoSuchAlgorithmException nsae) {
			DTLog.e("", "", nsae);
		}
		catch (NoSuchPaddingException nspe) {
			DTLog.e("", "", nspe);
		}
	}

	public static String encryptAndEncode(String encodedKey, String clearData) {
		SecretKey key = new SecretKeySpec(Base64.decode(encodedKey, Base64.DEFAULT), "AES");
		try {
			cipher.init(Cipher.ENCRYPT_MODE, key);
			// String bytes use the platform default charset, which matches the new String built in
			// decodeAndDecrypt.
			return Base64.encodeToString(cipher.doFinal(clearData.getBytes()), Base64.DEFAULT);
		}
		catch (InvalidKeyException ike) {
			DTLog.e("", "", ike);
		}
		catch (IllegalBlockSizeException ibse) {
			DTLog.e("", "", ibse);
		}
		catch (BadPaddingException bpe) {
			DTLog.e("", "", bpe);
		}
		return null;
	}

	public static String decodeAndDecrypt(String encodedKey, String encodedEncryptedData) {
		SecretKey key = new SecretKeySpec(Base64.decode(encodedKey, Base64.DEFAULT), "AES");
		try {
			cipher.init(Cipher.DECRYPT_MODE, key);
			byte[] encryptedByteArray = Base64.decode(encodedEncryptedData, Base64.DEFAULT);
			byte[] decryptedByteArray = cipher.doFinal(encryptedByteArray);
			return new String(decryptedByteArray);
		}
		catch (InvalidKeyException ike) {
			DTLog.e("", "", ike);
		}
		catch (IllegalBlockSizeException ibse) {
			DTLog.e("", "", ibse);
		}
		catch (BadPaddingException bpe) {
			DTLog.e("", "", bpe);
		}
		return null;
	}
}
