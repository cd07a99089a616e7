/*
 * Registers data sources as an admin console object type. It passes the DATA_SOURCE type, the
 * DataSourceService, the DataSourceRefImpl reference class, and the type, user and service-context
 * services to AdminConsoleObjectTypeBase, adding no behavior of its own.
 */
package com.torneno.rdbms.datasource;

import com.torneno.core.expr.portable.Type;
import com.torneno.security.user.service.UserService;
import com.torneno.services.spring.ServiceContextProvider;
import com.torneno.suite.cfg.adminconsole.AdminConsoleObjectTypeBase;
import com.torneno.suiteapi.type.TypeService;

public class DataSourceObjectType extends AdminConsoleObjectTypeBase {

    public DataSourceObjectType(DataSourceService dataSourceService,
                                TypeService typeService,
                                UserService userService,
                                ServiceContextProvider serviceContextProvider) {
        super(Type.DATA_SOURCE,
              dataSourceService,
              DataSourceRefImpl.class,
              typeService,
              userService,
              serviceContextProvider);
    }
}
