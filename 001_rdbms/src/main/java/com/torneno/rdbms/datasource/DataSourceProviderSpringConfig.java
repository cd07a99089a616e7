/*
 * Wires the data source providers together as Spring beans. A database-backed provider is wrapped
 * by a cache-backed provider. A composite provider asks that one before a JNDI-registry provider.
 * A thread-local pending provider sits over the composite, and the naming context bean is built on
 * that pending provider. Spring orders bean creation by the method parameters, so the order of the
 * methods here does not matter.
 */
package com.torneno.rdbms.datasource;

import com.torneno.common.StrictNamingInitialContext;
import com.google.common.collect.ImmutableList;

import javax.naming.Context;
import javax.naming.NamingException;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;

@Configuration
@Import({DataSourceSpringConfig.class})
public class DataSourceProviderSpringConfig {
    @Bean
    public RdbmsDataSourceProvider rdbmsDataSourceProvider(DataSourceService dataSourceService, DataSourceFactory dataSourceFactory) {
        return new RdbmsDataSourceProvider(dataSourceService, dataSourceFactory);
    }

    @Bean
    public JndiDataSourceProvider jndiDataSourceProvider(DataSourceRegistry dataSourceRegistry) {
        return new JndiDataSourceProvider(dataSourceRegistry);
    }

    @Bean
    public CompositeDataSourceProvider compositeDataSourceProvider(CachedDataSourceProvider cachedDataSourceProvider,
            JndiDataSourceProvider jndiDataSourceProvider) {
        // the order of these providers is important!
        // we preferentially look up data sources from RDBMS over JNDI.
        return new CompositeDataSourceProvider(ImmutableList.of(cachedDataSourceProvider, jndiDataSourceProvider));
    }

    @Bean
    public CachedDataSourceProvider cachedDataSourceProvider(RdbmsDataSourceProvider rdbmsDataSourceProvider, DataSourceCache dataSourceCache) {
        // The cache comes first in this constructor, which is the reverse of this method's
        // parameter order.
        return new CachedDataSourceProvider(dataSourceCache, rdbmsDataSourceProvider);
    }

    @Bean
    public ThreadLocalPendingDataSourceProvider threadLocalPendingDataSourceProvider(DataSourceService datasourceService, CompositeDataSourceProvider compositeDataSourceProvider,
            DataSourceFactory dataSourceFactory) {
        return new ThreadLocalPendingDataSourceProvider(datasourceService, compositeDataSourceProvider, dataSourceFactory);
    }

    @Bean
    public Context context(ThreadLocalPendingDataSourceProvider threadLocalPendingDataSourceProvider) throws NamingException {
        // Builds the context around the pending provider, the outermost of the providers declared
        // here; a NamingException from its construction fails bean creation.
        return new StrictNamingInitialContext(threadLocalPendingDataSourceProvider);
    }

}
