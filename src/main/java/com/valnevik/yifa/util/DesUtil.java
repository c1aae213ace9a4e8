/*
 * DES round trip: encrypt and decrypt build the same key through keySpec() and use the same
 * transformation, so text from encrypt decrypts back to the original.
 */
package com.valnevik.yifa.util;

import android.util.Base64;

import java.nio.charset.Charset;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * 描述:商户支付配置的DES加解密。密钥为 Constants.CloudPay.DES_KEY 的UTF-8字节（不足8字节补0，超出截断），
 * DES/ECB/PKCS5Padding，密文以Base64（NO_WRAP）文本保存。
 */
public class DesUtil {

    private static final Charset UTF_8 = Charset.forName("UTF-8");
    private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

    /**
     * 加密明文，返回Base64密文
     */
    public static String encrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec()));
        // NO_WRAP keeps the ciphertext on a single line with no inserted line breaks.
        return Base64.encodeToString(cipher.doFinal(text.getBytes(UTF_8)), Base64.NO_WRAP);
    }

    /**
     * 解密encrypt()得到的Base64密文；密文或密钥不对时抛出异常
     */
    public static String decrypt(String text) throws Exception {
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.DECRYPT_MODE, SecretKeyFactory.getInstance("DES").generateSecret(keySpec()));
        // DEFAULT decoding also accepts line-wrapped input; a wrong key or damaged text usually
        // fails the padding check and throws.
        return new String(cipher.doFinal(Base64.decode(text, Base64.DEFAULT)), UTF_8);
    }

    private static DESKeySpec keySpec() throws Exception {
        // copyOf pads a short key with zero bytes and drops bytes past the eighth, giving exactly
        // the 8 bytes DESKeySpec reads.
        byte[] key = Arrays.copyOf(Constants.CloudPay.DES_KEY.getBytes(UTF_8), 8);
        return new DESKeySpec(key);
    }
}
