package com.torneno.rdbms.common.schema;

/**
 * What Hibernate does to the schema when a data source starts: nothing, create it (dropping what
 * exists first), or create it and drop it again on close.
 */
public enum SchemaHandlingOption {
  NONE("none"),
  CREATE("create"),
  /**
   * CREATE and CREATE_DROP both drop existing tables first, so any data already in them is lost.
   */
  CREATE_DROP("create-drop");

  private final String hbm2DdlConfigValue;

  SchemaHandlingOption(String hbm2DdlConfigValue) {
    this.hbm2DdlConfigValue = hbm2DdlConfigValue;
  }

  /**
   * @return the value for the "hibernate.hbm2ddl.auto" setting
   */
  public String getHbm2DdlConfigValue() {
    return hbm2DdlConfigValue;
  }
}
