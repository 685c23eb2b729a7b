/*
 * Computes the MD5 digest of a byte array and returns it as lowercase hexadecimal text.
 */
package app.network;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5Util {

    // hex digits
    private static final char hexDigits[] = {
            '0', '1', '2', '3', '4', '5', '6', '7',
            '8', '9', 'a', 'b', 'c', 'd', 'e', 'f'
    };

    // get md5
    public static final String md5Hex(byte[] pd) {

        // Null input gives null, while an unavailable MD5 algorithm gives an empty string because
        // the buffer is returned untouched.
        if(pd == null) {
            return null;
        }

        StringBuffer sb = new StringBuffer();

        MessageDigest m = null;
        try {
            m = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }

        if (m != null) {
            m.update(pd);
            // A new MessageDigest is made on each call, so calls share no digest state.
            byte[] md = m.digest();

            if (md != null) {
                for (int i = 0; i < md.length; i++) {
                    // Two hex digits per byte, so 0x0a gives "0a" and the result has 32 characters.
                    sb.append(String.format("%02x", 0xFF & md[i]));
                }
            }
        }

        return sb.toString();
    }

}
