/*
 * Stores login details in the private userCredentials preferences, each value encrypted with one
 * fixed key and written at once with commit, and checks whether a username and password were
 * stored.
 */
package com.rallerex.dumptruck.app.dispatch;

import android.content.Context;
import android.content.SharedPreferences;

import com.rallerex.dumptruck.app.core.DTApplication;

public class LoginSignupUtils {

	/**
	 * Base64 text of the AES key used for every stored credential value.
	 */
	public static final String CREDENTIALS_KEY = "jS1rQb2iu+d6iTURhulYPg==";

	public static void saveCredentials(String uName, String pwd, String url, String emailID) {
		//save credentials in shared preferences
		DTApplication dtApp = DTApplication.getInstance();
		SharedPreferences sharedPref = dtApp.getSharedPreferences("userCredentials", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putString("username", EncryptionUtils.encryptAndEncode(CREDENTIALS_KEY, uName));
		editor.putString("password", EncryptionUtils.encryptAndEncode(CREDENTIALS_KEY, pwd));
		editor.putString("userUrl", EncryptionUtils.encryptAndEncode(CREDENTIALS_KEY, url));
		editor.putString("supportEmail", EncryptionUtils.encryptAndEncode(CREDENTIALS_KEY, emailID));
		editor.commit();
	}

	public static boolean checkSavedCredentials(SharedPreferences savedPref) {
		String userName = savedPref.getString("username", "");
		String pwd = savedPref.getString("password", "");
		// Only tests that both entries exist and are non-empty; missing keys default to the empty
		// string, and nothing is decrypted.
		return (!userName.equals("") && !pwd.equals(""));
	}
}
