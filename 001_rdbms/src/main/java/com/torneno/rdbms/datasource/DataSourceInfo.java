/*
 * Maps a business data source definition to the rdbms_data_source table. It holds the name, the
 * database type, the connection URL, the username, the encrypted password and embedded audit info.
 * The database assigns the id on insert, while the uuid is set when an instance is constructed and
 * can be replaced with setUuid. The copy constructor takes a field-by-field snapshot, and toString
 * leaves out the password and audit info.
 */
package com.torneno.rdbms.datasource;

import com.torneno.security.audit.AuditInfo;

import java.io.Serializable;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Embedded;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * Definition of a business data source, kept in the primary data source. The password is stored
 * encrypted. A new definition gets a random uuid; names and uuids are unique.
 */
@Entity
@Table(name = "rdbms_data_source")
public class DataSourceInfo implements Serializable {

  /**
   * With identity generation the id stays null until the row has been inserted.
   */
  @Id
  @GeneratedValue(strategy = GenerationType.IDENTITY)
  @Column(name = "id")
  private Long id;

  /**
   * Every new instance, including one that JPA creates while loading, gets a random UUID; on load,
   * the stored value then replaces it through field access.
   */
  @Column(name = "uuid", nullable = false, unique = true)
  private String uuid = UUID.randomUUID().toString();

  @Column(name = "name", nullable = false, unique = true)
  private String name;

  /**
   * Stored as the enum constant's name in at most 32 characters, so renaming a DatabaseType
   * constant breaks existing rows.
   */
  @Enumerated(EnumType.STRING)
  @Column(name = "db_type", nullable = false, length = 32)
  private DatabaseType type;

  @Column(name = "connection_url", length = 2000)
  private String connectionUrl;

  @Column(name = "username")
  private String username;

  @Column(name = "password", length = 2000)
  private String password;

  @Embedded
  private AuditInfo auditInfo;

  public DataSourceInfo() {
  }

  /**
   * Copies every field, the id, uuid and audit info included.
   */
  public DataSourceInfo(DataSourceInfo other) {
    this.id = other.id;
    this.uuid = other.uuid;
    this.name = other.name;
    this.type = other.type;
    this.connectionUrl = other.connectionUrl;
    this.username = other.username;
    this.password = other.password;
    // The AuditInfo reference is shared with the source, not duplicated.
    this.auditInfo = other.auditInfo;
  }

  public Long getId() {
    return id;
  }

  public String getUuid() {
    return uuid;
  }

  public void setUuid(String uuid) {
    this.uuid = uuid;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public DatabaseType getType() {
    return type;
  }

  public void setType(DatabaseType type) {
    this.type = type;
  }

  public String getConnectionUrl() {
    return connectionUrl;
  }

  public void setConnectionUrl(String connectionUrl) {
    this.connectionUrl = connectionUrl;
  }

  public String getUsername() {
    return username;
  }

  public void setUsername(String username) {
    this.username = username;
  }

  /**
   * @return the encrypted password
   */
  public String getPassword() {
    return password;
  }

  /**
   * Expects a value that is already encrypted; nothing here encrypts it.
   */
  public void setPassword(String encryptedPassword) {
    this.password = encryptedPassword;
  }

  public AuditInfo getAuditInfo() {
    return auditInfo;
  }

  public void setAuditInfo(AuditInfo auditInfo) {
    this.auditInfo = auditInfo;
  }

  /**
   * The password and audit info are left out of the text.
   */
  @Override
  public String toString() {
    return "DataSourceInfo[id=" + id + ", uuid=" + uuid + ", name=" + name + ", type=" + type
        + ", connectionUrl=" + connectionUrl + ", username=" + username + "]";
  }
}
