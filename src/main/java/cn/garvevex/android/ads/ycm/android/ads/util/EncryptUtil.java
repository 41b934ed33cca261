/*
 * Picks how payload bytes are encrypted from DEFAULT_ENCRYPT_TYPE. AES forwards to the
 * default-seed methods of AESUtil, and the AZIP branch returns null.
 */
package cn.garvevex.android.ads.ycm.android.ads.util;

public class EncryptUtil {

    public enum EncryptType {
        AZIP, AES
    }

    /**
     * Both decrypt and encrypt switch on this same field on every call.
     */
    private static EncryptType DEFAULT_ENCRYPT_TYPE = EncryptType.AES;

    public static byte[] decrypt(byte[] src) {
        byte[] rebytes = null;
        switch (DEFAULT_ENCRYPT_TYPE) {
            case AZIP:
                break;
            case AES:
                // Null also comes back here when AES fails, because AESUtil catches the error.
                rebytes = AESUtil.decrypt(src);
                break;
        }
        return rebytes;

    }

    public static byte[] encrypt(byte[] src) {
        byte[] rebytes = null;
        switch (DEFAULT_ENCRYPT_TYPE) {
            case AZIP:
                break;
            case AES:
                rebytes = AESUtil.encrypt(src);
                break;
        }
        return rebytes;

    }
}
