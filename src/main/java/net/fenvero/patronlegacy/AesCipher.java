/*
 * Encrypts a string with AES-256 in CBC mode and returns Base64 text. encryptToBase64 puts a
 * random hex token in front of the data and turns the key string into 32 hex characters of its
 * SHA-256 digest. It passes both to runCipher, with a second random token as the IV. The cipher
 * and the key and IV byte buffers are fields that every call on one instance reuses.
 */
package net.fenvero.patronlegacy;

import android.util.Base64;

import java.io.UnsupportedEncodingException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class AesCipher {
    private Cipher cipher;
    /**
     * runCipher fills this in place; 16 bytes matches the AES block size that CBC needs for an IV.
     */
    private byte[] ivBytes;
    private byte[] keyBytes;

    public AesCipher() throws NoSuchAlgorithmException, NoSuchPaddingException {
        cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
        ivBytes = new byte[16];
        // Fixed at 32 bytes, so runCipher always builds a 256-bit key whatever the key string's
        // length.
        keyBytes=new byte[32];    // Force AES-256
    }

    public String encryptToBase64(String data, String key) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        String finalToken = randomToken() + data;
        // 32 lowercase hex characters are 32 ASCII bytes, which fill keyBytes exactly.
        String sha2Key= sha256Prefix(key,32);

        // The IV is a fresh 16-character token, which is 16 UTF-8 bytes and fills ivBytes.
        byte[] encrypted = runCipher(finalToken, sha2Key, CipherMode.ENCRYPT, randomToken());

        return Base64.encodeToString(encrypted, Base64.NO_WRAP);
    }

    private byte[] runCipher(String inputText, String key, CipherMode mode, String iv) throws UnsupportedEncodingException, InvalidAlgorithmParameterException, InvalidKeyException, BadPaddingException, IllegalBlockSizeException {
        // Lengths are capped at the buffer sizes. Bytes past 32 of the key or 16 of the IV are
        // dropped, and a shorter input leaves the rest of the buffer as it was before this call.
        int keyLength = key.getBytes("UTF-8").length;
        if (key.getBytes("UTF-8").length > keyBytes.length) {
            keyLength = keyBytes.length;
        }
        int ivLength = iv.getBytes("UTF-8").length;
        if (iv.getBytes("UTF-8").length > ivBytes.length) {
            ivLength = ivBytes.length;
        }
        System.arraycopy(key.getBytes("UTF-8"), 0, keyBytes, 0, keyLength);
        System.arraycopy(iv.getBytes("UTF-8"), 0, ivBytes, 0, ivLength);
        SecretKeySpec keySpec = new SecretKeySpec(keyBytes, "AES");
        IvParameterSpec ivParameterSpec = new IvParameterSpec(ivBytes);
        if (mode.equals(CipherMode.ENCRYPT)) {
            cipher.init(Cipher.ENCRYPT_MODE, keySpec, ivParameterSpec);
            return cipher.doFinal(inputText.getBytes("UTF-8"));
        }

        cipher.init(Cipher.DECRYPT_MODE, keySpec, ivParameterSpec);
        // In decrypt mode the input is read as Base64 text and decoded before decryption.
        byte[] clearBase64 = Base64.decode(inputText.getBytes(), Base64.DEFAULT);
        return cipher.doFinal(clearBase64);
    }

    /**
     * 16 random bytes format to 32 hex characters, and the else branch keeps the first 16. The
     * result is 16 characters that come from the first 8 bytes.
     */
    public String randomToken(){
        String token = "";
        int tokenLen = 16;
        byte [] byteToken = new byte[tokenLen];
        SecureRandom rnd = new SecureRandom();
        rnd.nextBytes(byteToken);

        StringBuilder strToken = new StringBuilder();
        for (int i=0; i<tokenLen; i++) {
            strToken.append(String.format("%02x", byteToken[i]));

        }
        if (tokenLen > (strToken.toString()).length()) {
            token = strToken.toString();
        } else {
            token = strToken.toString().substring(0, tokenLen);
        }
        return token;
    }

    /**
     * The 32-byte digest gives 64 lowercase hex characters. A tokenLen of 32 keeps the first half,
     * and any tokenLen above 64 returns all 64.
     */
    public String sha256Prefix(String input, int tokenLen) throws UnsupportedEncodingException, NoSuchAlgorithmException {
        MessageDigest sha256 = MessageDigest.getInstance("SHA-256");
        sha256.update(input.getBytes("UTF-8"));

        String token = "";
        byte [] byteToken = sha256.digest();
        StringBuilder strToken = new StringBuilder();

        for (byte b : byteToken) {
            strToken.append(String.format("%02x", b));
        }
        if (tokenLen > (strToken.toString()).length()) {
            token = strToken.toString();
        } else {
            token = strToken.toString().substring(0, tokenLen);
        }

        return token;
    }

    private enum CipherMode {
        ENCRYPT,
        DECRYPT
    }
}
