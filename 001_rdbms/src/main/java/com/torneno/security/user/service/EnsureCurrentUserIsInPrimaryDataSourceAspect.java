package com.torneno.security.user.service;

import com.torneno.rdbms.common.DataSourceManager;
import com.torneno.rdbms.hb.DataSourceManagerHbImpl;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.security.user.User;
import com.torneno.security.user.persistence.UserDao;
import com.torneno.type.refs.UserRef;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.hibernate.criterion.Restrictions;
import org.hibernate.ejb.HibernateEntityManagerFactory;

/**
 * Before a method marked {@link RequiresCurrentUserInPrimaryDataSource} runs, makes sure the current
 * caller has its user row in the primary data source (found by username, added if missing) and,
 * for the length of the call, gives the caller's context with that row's id as the ensured
 * context. A caller without a user is refused with a SecurityException. Runs within the primary
 * data source's transaction, so an added row is kept only if the call's work is.
 */
public class EnsureCurrentUserIsInPrimaryDataSourceAspect implements MethodInterceptor {

  /**
   * Must be kept at runtime so the interception setup can see it on the method.
   */
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.METHOD)
  public @interface RequiresCurrentUserInPrimaryDataSource {
  }

  /**
   * Set only for the length of an outermost marked call on this thread.
   */
  private static final ThreadLocal<SecurityContext> ENSURED = new ThreadLocal<>();

  private final SecurityContextProvider securityContextProvider;
  private final DataSourceManager primaryDataSourceManager;

  public EnsureCurrentUserIsInPrimaryDataSourceAspect(SecurityContextProvider securityContextProvider,
      DataSourceManager primaryDataSourceManager) {
    this.securityContextProvider = securityContextProvider;
    this.primaryDataSourceManager = primaryDataSourceManager;
  }

  /**
   * @return the caller's context with its primary data source user id, or null outside an ensured
   *         call
   */
  public static SecurityContext getEnsuredSecurityContext() {
    return ENSURED.get();
  }

  @Override
  public Object invoke(MethodInvocation invocation) throws Throwable {
    // A nested marked call on the same thread reuses the outer ensured context and skips the
    // lookup.
    if (ENSURED.get() != null) {
      return invocation.proceed();
    }
    SecurityContext sc = securityContextProvider.get();
    // Checks the username because the lookup below matches on it; a context without one cannot be
    // ensured.
    if (sc == null || sc.getName() == null) {
      throw new SecurityException("No current user to call " + invocation.getMethod().getName());
    }
    User user = getOrCreateUser(sc.getUserRef());
    // The id comes from the primary data source row and can differ from the id the caller's
    // context carried.
    ENSURED.set(new SecurityContext(new UserRef(user.getId(), user.getUuid(), user.getUsername()),
        sc.getMemberGroupUuids(), sc.isSysAdmin()));
    // The group uuids and administrator flag are carried over from the caller's context unchanged.
    try {
      return invocation.proceed();
    } finally {
      // Removed even when the call fails, so the pooled thread doesn't pass this context to a
      // later call.
      ENSURED.remove();
    }
  }

  private User getOrCreateUser(UserRef userRef) {
    // Works only when the primary data source manager is the Hibernate one backed by a
    // HibernateEntityManagerFactory.
    HibernateEntityManagerFactory emf = (HibernateEntityManagerFactory)
        ((DataSourceManagerHbImpl) primaryDataSourceManager).getEntityManagerFactory();
    // Uses the session bound to the current transaction, so this must run inside one. uniqueResult
    // throws when several rows share the username.
    User user = (User) emf.getSessionFactory().getCurrentSession().createCriteria(User.class)
        .add(Restrictions.eq("username", userRef.getUsername()))
        .uniqueResult();
    if (user == null) {
      // Built from the caller's uuid and username. Its id is read straight after creation to build
      // the ensured context.
      user = new User(userRef.getUuid(), userRef.getUsername());
      primaryDataSourceManager.getDao(UserDao.class, securityContextProvider).create(user);
    }
    return user;
  }
}
