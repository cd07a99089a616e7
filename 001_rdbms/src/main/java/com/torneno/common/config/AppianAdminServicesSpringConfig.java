package com.torneno.common.config;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.config.DataConfiguration;
import com.torneno.rdbms.datasource.DataSourceDao;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.auth.SpringSecurityContextHelper;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect;
import com.torneno.security.user.service.EnsureCurrentUserIsInPrimaryDataSourceAspect.RequiresCurrentUserInPrimaryDataSource;
import com.torneno.security.user.service.EnsureCurrentUserIsSysAdminAspect;
import com.torneno.security.user.service.EnsureCurrentUserIsSysAdminAspect.RequiresCurrentUserToBeSysAdmin;
import com.torneno.suite.cfg.ConfigurationFactory;
import com.torneno.suite.cfg.adminconsole.AdminConsoleAuditLogger;
import com.torneno.suiteapi.common.ServiceLocator;
import com.torneno.type.external.config.DataStoreConfigRepository;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.aopalliance.intercept.MethodInterceptor;
import org.springframework.aop.Advisor;
import org.springframework.aop.support.DefaultPointcutAdvisor;
import org.springframework.aop.support.annotation.AnnotationMatchingPointcut;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Role;
import org.springframework.transaction.PlatformTransactionManager;
import org.springframework.transaction.TransactionDefinition;
import org.springframework.transaction.TransactionStatus;
import org.springframework.transaction.annotation.EnableTransactionManagement;
import org.springframework.transaction.support.SimpleTransactionStatus;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * Services of the administration console: who the caller is, the audit log, the data source
 * definitions kept by the primary data source and the data stores. Methods marked
 * {@code @Transactional} run in a transaction of the primary data source; the checks of
 * {@code @RequiresCurrentUserToBeSysAdmin} run before it and the user is put in the primary data
 * source ({@code @RequiresCurrentUserInPrimaryDataSource}) within it.
 */
@Configuration
@EnableTransactionManagement(proxyTargetClass = true, order = 2)
public class AppianAdminServicesSpringConfig {

  /**
   * Read from the class path root through this class's loader; the file must exist there.
   */
  static final String DATA_STORES = "conf/datastores.properties";

  /**
   * The caller: the user ensured in the primary data source for the current call; else the
   * signed-in user of the current web request; outside a request, the system's administrator.
   */
  @Bean
  public SecurityContextProvider securityContextProvider() {
    // Checked in this order on each call, so inside a guarded method the ensured user wins over
    // the web request's user.
    return () -> {
      SecurityContext ensured = EnsureCurrentUserIsInPrimaryDataSourceAspect.getEnsuredSecurityContext();
      if (ensured != null) {
        return ensured;
      }
      if (RequestContextHolder.getRequestAttributes() != null) {
        return SpringSecurityContextHelper.getCurrentSecurityContext();
      }
      return ServiceLocator.getAdministratorServiceContext().getSecurityContext();
    };
  }

  @Bean
  public AdminConsoleAuditLogger adminConsoleAuditLogger(SecurityContextProvider securityContextProvider) {
    return new AdminConsoleAuditLogger(securityContextProvider);
  }

  @Bean
  public DataSourceDao dataSourceDao(SecurityContextProvider securityContextProvider) {
    // The dao and the aspects get the same provider, so they resolve the same caller.
    return getPrimaryDataSourceManager().getDao(DataSourceDao.class, securityContextProvider);
  }

  @Bean
  public PlatformTransactionManager transactionManager() {
    // @Transactional is carried out by the primary data source manager, not by a Spring data
    // source transaction.
    return new PrimaryDataSourceTransactionManager(getPrimaryDataSourceManager());
  }

  @Bean
  @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
  public Advisor ensureCurrentUserIsSysAdminAdvisor(SecurityContextProvider securityContextProvider) {
    // Order 1 is outside the transaction advice (order 2), so a caller who is not an administrator
    // is refused before any transaction begins.
    return advisor(RequiresCurrentUserToBeSysAdmin.class, new EnsureCurrentUserIsSysAdminAspect(securityContextProvider), 1);
  }

  @Bean
  @Role(BeanDefinition.ROLE_INFRASTRUCTURE)
  public Advisor ensureCurrentUserIsInPrimaryDataSourceAdvisor(SecurityContextProvider securityContextProvider) {
    // Order 3 runs inside the transaction, so the user is put in the primary data source in the
    // same transaction as the guarded method.
    return advisor(RequiresCurrentUserInPrimaryDataSource.class,
        new EnsureCurrentUserIsInPrimaryDataSourceAspect(securityContextProvider, getPrimaryDataSourceManager()), 3);
  }

  @Bean
  public DataStoreConfigRepository dataStoreConfigRepository() throws IOException {
    Properties dataStores = new Properties();
    try (InputStream in = getClass().getClassLoader().getResourceAsStream(DATA_STORES)) {
      // Nothing in the file is checked here; DataStoreConfigRepository receives the raw
      // properties.
      dataStores.load(in);
    }
    return new DataStoreConfigRepository(dataStores);
  }

  private static Advisor advisor(Class<? extends java.lang.annotation.Annotation> annotation, MethodInterceptor aspect, int order) {
    DefaultPointcutAdvisor advisor = new DefaultPointcutAdvisor(AnnotationMatchingPointcut.forMethodAnnotation(annotation), aspect);
    // Lower order values wrap outer, so they run first on entry and last on exit.
    advisor.setOrder(order);
    return advisor;
  }

  private static DataSourceManager getPrimaryDataSourceManager() {
    return ConfigurationFactory.getConfiguration(DataConfiguration.class).getPrimaryDataSourceManager();
  }

  /**
   * Begins, commits and rolls back through the primary data source manager. A call made while a
   * transaction is open on the thread joins it, and only the call that began it ends it.
   */
  static class PrimaryDataSourceTransactionManager implements PlatformTransactionManager {
    private final DataSourceManager dataSourceManager;

    PrimaryDataSourceTransactionManager(DataSourceManager dataSourceManager) {
      this.dataSourceManager = dataSourceManager;
    }

    @Override
    public TransactionStatus getTransaction(TransactionDefinition definition) {
      // The result of beginTransaction becomes isNewTransaction: true only for the call that began
      // the transaction.
      return new SimpleTransactionStatus(dataSourceManager.beginTransaction());
    }

    @Override
    public void commit(TransactionStatus status) {
      if (!status.isNewTransaction()) {
        // A joined call leaves the commit to the call that began the transaction.
        return;
      }
      try {
        dataSourceManager.commitTransaction();
      } finally {
        // Rolls back what a failed commit left and closes the thread's session.
        dataSourceManager.rollbackTransaction();
      }
    }

    @Override
    public void rollback(TransactionStatus status) {
      // A joined call rolls nothing back here.
      if (status.isNewTransaction()) {
        dataSourceManager.rollbackTransaction();
      }
    }
  }
}
