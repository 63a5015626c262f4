/*
 * Encrypts and decrypts strings with AES in CBC mode with PKCS5 padding, carrying ciphertext as
 * Base64 text. Each call builds the key and IV afresh from the same constants, so decrypt reads
 * back exactly what encrypt produced. decryptIfEnc lets config values be given either plain or
 * wrapped in ENC(...).
 */
package com.alsarel.connector.util;

import java.security.GeneralSecurityException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.AlgorithmParameterSpec;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.codec.binary.Base64;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherUtils {

  private static final Logger log = LoggerFactory.getLogger(CipherUtils.class);
  private static final String algorithm = "AES";
  private static final String transformation = "AES/CBC/PKCS5Padding";
  private static final String secretKey = "CHANGE_ME_16CHAR";
  /**
   * CBC needs a 16-byte IV, cut from the first 16 characters of the key string, so that constant
   * must be at least 16 characters long.
   */
  private static final String IV = secretKey.substring(0, 16);

  public static String encrypt(String message) {
    try {
      SecretKey key = generateKey();

      Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(Cipher.ENCRYPT_MODE, key, getAlgorithmParams());

      byte[] bytes = cipher.doFinal(message.getBytes());

      return new String(Base64.encodeBase64(bytes));
    } catch (GeneralSecurityException e) {
      log.error(e.getMessage());
      // Failures are logged and turned into an empty string instead of an exception.
      return "";
    }
  }

  public static String decrypt(String encodedMessage) {
    try {
      SecretKey key = generateKey();

      Cipher cipher = Cipher.getInstance(transformation);
      cipher.init(Cipher.DECRYPT_MODE, key, getAlgorithmParams());

      byte[] bytes = Base64.decodeBase64(encodedMessage.getBytes());

      return new String(cipher.doFinal(bytes));
    } catch (GeneralSecurityException e) {
      log.error(e.getMessage());
      return "";
    }
  }

  public static String decryptIfEnc(String str) {
    if (str != null && str.startsWith("ENC(") && str.endsWith(")")) {
      // ENC(abc) passes abc to decrypt; null and unwrapped values come back unchanged.
      return decrypt(str.substring(4, str.length() - 1));
    } else {
      return str;
    }
  }

  private static SecretKey generateKey() throws NoSuchAlgorithmException {
    return new SecretKeySpec(secretKey.getBytes(), algorithm);
  }

  private static AlgorithmParameterSpec getAlgorithmParams() {
    return new IvParameterSpec(IV.getBytes());
  }

}
