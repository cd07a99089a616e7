/*
 * Declares the core data source beans: a registry over a JNDI InitialContext, a validator built on
 * the data source factory, the DAO-backed service with its cache, message sender and audit logger,
 * a converter, and a binding service over the service. The cache bean pairs a cache from the
 * process-wide cache manager with an insertion-ordered map.
 */
package com.torneno.rdbms.datasource;

import com.torneno.cache.Cache;
import com.torneno.cache.CacheFactory;
import com.torneno.cache.CacheManager;
import com.torneno.common.config.AppianAdminServicesSpringConfig;
import com.torneno.ix.binding.DataSourceBindingService;
import com.torneno.security.auth.SecurityContextProvider;
import com.google.common.collect.Maps;

import java.util.Map;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.sql.DataSource;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({DataSourceFactorySpringConfig.class, AppianAdminServicesSpringConfig.class })
public class DataSourceSpringConfig {
    @Bean
    public DataSourceRegistry dataSourceRegistry() throws NamingException {
        // The registry gets a fresh standard InitialContext, not the context bean declared in the
        // provider configuration. A NamingException from creating it aborts bean creation.
        return new DataSourceRegistry(new InitialContext());
    }

    @Bean
    public DataSourceValidator dataSourceValidator(DataSourceFactory dataSourceFactory) {
        return new TeneoDataSourceValidator(dataSourceFactory);
    }

    @Bean
    public DataSourceService dataSourceService(DataSourceDao dataSourceDao, DataSourceCache dataSourceCache, SecurityContextProvider securityContextProvider,
            DataSourceUpdateMessageSender dataSourceUpdateMessageSender, DataSourceAuditLogger dataSourceAuditLogger) {
        return new DataSourceServiceInRdbms(dataSourceDao, dataSourceCache, securityContextProvider,
                dataSourceUpdateMessageSender, dataSourceAuditLogger);
    }

    @Bean
    public DataSourceUpdateMessageSender dataSourceUpdateMessageSender() {
        return new DataSourceUpdateMessageSender();
    }

    @Bean
    public DataSourceCache dataSourceCache() {
        CacheFactory factory = CacheManager.getInstance().getCacheFactory();
        // The cache is created under DataSourceCache.DATA_SOURCE_CACHE_KEY. The LinkedHashMap
        // beside it keeps its entries in insertion order.
        Cache cache = factory.createCache(DataSourceCache.DATA_SOURCE_CACHE_KEY);
        Map<String, DataSource> map = Maps.newLinkedHashMap();

        return new DataSourceCache(cache, map);
    }

    @Bean
    public DataSourceConverter dataSourceConverter() {
        return new DataSourceConverter();
    }

    @Bean
    public DataSourceBindingService dataSourceBindingService(DataSourceService dataSourceService) {
        return new DataSourceBindingService(dataSourceService);
    }
}
