/*
 * Mutable bean for a data source definition, built with the TypeService it is bound to and filled
 * through setters. The password is held as EncryptedText, not as a String.
 */
package com.torneno.type.cdt;

import com.torneno.suiteapi.type.TypeService;
import com.torneno.type.refs.EncryptedText;

import java.sql.Timestamp;

/**
 * Data source definition as the type system shows it: the password stays encrypted.
 */
public class DataSourceDto {
  /**
   * Fixed at construction; every other field stays null until its setter runs.
   */
  private final TypeService typeService;
  private Long id;
  private String uuid;
  private String name;
  private String type;
  private String connectionUrl;
  private String username;
  /**
   * Set with a stored encrypted form, such as the text EncryptionService.encrypt returns; this
   * class never decrypts it.
   */
  private EncryptedText password;
  private Timestamp modifiedTs;
  private String modifiedBy;

  public DataSourceDto(TypeService typeService) {
    this.typeService = typeService;
  }

  public void setId(Long id) {
    this.id = id;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public void setName(String name) {
    this.name = name;
  }

  public void setType(String type) {
    this.type = type;
  }

  public void setConnectionUrl(String connectionUrl) {
    this.connectionUrl = connectionUrl;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  public void setPassword(EncryptedText password) {
    this.password = password;
  }

  public void setModifiedTs(Timestamp modifiedTs) {
    this.modifiedTs = modifiedTs;
  }

  public void setModifiedBy(String modifiedBy) {
    this.modifiedBy = modifiedBy;
  }
}
