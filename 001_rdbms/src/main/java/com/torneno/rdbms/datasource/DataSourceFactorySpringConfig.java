/*
 * Spring configuration that provides the JTA transaction manager and a DataSourceFactory built on
 * it. It imports EncryptionSpringConfig to supply the EncryptionService that the factory needs.
 */
package com.torneno.rdbms.datasource;

import com.torneno.common.config.EncryptionSpringConfig;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suiteapi.encryption.EncryptionService;
import com.arjuna.ats.arjuna.coordinator.TxControl;

import javax.transaction.TransactionManager;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import(EncryptionSpringConfig.class)
public class DataSourceFactorySpringConfig {

    @Bean
    public TransactionManager dataSourceTransactionManager() {
        // The default timeout is set before the manager is fetched, so the setting is in place for
        // transactions started through it.
        TxControl.setDefaultTimeout(-1);
        return com.arjuna.ats.jta.TransactionManager.transactionManager();
    }

    @Bean
    public DataSourceFactory dataSourceFactory(TransactionManager dataSourceTransactionManager, EncryptionService encryptionService) {
        // DataConfiguration is read from ConfigurationFactory when the bean is created rather than
        // injected by Spring.
        return new DataSourceFactory(dataSourceTransactionManager,
                                     encryptionService,
                                     ConfigurationFactory.getConfiguration(DataConfiguration.class));
    }
}
