/*
 * Checks that the shared context's data source validator accepts a definition built from the test
 * database settings, and that each failing definition is reported by the validation type on its
 * exception. A wrong password, a host under the reserved .invalid domain (which never resolves)
 * and a DB2-typed definition each fail with their own type.
 */
package com.torneno.rdbms.datasource;

import static com.torneno.rdbms.datasource.DataSourceTestContext.definition;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.torneno.rdbms.datasource.DataSourceValidator.DataSourceValidationType;

import org.junit.Test;

public class TeneoDataSourceValidatorTest {

  @Test
  public void goodDefinitionPassesWrongPasswordAndUnknownHostGetTheirTypes() throws Exception {
    DataSourceValidator validator = DataSourceTestContext.get().getBean(DataSourceValidator.class);
    validator.testDataSourceConnection(definition("test-valid", null, null));
    assertEquals(DataSourceValidationType.INVALID_CREDENTIALS_ERROR,
        failure(validator, definition("test-valid", null, "not-the-password")));
    assertEquals(DataSourceValidationType.INVALID_HOSTNAME_ERROR,
        failure(validator, definition("test-valid", "jdbc:mysql://no-such-host.invalid:3306/rdbms", null)));
  }

  @Test
  public void definitionWhosePoolCannotBeBuiltIsAFactoryError() throws Exception {
    DataSourceInfo db2 = definition("test-valid", "jdbc:db2://localhost:50000/rdbms", null);
    db2.setType(DatabaseType.DB2);
    assertEquals(DataSourceValidationType.FACTORY_ERROR,
        failure(DataSourceTestContext.get().getBean(DataSourceValidator.class), db2));
  }

  /**
   * Returns the type carried by the DataSourceValidationException. If the definition validates,
   * fail reports it, so the trailing return is never reached.
   */
  private static DataSourceValidationType failure(DataSourceValidator validator, DataSourceInfo info) {
    try {
      validator.testDataSourceConnection(info);
    } catch (DataSourceValidationException e) {
      return e.getDataSourceValidationType();
    }
    fail("validated " + info);
    return null;
  }
}
