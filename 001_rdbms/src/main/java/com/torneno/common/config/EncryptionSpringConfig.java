/*
 * Makes the encryption service bean: the setting's Base64 text is decoded into raw key bytes and
 * wrapped as an AES secret key.
 */
package com.torneno.common.config;

import com.torneno.suiteapi.encryption.EncryptionService;

import java.util.Base64;

import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.configuration.ConfigurationException;
import org.apache.commons.configuration.PropertiesConfiguration;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The encryption service, keyed by setting {@code encryption.key} of conf/encryption.properties: a
 * Base64 AES key of 16, 24 or 32 bytes.
 */
@Configuration
public class EncryptionSpringConfig {

  static final String SETTINGS = "conf/encryption.properties";
  static final String KEY = "encryption.key";

  @Bean
  public EncryptionService encryptionService() throws ConfigurationException {
    String key = new PropertiesConfiguration(SETTINGS).getString(KEY);
    // Base64.getDecoder() accepts only the basic alphabet; any other text makes decode throw
    // IllegalArgumentException, and the bean is then not created.
    return new EncryptionService(new SecretKeySpec(Base64.getDecoder().decode(key), "AES"));
  }
}
