package com.torneno.security.ssl;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A stored certificate, kept by the primary data source.
 */
@Entity
@Table(name = "certificate_data")
public class CertificateData {
  /**
   * Null until the entity is first saved; the persistence provider assigns it then.
   */
  @Id
  @GeneratedValue
  private Long id;
}
