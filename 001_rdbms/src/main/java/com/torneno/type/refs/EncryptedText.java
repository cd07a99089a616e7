package com.torneno.type.refs;

/**
 * A value kept as ciphertext; it is never decrypted by this class.
 */
public class EncryptedText {
  private final String value;

  /**
   * The value is stored as given; null is accepted.
   */
  public EncryptedText(String value) {
    this.value = value;
  }
}
