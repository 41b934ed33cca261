/*
 * Encrypts and decrypts bytes with the AES/ECB/PKCS7Padding cipher, and converts between bytes and
 * uppercase hexadecimal text. The String methods wrap the byte methods. encrypt(String,String)
 * encrypts the content bytes under the seed bytes and hex-encodes the result.
 * decrypt(String,String) hex-decodes first and then builds a String from the plaintext. The
 * one-argument byte methods use DEFAULTSEED_STRING as the seed. getBytes and new String use the
 * platform default charset, so both sides must share it.
 */
package cn.garvevex.android.ads.ycm.android.ads.util;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

public class AESUtil {

    /**
     * Seed for the one-argument encrypt and decrypt, turned into key bytes with getBytes.
     */
    private static final String DEFAULTSEED_STRING = "REPLACE_WITH_32_CHAR_AES_KEY_XXX";

    public static final String TAG = "AESUtils";

    /**
     * Writes one byte as two hex digits, high nibble first. >> binds tighter than &, and the mask
     * drops the sign bits that shifting a negative byte brings in. For (byte)0xA5, which is -91,
     * -91 >> 4 is -6 and masks to 10 for 'A', and -91 & 0x0F is 5, giving "A5".
     */
    private static void appendHex(StringBuffer sb, byte b) {
        sb.append("0123456789ABCDEF".charAt(b >> 4 & 0x0F)).append(
                "0123456789ABCDEF".charAt(b & 0x0F));
    }

    public static String decrypt(String encrypt, String seedstring) {

        // Every failure lands in the catch and yields null, including a non-hex character in
        // encrypt, or a null from the byte-level decrypt, which makes new String throw.
        try {
            byte[] seed = seedstring.getBytes();
            byte[] encrypted = decrypt(seed, toByte(encrypt));
            return new String(encrypted);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    // 默认加密-做加解密
    public static byte[] decrypt(byte[] encrypted) {
        return decrypt(DEFAULTSEED_STRING.getBytes(), encrypted);
    }

    /**
     * Returns null instead of throwing when the key length is not accepted, the data is not a
     * whole number of 16-byte blocks, or the padding does not check out.
     */
    public static byte[] decrypt(byte[] seed, byte[] encrypted) {
        try {
            byte[] rawKey = getRawKey(seed);
            byte[] result = doDecrypt(rawKey, encrypted);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    private static byte[] doDecrypt(byte[] raw, byte[] encrypted)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.DECRYPT_MODE, skeySpec);
        byte[] decrypted = cipher.doFinal(encrypted);
        return decrypted;
    }

    private static byte[] doEncrypt(byte[] raw, byte[] encrypted)
            throws InvalidKeyException, NoSuchAlgorithmException,
            BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException {
        SecretKeySpec skeySpec = new SecretKeySpec(raw, "AES");
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS7Padding");
        cipher.init(Cipher.ENCRYPT_MODE, skeySpec);
        byte[] encryptred = cipher.doFinal(encrypted);
        return encryptred;
    }

    /**
     * Has no catch of its own, so a null content or seedstring throws. A cipher failure returns
     * null here, not the empty string that toHex gives for null.
     */
    public static String encrypt(String content, String seedstring) {
        byte[] encrypted = encrypt(seedstring.getBytes(), content.getBytes());
        return encrypted == null ? null : toHex(encrypted);
    }

    // 默认加密-做加解密
    public static byte[] encrypt(byte[] content) {
        return encrypt(DEFAULTSEED_STRING.getBytes(), content);
    }

    public static byte[] encrypt(byte[] seed, byte[] content) {
        try {
            byte[] rawKey = getRawKey(seed);
            byte[] result = doEncrypt(rawKey, content);
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }

    }

    /**
     * Nothing here catches errors, so malformed hex throws NumberFormatException to the caller.
     */
    public static String fromHex(String hex) {

        return new String(toByte(hex));
    }

    /**
     * 获取密钥
     * 
     * @param seed
     * 
     * @return
     */
    private static byte[] getRawKey(byte[] seed) {
        // The seed is the AES key as it is, with no derivation. Its byte length must be 16, 24 or
        // 32, or cipher init fails.
        return seed;
    }

    public static byte[] toByte(String hexString) {

        // Reads two characters per byte, so an odd trailing character is ignored and an empty
        // string yields an empty array. Integer.valueOf takes either letter case and gives 0 to
        // 255, and byteValue keeps the low eight bits, so "ff" becomes 255 and then -1.
        byte[] binaryArray = new byte[hexString.length() / 2];
        for (int i = 0; i < binaryArray.length; i++) {

            binaryArray[i] = Integer.valueOf(hexString.substring(2 * i, 2 * i + 2), 16)
                    .byteValue();
        }
        return binaryArray;

    }

    public static String toHex(String content) {

        return toHex(content.getBytes());
    }

    public static String toHex(byte[] buf) {

        // A null buffer gives the empty string rather than null.
        if (buf == null) {
            return "";
        }

        StringBuffer result = new StringBuffer(2 * buf.length);

        for (int i = 0; i < buf.length; i++) {
            appendHex(result, buf[i]);
        }
        return result.toString();

    }
}
