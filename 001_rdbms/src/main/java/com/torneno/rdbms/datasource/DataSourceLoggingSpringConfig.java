/*
 * Spring configuration that creates the metrics logger and the audit logger for data sources. It
 * imports DataSourceSpringConfig so that configuration's beans are in the same context when Spring
 * resolves these bean methods' parameters by type.
 */
package com.torneno.rdbms.datasource;

import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.torneno.suiteapi.encryption.EncryptionService;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(DataSourceSpringConfig.class)
public class DataSourceLoggingSpringConfig {

    @Bean
    public DataSourceMetricsLogger dataSourceMetricsLogger(DataSourceService dataSourceService,
                                                           JndiDataSourceProvider jndiDataSourceProvider) {
       return new DataSourceMetricsLogger(dataSourceService, jndiDataSourceProvider);
    }

    @Bean
    public DataSourceAuditLogger dataSourceAuditLogger(AdminConsoleAuditLogger adminConsoleAuditLogger,
                                                       EncryptionService encryptionService) {
        // The EncryptionService passed here is what lets the audit logger compare decrypted
        // passwords on update.
        return new DataSourceAuditLogger(adminConsoleAuditLogger, encryptionService);
    }
}
