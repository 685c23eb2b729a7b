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

        // Null input gives null. A missing MD5 provider gives an empty string instead.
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
            byte[] md = m.digest();

            if (md != null) {
                for (int i = 0; i < md.length; i++) {
                    // Bytes below 0x10 become a single hex digit with no leading zero. The result
                    // can therefore be shorter than 32 characters. For example, 0x0a gives "a",
                    // not "0a".
                    sb.append(Integer.toHexString(0xFF & md[i]));
                }
            }
        }

        return sb.toString();
    }

}
