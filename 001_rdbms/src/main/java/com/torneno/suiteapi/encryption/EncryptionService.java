package com.torneno.suiteapi.encryption;

import com.torneno.suiteapi.common.exceptions.DecryptionException;
import com.torneno.suiteapi.type.TypedValue;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;

/**
 * Encrypts text with AES-GCM under the program's key. An encrypted text is the Base64 form of a
 * random 12-byte nonce followed by the ciphertext and its tag.
 */
public class EncryptionService {

  /**
   * The transformation, nonce length and tag size must match between encrypt and decrypt. Changing
   * any of them makes stored values unreadable.
   */
  private static final String TRANSFORMATION = "AES/GCM/NoPadding";
  private static final int NONCE_LENGTH = 12;
  private static final int TAG_BITS = 128;

  private final SecretKey key;
  private final SecureRandom random = new SecureRandom();

  public EncryptionService(SecretKey key) {
    this.key = key;
  }

  /**
   * Gives the stored form of a secret, such as a data source definition's password.
   */
  public String encrypt(String plainText) {
    try {
      // A fresh random nonce is drawn for every call. Reusing a nonce under the same key breaks
      // GCM.
      byte[] nonce = new byte[NONCE_LENGTH];
      random.nextBytes(nonce);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      cipher.init(Cipher.ENCRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, nonce));
      // plainText must not be null.
      byte[] cipherText = cipher.doFinal(plainText.getBytes(StandardCharsets.UTF_8));
      // Example: 5 bytes of text give 12 + 5 + 16 = 33 bytes, which is 44 Base64 characters.
      return Base64.getEncoder().encodeToString(ByteBuffer.allocate(nonce.length + cipherText.length)
          .put(nonce).put(cipherText).array());
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("Could not encrypt", e);
    }
  }

  /**
   * @param encrypted a value of type ENCRYPTED_TEXT; a null value gives null
   * @throws DecryptionException if the value was not encrypted under this key
   */
  public String decrypt(TypedValue encrypted) {
    // The value must be a String. Anything else throws ClassCastException, which is not wrapped.
    String value = (String) encrypted.getValue();
    if (value == null) {
      return null;
    }
    try {
      byte[] bytes = Base64.getDecoder().decode(value);
      Cipher cipher = Cipher.getInstance(TRANSFORMATION);
      // The first 12 bytes are read as the nonce. A value shorter than that throws
      // IllegalArgumentException, which is caught below.
      cipher.init(Cipher.DECRYPT_MODE, key, new GCMParameterSpec(TAG_BITS, bytes, 0, NONCE_LENGTH));
      return new String(cipher.doFinal(bytes, NONCE_LENGTH, bytes.length - NONCE_LENGTH), StandardCharsets.UTF_8);
    } catch (GeneralSecurityException | IllegalArgumentException e) {
      throw new DecryptionException("Could not decrypt the value", e);
    }
  }
}
