/*
 * Encrypts a string with AES under a fixed key into uppercase hex, and decrypts such hex back to a
 * string. Both methods build the key from the same literal bytes and the same "AES"
 * transformation, and this is what lets encrypt output round-trip through decrypt. Checked JCA
 * exceptions pass straight to the caller.
 */
package app.storage.file;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Description		: 암/복호화
 */

public class CryptoUtil {
// ===========================================================
// Final Fields
// ===========================================================
// ===========================================================
// Fields
// ===========================================================
// ===========================================================
// Constructors
// ===========================================================
// ===========================================================
// Specified Methods
// ===========================================================
	public static String decrypt(String str) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		SecretKeySpec key = new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(), "AES");
		// "AES" with no mode or padding takes the provider's default; both methods must use the
		// same string or decryption fails.
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.DECRYPT_MODE, key);

		// hex string -> bytes
		byte[] enc = null;
		if(str != null && str.length() != 0){
			// Two hex characters make one byte, and integer division drops an odd last character:
			// "ABC" yields one byte from "AB".
			enc = new byte[str.length()/2];
			for (int i = 0; i < enc.length; i++) {
				// Radix 16 accepts either case. The int is then narrowed, so "FF" gives 255, which
				// is stored as byte -1; a non-hex pair throws NumberFormatException.
				enc[i] = (byte)Integer.parseInt(str.substring(i*2, 2+i*2), 16);
			}
		}

		// For null or empty input, enc is still null when it reaches doFinal. Input that is the
		// wrong length or padding fails here with a checked exception.
		byte[] decrypted = cipher.doFinal(enc);

		// Uses the platform default charset, the same one encrypt's getBytes uses.
		return new String(decrypted);
	}

	public static String encrypt(String str) throws NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException, IllegalBlockSizeException, BadPaddingException {
		SecretKeySpec key = new SecretKeySpec("PLACEHOLDER_KEY!".getBytes(), "AES");
		Cipher cipher = Cipher.getInstance("AES");
		cipher.init(Cipher.ENCRYPT_MODE, key);
		// A null str throws NullPointerException here.
		byte[] encrypted = cipher.doFinal(str.getBytes());

		StringBuilder sb = new StringBuilder();
		for(int i=0; i<encrypted.length; i++)
		{
			// The &0xff mask turns a signed byte into 0..255, so byte -1 prints as "FF"; %02X
			// keeps a leading zero, so 10 prints as "0A".
			sb.append(String.format("%02X", (encrypted[i]&0xff)));
		}

		return sb.toString();
	}
// ===========================================================
// Inherited Methods
// ===========================================================
// ===========================================================
// Methods by Superclass
// ===========================================================
}
