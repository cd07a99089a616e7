package com.torneno.rdbms.hb;

import com.torneno.common.collect.PageIterator;
import com.torneno.common.lucene.LuceneQueryData;
import com.torneno.common.persistence.GenericDao;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.AggregationFunction;
import com.torneno.common.query.Column;
import com.torneno.common.query.Projection;
import com.torneno.common.query.Query;
import com.torneno.common.search.EntityMetadata;
import com.torneno.common.search.SearchEngineException;
import com.torneno.common.search.SearchEngineProvider;
import com.torneno.common.search.SearchResult;
import com.torneno.rdbms.common.dao.DaoProvider;
import com.torneno.rdbms.common.search.DeltaLoader;
import com.torneno.rdbms.hb.query.CriterionFactory;
import com.torneno.rdbms.hb.query.FilterToCriterionConverterTvImpl;
import com.torneno.security.audit.AuditInfoEntityListener;
import com.torneno.security.audit.SecurityContextAwareEntityListener;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.auth.SecurityContextProvider;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;
import com.torneno.suiteapi.type.TypedValue;
import com.google.common.base.Optional;
import com.google.common.base.Preconditions;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;

import java.io.Serializable;
import java.lang.reflect.ParameterizedType;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.EntityMode;
import org.hibernate.FetchMode;
import org.hibernate.ObjectNotFoundException;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;
import org.hibernate.dialect.Dialect;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.metadata.ClassMetadata;
import org.hibernate.transform.DistinctRootEntityResultTransformer;

public class GenericDaoHbImpl<T, I> implements GenericDao<T, I>, DeltaLoader<T> {
  private final Class<T> persistentClass;
  private final HbSessionProvider sp;
  private final DaoProvider dp;
  private final SecurityContextProvider scp;
  private final String entityName;
  private final SearchEngineProvider sep;
  private boolean isTracked;
  private EntityMetadata entityMd;

  /**
   * This protected constructor computes the persistentClass instance 
   * from this instance's generic parameter.
   * 
   * @param daoContext the context providing the session, DAO, security context and search engine providers
   */
  @SuppressWarnings("unchecked")
  protected GenericDaoHbImpl( DaoContext daoContext ) {
    // This works only when a subclass binds T directly, as in "extends GenericDaoHbImpl<Foo,
    // Long>". A raw or intermediate generic subclass fails here with a ClassCastException.
    this.persistentClass = (Class<T>) ((ParameterizedType) getClass().getGenericSuperclass()).getActualTypeArguments()[0];
    this.sp = daoContext.getSessionProvider();
    this.dp = daoContext.getDaoProvider();
    this.scp = daoContext.getSecurityContextProvider();
    this.entityName = persistentClass.getName();
    this.sep = daoContext.getSearchEngineProvider();
    this.isTracked = daoContext.isTracked(this.persistentClass);
  }

  /**
   * @param persistentClass the class to be persisted by this dao
   * @param daoContext the context providing the session, DAO, security context and search engine providers
   */
  public GenericDaoHbImpl(Class<T> persistentClass, DaoContext daoContext) {
    this.persistentClass = persistentClass;
    this.sp = daoContext.getSessionProvider();
    this.dp = daoContext.getDaoProvider();
    this.scp = daoContext.getSecurityContextProvider();
    this.entityName = persistentClass.getName();
    this.sep = daoContext.getSearchEngineProvider();
    this.isTracked = daoContext.isTracked(this.persistentClass); 
  }

  /**
   * @return the persistent class assigned to this DAO
   */
  protected Class<T> getPersistentClass() {
    return persistentClass;
  }

  /**
   * @return the HbSessionProvider assigned to this DAO
   */
  protected HbSessionProvider getSessionProvider() {
    return sp;
  }
  
  protected <D extends GenericDao<?,?>> D getDao(Class<D> targetDaoInterface){
    return dp.getDao(targetDaoInterface, scp);
  }

  /**
   * @return the Hibernate Session associated with this DAO
   */
  protected Session getSession() {
    return sp.getSession();
  }

  /**
   * 
   * @return the name of the persistent entity managed by this DAO
   */
  protected String getEntityName() {
    return entityName;
  }

  /**
   * 
   * @return the security context provided for this DAO
   */
  protected SecurityContext getSecurityContext(){
    return scp.get();
  }
  
  protected SecurityContextProvider getSecurityContextProvider() {
    return scp;
  }

  /**
   * 
   * @param entityName the name of the entity
   * @return Metadata about a class of persistent entities, including the property
   *         names and types, how to get and set property values, the identifier property 
   *         name and type.
   */
  protected ClassMetadata getClassMetadata(String entityName) {
    return getSession().getSessionFactory().getClassMetadata(entityName);
  }
  
  /**
   * Returns the name of the identifier property name as specified in
   * the hbm file. This may be different than the property
   * name of the underlying java field.
   * 
   * @param entityName the name of the entity
   * @return the name of the identifier property name
   */
  protected String getIdentifierPropertyName(String entityName) {
    return getClassMetadata(entityName).getIdentifierPropertyName();
  }
  
  /**
   * Returns the entity's identifier property Class.
   * This should be a superclass (typically or exactly)
   * of the generic "I" type for the Dao extending this class.
   * Dao classes should use the getIdentifierPropertyClass() convenience
   * method below, unless they are querying for other types.
   * 
   * @param entityName the name of the entity
   * @return the identifier class
   */
  protected Class<?> getIdentifierPropertyClass(String entityName) {
    return getClassMetadata(entityName).getIdentifierType().getReturnedClass();
  }
  
  /**
   * Returns the entity id from a created entity (which needs to have been saved first)
   * 
   * @param o           the saved entity
   * @param entityName  the name of the saved entity 
   * @return the id from the saved entity
   */
  protected Serializable getIdentifier(Object o, String entityName) {
    return getClassMetadata(entityName).getIdentifier(o, EntityMode.POJO);
  }

  /**
   * Returns the name of the identifier property name as specified in the hbm file. 
   * This may be different than the property name of the underlying java field.
   * Subclasses that are searching for non-id types should not use this method 
   * to get the id name.
   * 
   * @return the name of the identifier
   */
  protected String getIdentifierPropertyName() {
    return getIdentifierPropertyName(entityName);
  }

  /**
   * Returns the entity's identifier property Class.
   * This should be a superclass (typically or exactly)
   * of the generic "I" type for the Dao extending this class.
   * Dao classes should use this convenience method unless
   * they are querying for other types.
   * 
   * @return the identifier class
   */
  protected Class<?> getIdentifierPropertyClass() {
    return getIdentifierPropertyClass(entityName);
  }

  /**
   * Returns the name of the java field that holds the UUID.
   * 
   * @return the name of the Uuid property name
   */
  protected String getUuidPropertyName() {
    return "uuid";
  }
  
  /**
   * 
   * @param o object of type T
   * @return the identifier of persistable object o
   */
  @SuppressWarnings("unchecked")
  protected I getIdentifier(T o) {
    return (I) getClassMetadata(getEntityName()).getIdentifier(o, EntityMode.POJO);
  }
  
  /**
   * Collaboration protocol for entity pre-creation.
   * 
   * @param o
   */
  private void preCreate(T o) {
    // The audit listener reads the security context from this thread-local. It is always removed
    // in the finally block so later work on a pooled thread does not see this context.
    SecurityContextAwareEntityListener.THREAD_LOCAL_SEC_CTX.set(scp);
    try {
     new AuditInfoEntityListener().prePersist(o);
    } finally {

      SecurityContextAwareEntityListener.THREAD_LOCAL_SEC_CTX.remove();
    }    
  }
  
  /**
   * Collaboration protocol for entity pre-update.
   * 
   * @param o
   */
  private void preUpdate(T o) {
    updateAuditInfo(o);
  }
  
  /**
   * Collaboration protocol for entity pre-save/merge.
   * 
   * @param o
   */
  private void preCreateOrUpdate(T o){
    // An entity with no identifier is treated as new and gets creation audit info. Any entity that
    // has an id gets update audit info.
    if (getIdentifier(o)==null) {
      preCreate(o);
    } else {
      preUpdate(o);
    }
  }
  
  /**
   * This is useful to allow pre persist audit info listener to be run before
   * change logging, so the audit info exists in the changed entity.
   * 
   * @param o
   */
  protected void updateAuditInfo(T o) {
    SecurityContextAwareEntityListener.THREAD_LOCAL_SEC_CTX.set(scp);
    try {
     new AuditInfoEntityListener().preUpdate(o);
    } finally {
      SecurityContextAwareEntityListener.THREAD_LOCAL_SEC_CTX.remove();
    }
  }

  @Override
  public I create(T o) {
    preCreate(o);
    return (I) getSession().save(o);
  }
  
  protected List<I> create(List<T> objects) {
    Session s = getSession();
    List<I> ids = new ArrayList<I>();
    for (T o : objects) {
      preCreate(o);
      s.save(o);
      // The identifier is read back from the session after save, so generated ids are included.
      // Ids keep the order of the input list.
      ids.add((I) s.getIdentifier(o));
    }
    return ids;
  }

  @Override
  public T get(I id) {
    if (id == null) {
      throw new NullPointerException("The id cannot be null.");
    }
    Session s = getSession();
    return (T) s.get(persistentClass, (Serializable) id);
  }
  
  public List<T> get(Set<I> ids) {
    if (ids.isEmpty()) {
      return Collections.emptyList();
    }
    
    String idPropName = getIdentifierPropertyName();
    return getListByProperty(idPropName, ids);
  }

  /**
   * Get the items keyed by id, ordered as the given ids.
   * 
   * @return ordered map of items
   */
  protected LinkedHashMap<I, T> getOrdered(Collection<I> ids) {
    String idPropName = getIdentifierPropertyName();
    List<T> objects = getListByProperty(idPropName, ids);
    return HibernateUtils.buildOrderedMap(ids, objects, getSession());
  }
  
  /**
   * Runs the query against the filter criteria and loads the projected columns
   * through the load criteria, returning the paged results and their total count.
   * 
   * @param filterCriteriaProvider
   * @param loadCriteriaProvider
   * @param query
   * @return
   */
  public PropertiesSubset query(Provider<Criteria> filterCriteriaProvider,
                                Provider<Criteria> loadCriteriaProvider,
                                Query query) {
    
    // Only plain filtered projections are handled. Grouping and search are rejected before any
    // criteria are built.
    if (query.isGrouping()) {
      throw new UnsupportedOperationException("Invalid query - Aggregations not supported. " + query);
    }
    if (query.hasSearch()) {
      throw new UnsupportedOperationException("Invalid query - Search not supported. " + query);
    }

    Criteria filterCriteria = filterCriteriaProvider.get();
    ////////////////////////
    //Add the query filter to the filter criteria
    CriterionFactory<TypedValue> factory = new CriterionFactory<TypedValue>(
        new FilterToCriterionConverterTvImpl(getClassMetadata(getEntityName())));
    // The filter criteria are passed in so that the converter can add the aliases the filter paths
    // need.
    Criterion hbCriterion = factory.createCriterion(filterCriteria,query.getCriteria());
    filterCriteria.add(hbCriterion);
    ///////////////////////

    Criteria loadCriteria = loadCriteriaProvider.get();
    ProjectionList projectionList = Projections.projectionList();
    int identifierIndex = -1;
    String identifierPropertyName = getIdentifierPropertyName();
    
    Projection<Column> projection = query.getProjection();
    List<Column> columns = projection.getColumns();
    for (int i=0;i<columns.size();++i) {
      String propertyName = columns.get(i).getField();
      projectionList.add(Projections.property(propertyName));
      if (propertyName.equals(identifierPropertyName)) {
        identifierIndex = i;
      }
    }
    // The primary identifier of the loaded entities has to be included in the projection.
    // Otherwise we will not be able to order the unjoined result set.
    if (identifierIndex == -1) {
      throw new IllegalArgumentException("Invalid query projection columns: does not contain " + identifierPropertyName + ". Query object: "+query);
    }
    // The id column position is kept so loaded rows can be reordered to match the paged id order.
    loadCriteria.setProjection(projectionList);
    
    return getPagedPropertiesByCriteria(filterCriteria, query.getPagingInfo(), true, loadCriteria, true, identifierIndex);
  }
  
  /**
   * The criteria returned from the loadCriteriaProvider must not have 
   * any result transformers in place that are not aware of row-based 
   * (i.e. column-wise) properties.
   * 
   * @param filterCriteriaProvider
   * @param loadCriteriaProvider
   * @return
   */
  protected PropertiesSubset getColumnsByUuid(Provider<Criteria> filterCriteriaProvider,
                                             Provider<Criteria> loadCriteriaProvider,
                                             Set<String> uuids,
                                             PagingInfo pagingInfo,
                                             List<String> propertyNames) {
    ProjectionList projectionList = Projections.projectionList();
    int identifierIndex = -1;
    String identifierPropertyName = getIdentifierPropertyName();
    // The identifier must be among the projected properties; otherwise an IllegalArgumentException
    // is thrown.
    for (int i=0; i<propertyNames.size(); i++) {
      String propertyName = propertyNames.get(i);
      projectionList.add(Projections.property(propertyName));
      if (propertyName.equals(identifierPropertyName)) {
        identifierIndex = i;
      }
    }
    if (identifierIndex == -1) {
      throw new IllegalArgumentException("Invalid parameter propertyNames: does not contain " + identifierPropertyName);
    }
    String uuidPropertyName = getUuidPropertyName();
    PropertiesSubset.PropertiesSubsetBuilder propertiesSubsetBuilder = new PropertiesSubset.PropertiesSubsetBuilder(pagingInfo, propertyNames);
    // One query over all uuids (none for no uuids): createInConstraint splits a long IN list into
    // an OR of batches, so paging and the total apply across all of them.
    if (!uuids.isEmpty()) {
      Criteria filterCriteria = filterCriteriaProvider.get();
      filterCriteria.add(HibernateUtils.createInConstraint(uuidPropertyName, uuids));
      Criteria loadCriteria = loadCriteriaProvider.get();
      loadCriteria.setProjection(projectionList);
      PropertiesSubset propertiesSubset = getPagedPropertiesByCriteria(filterCriteria, pagingInfo, true, loadCriteria, true, identifierIndex);
      propertiesSubsetBuilder.addToResults(propertiesSubset.getResults());
      propertiesSubsetBuilder.addToTotalCount(propertiesSubset.getTotalCount());
    }
    return propertiesSubsetBuilder.build();
  }

  protected T getByUuid(String uuid) {
    String uuidPropName = getUuidPropertyName();
    return getUniqueResultByProperty(uuidPropName, uuid);
  }
  
  protected List<T> getByUuid(Set<String> uuids) {
    String uuidPropName = getUuidPropertyName();
    return getListByProperty(uuidPropName, uuids);
  }

  /**
   * Get a map of uuids keyed by id for a list of ids
   * 
   * @param ids
   * @return
   */
  protected Map<I,String> getUuidsFromIds(I... ids) {
  	return getUuidsFromIds(Arrays.asList(ids));
  }
  /**
   * Get a map of uuids keyed by id for a list of ids
   * 
   * @param ids
   * @return
   */
  protected Map<I,String> getUuidsFromIds(Collection<I> ids) {
  	if (ids.isEmpty()) {
  		return Collections.emptyMap();
  	}
  	Session s = getSession();
    String idPropName   = getIdentifierPropertyName();
    String uuidPropName = getUuidPropertyName();
    
    ProjectionList projection = Projections.projectionList();
    projection.add(Projections.id());
    projection.add(Projections.property(uuidPropName));
    List<Object[]> results = new HibernateCriteriaBuilder<Object[]>(s, entityName)
      .property(idPropName)
      .parameters(ids)
      .projections(projection)
      .getList();

    Map<I, String> idsToUuids = new LinkedHashMap<I, String>();
    for (Object[] result: results) {
      // Ids with no row are absent from the map, and the order follows the database rows, not the
      // input.
      idsToUuids.put((I) result[0], (String) result[1]);
    }
    return idsToUuids;
  }
  

	/**
	 * Get a map of ids keyed by uuid for a list of uuids
	 * 
	 * @param uuids
	 * @return
	 */
	protected Map<String, I> getIdsFromUuids(String... uuids) {
		return getIdsFromUuids(Arrays.asList(uuids));
	}
	/**
	 * Get a map of ids keyed by uuid for a list of uuids
	 * 
	 * @param uuids
	 * @return
	 */
  protected Map<String, I> getIdsFromUuids(Collection<String> uuids) {
		if (uuids.isEmpty()) {
			return Collections.emptyMap();
		}
		Session s = getSession();
    String uuidPropName = getUuidPropertyName();
		ProjectionList projection = Projections.projectionList();
		projection.add(Projections.id());
		projection.add(Projections.property(getUuidPropertyName()));
    List<Object[]> results = new HibernateCriteriaBuilder<Object[]>(s, entityName)
      .property(uuidPropName)
      .parameters(uuids)
      .projections(projection)
      .getList();

		Map<String, I> uuidsToIds = new LinkedHashMap<String, I>();
		for (Object[] result: results) {
			uuidsToIds.put((String) result[1], (I) result[0]);
		}
		return uuidsToIds;
	}

  /**
   * Generic lookup on the value of some property that is modelled by this DAO.
   * 
   * @param propName
   * @param values
   * @return
   */
  protected <V> List<I> getIdsFromProperty(String propName, Collection<V> values) {
    // An empty property name returns no ids. Empty values are passed to the builder as they are.
    if (propName.isEmpty()) {
      return Collections.emptyList();
    }
    Session s = getSession();
    ProjectionList projection = Projections.projectionList();
    projection.add(Projections.id());
    return new HibernateCriteriaBuilder<I>(s, entityName)
        .property(propName)
        .parameters(values)
        .projections(projection)
        .getList();
  }
  
  
  /**
   * 
   * @param targetValue the value of interest
   * @param propertyName the modeled property
   * @return the unique object with the targeted property value
   */
  protected T getUniqueResultByProperty(String propertyName, Object targetValue) {
    Session s = getSession();
    // The property name is concatenated into HQL and must be a mapped property. uniqueResult
    // throws if more than one row matches.
    org.hibernate.Query query = s.createQuery("from " + entityName + " where " + propertyName + " = (:targetValue)");
    query.setParameter("targetValue", targetValue);
    return (T) query.uniqueResult();
  }

  /**
   * Generic list lookup on the value of some property that is modelled by this DAO
   * 
   * @param propertyName
   * @param targetValues
   * @return
   */
  protected List<T> getListByProperty(String propertyName, final Collection<?> targetValues) {
    return getListByProperty(propertyName, targetValues, Collections.<String,FetchMode>emptyMap());
  }
  
  /**
   * Generic list lookup on the value of some property that is modelled by this DAO
   * 
   * @param propertyName
   * @param targetValues
   * @return
   */
  protected List<T> getListByProperty(String propertyName, final Collection<?> targetValues, Map<String,FetchMode> fetchModes) {
    if (targetValues.isEmpty()) {
      return Collections.emptyList();
    }

    HibernateCriteriaBuilder<T> builder = new HibernateCriteriaBuilder<T>(getSession(), entityName)
      .property(propertyName)
      .parameters(targetValues)
      .resultTransformer(DistinctRootEntityResultTransformer.INSTANCE);
    for (Map.Entry<String, FetchMode> fetchMode : fetchModes.entrySet()) {
      builder.fetchMode(fetchMode.getValue(), fetchMode.getKey());
    }
    return builder.getList();
  }

  public T getUniqueResultByCriteria(DetachedCriteria detachedCriteria) {
    return (T) detachedCriteria.getExecutableCriteria(getSession()).uniqueResult();
  }
  
  public List<T> getListByCriteria(DetachedCriteria detachedCriteria) {
    return detachedCriteria.getExecutableCriteria(getSession()).list();
  }
  
  /**
   * Add paging and sorting parameters to detachedCriteria and return.
   * if pagingInfo is invalid, no results will be returned.
   * 
   * This should only be used when the same criteria result cannot be created twice, i.e. if
   * you have projections.
   * 
   * @param detachedCriteria
   * @param pagingInfo
   * @return
   */
  public List<T> getListByCriteriaAndPagingInfo(DetachedCriteria detachedCriteria, PagingInfo pagingInfo, boolean ignoreCase, boolean isGroupByQuery) {
    Optional<Criteria> optCriteria = addPagingInfo(detachedCriteria.getExecutableCriteria(getSession()), pagingInfo, ignoreCase, isGroupByQuery);
    if (!optCriteria.isPresent()) {
      return Lists.newArrayList();
    }
    return optCriteria.get().list();
  }
  
  public long getCountByCriteria(DetachedCriteria detachedCriteria) {
    detachedCriteria.setProjection(Projections.rowCount());
    // This replaces any projection already on the detached criteria, so the same criteria then
    // count rows instead of listing them.
    return  (Long) detachedCriteria.getExecutableCriteria(getSession()).list().get(0);
  }
  
  public long getCountByCriteria(Criteria criteria) {
    criteria.setProjection(Projections.rowCount());
    return (Long) criteria.uniqueResult();
  }
  
  protected T merge(T o) {
    preCreateOrUpdate(o);
    return (T) getSession().merge(o);
  }

  @Override
  public void update(T o) {
    I id = getIdentifier(o);
    
    if (id == null) {
      throw new NullPointerException("The id must not be null when updating.");
    }
    
    // The lookup proves the row exists before merging. merge of an unknown id would otherwise
    // insert a new row instead of failing.
    T existingObject = get(id);
    
    if (existingObject == null) {
      // then the object can't be updated and an exception will be thrown
      throw new ObjectNotFoundException((Serializable)id, entityName);
    }
    
    preUpdate(o);

    Session s = getSession();
    T merged = (T) s.merge(o);
    I mergedId = this.getIdentifier(merged);
    
    // Since the id passed into the method was verified, if they don't
    // match then the passed in object must have had its id changed.
    if (!mergedId.equals(id)) {
      throw new ObjectNotFoundException((Serializable)id, entityName);
    }
  }

  protected void update(List<T> objects) {
    for (T o : objects) {
      update(o);
    }
  }

  @Override
  public void delete(I id) {
    T o = get(id);
    // Deleting a missing id is a no-op.
    if (o == null) {
      return;
    }
    getSession().delete(o);
  }
  
  /**
   * Deletes the entities with the given ids through HQL, in batches if needed.
   * Not allowed for classes with the @Tracked annotation.
   */
  public void delete(Set<I> ids) {
    // HQL bulk deletes bypass the session, so entity listeners are never fired for tracked
    // classes. Those classes must delete through Session.delete instead.
    if (isTracked) {
      throw new UnsupportedOperationException(new StringBuilder()
        .append("HQL deletions are not allowed for class with @Tracked annotation: ")
        .append(persistentClass.getName())
        .append(". Instead, override the delete(Set<I> ids) method in the appropriate DAO")
        .append(" and delete via the Hibernate session (Session.delete)").toString());
    }
    
    if (ids.isEmpty()) {
      return;
    }
    Session s = getSession();
    String idPropName = getIdentifierPropertyName();
    // Sets larger than the IN operator limit are deleted in several HQL statements. Each runs
    // separately, so a failure midway can leave earlier batches deleted unless the surrounding
    // transaction rolls back.
    if (ids.size() <= HibernateUtils.getInOperatorMaxListSize()) {
      deleteBatch(ids, idPropName, s);
    } else {
      for (List<I> batch : HibernateUtils.splitForInConstraint(ids)) {
        deleteBatch(batch, idPropName, s);
      }
    }
  }

  private void deleteBatch(Collection<I> ids, String idPropName, Session s) {
    org.hibernate.Query query = s.createQuery("delete " + entityName + " where " + idPropName + " in (:ids)");
    query.setParameterList("ids", ids);
    query.executeUpdate();
  }

  /**
   * Creates or updates the object by merging it, depending on
   * whether its identifier is set.
   * 
   * @param o the object to be updated or saved
   */
  public T createOrUpdate( T o ) {
    return merge(o);
  }

  protected Set<I> getAllIds() {
    Session s = getSession();
    String idPropertyName = getIdentifierPropertyName();
    org.hibernate.Query query = s.createQuery("select " + idPropertyName + " from " + entityName);
    List<I> allIds = query.list();
    return new LinkedHashSet<I>(allIds);
  }

  protected List<T> getAll() {
    Session s = getSession();
    org.hibernate.Query query = s.createQuery("from " + entityName);
    
    return query.list();
  }
  
  /**
   * Add paging and sorting parameters to a given criteria object
   * 
   * @param criteria
   * @param pagingInfo
   * @return the criteria, or absent if the batch size is zero
   */
  private Optional<Criteria> addPagingInfo(Criteria criteria, PagingInfo pagingInfo, boolean ignoreCase, boolean isGroupByQuery) {
    Preconditions.checkNotNull(pagingInfo);
    Preconditions.checkArgument(pagingInfo.getStartIndex() >= 0);
    // A batch size of zero returns absent, and callers treat that as an empty result. Negative
    // start indexes are rejected just above.
    if (pagingInfo.getBatchSize() == 0) {
      // An empty batch is obviously no valid batch
      return Optional.absent();
    }
    criteria.setFirstResult(pagingInfo.getStartIndex());
    // Any negative batch size, -1 included, sets no limit, so every row from the start index
    // onward is returned.
    if (pagingInfo.getBatchSize() > 0 && pagingInfo.getBatchSize() != -1) {
      criteria.setMaxResults(pagingInfo.getBatchSize());
    }
    
    Dialect dialect = ((SessionFactoryImplementor)getSession().getSessionFactory()).getDialect();
    String lowerCaseSqlFn = dialect.getLowercaseFunction();
    
    for (SortInfo sortInfo : pagingInfo.getSort()) {
      String field = sortInfo.getField();
      org.hibernate.criterion.Order order;
      
      // On non-grouped queries, property orders are used, with ignoreCase applied through
      // Hibernate.
      if (!isGroupByQuery) {
        if (sortInfo.isAscending()) {
          order = Order.asc(field);
        } else {
          order = Order.desc(field);
        }
        if (ignoreCase) {
          order = order.ignoreCase();
        }
      } else {
        // grouped queries are sorted by a native SQL expression in which the {field} tag
        // is replaced with the real SQL column
        Preconditions.checkArgument(isPropertyPath(field), "Invalid sort field: %s", field);
       
        String fieldExpr = !ignoreCase
          ? "{"+field+"}"
          : lowerCaseSqlFn + "({"+field+"})";
      
        if (sortInfo.isAscending()) {
          // Each group of rows must be reduced to one sort value. Ascending order uses the
          // smallest value in the group and descending uses the largest, so a group sorts by its
          // extreme member in the chosen direction.
          order = NativeSQLOrder.asc("min("+fieldExpr+")"); // since a grouped query is used, all field entries must be converted somehow to single values
        } else {
          order = NativeSQLOrder.desc("max("+fieldExpr+")");
        }
        
      }
      criteria.addOrder(order);
    }
    
    return Optional.of(criteria);
  }

  /**
   * @param field the sort field
   * @return whether the field is a property path made of identifier parts separated by dots
   */
  private static boolean isPropertyPath(String field) {
    if (field == null || field.isEmpty()) {
      return false;
    }
    for (char c : field.toCharArray()) {
      // Dots are allowed between parts. Any character that cannot be part of a Java identifier, or
      // that is ignorable, makes the path invalid, so braces, spaces, quotes and parentheses are
      // all rejected.
      if (c != '.' && (!Character.isJavaIdentifierPart(c) || Character.isIdentifierIgnorable(c))) {
        return false;
      }
    }
    return true;
  }

  protected List<T> getAll(PagingInfo pagingInfo, boolean ignoreCase) {
    Session s = getSession();
    Optional<Criteria> optCriteria = addPagingInfo(s.createCriteria(entityName), pagingInfo, ignoreCase, false);
    if (!optCriteria.isPresent()) {
      return Lists.newArrayList();
    }
    return optCriteria.get().list();
  }
  
  @Override
  public void deleteAll() {
    Session s = getSession();
    // Tracked entities are deleted one by one through the session, so their deletions are tracked.
    if (isTracked) {
      for (T o : getAll()) {
        s.delete(o);
      }
      return;
    }
    org.hibernate.Query query = s.createQuery("delete " + entityName);
    query.executeUpdate();
  }

  public void deleteAllNonSystem() {
    deleteAll();
  }

  /**
   * Deletes all entities whose property has the given value, through HQL.
   * Not allowed for classes with the @Tracked annotation.
   * 
   * @param propertyName
   * @param propertyValue
   */
  protected void deleteByProperty(String propertyName, Object propertyValue) {
    if (isTracked) {
      throw new UnsupportedOperationException(
          "Delete by property is not allowed for class with @Tracked annotation: " + persistentClass.getName());
    }
    
    Session s = getSession();
    org.hibernate.Query query = s.createQuery("delete " + getEntityName() + " where " + propertyName + "=:propval");
    query.setParameter("propval", propertyValue);
    query.executeUpdate();
  }

  public long count() {
    Session s = getSession();
    org.hibernate.Query query = s.createQuery("select count(*) from " + entityName);
    Number n = (Number) query.uniqueResult();
    return n.longValue();
  }
  
  /**
   * Return the valid identifiers in the provided list.
   * 
   * @param ids
   * @return
   */
  protected Set<I> getValidIds(final List<I> ids) {
    List<I> validIds = new HibernateCriteriaBuilder<I>(getSession(), entityName)
      .property(getIdentifierPropertyName())
      .projections(Projections.id())
      .parameters(ids)
      .getList();

    return new LinkedHashSet<I>(validIds);
  }
  
  /**
   * Return the invalid identifiers in the provided list.
   * 
   * @param ids
   * @return
   */
  protected Set<I> getInvalidIds(final List<I> ids) {
    Set<I> validIds = getValidIds(ids);
    Set<I> invalidIds = new LinkedHashSet<I>(ids);
    // Input duplicates collapse, and the order of first appearance is kept.
    invalidIds.removeAll(validIds);
    return invalidIds;
  }
  
  /**
   * Return the valid uuids in the provided list.
   * 
   * @param uuids
   * @return
   */
  protected Set<String> getValidUuids(final Iterable<String> uuids) {

	  List<String> uuidsList = ImmutableList.copyOf(uuids);
	  if (uuidsList.isEmpty()) {
		  return ImmutableSet.of();
	  }
	  
	  List<String> validUuids = new HibernateCriteriaBuilder<String>(getSession(), entityName)
	  .property(getUuidPropertyName())
	  .projections(Projections.property(getUuidPropertyName()))
	  .parameters(uuidsList)
	  .getList();

	  return new LinkedHashSet<String>(validUuids);
  }

  /**
   * Return the invalid uuids in the provided list.
   * 
   * @param uuids
   * @return
   */
  protected Set<String> getInvalidUuids(final Iterable<String> uuids) {
	  Set<String> uuidsSet = Sets.newHashSet(uuids);
	  Set<String> validUuids = getValidUuids(uuids);
	  // This returns a live view over the two sets, not a copy.
	  return Sets.difference(uuidsSet, validUuids);
  }
  
  /**
   * @param property
   * @return the counts of each value of the property
   */
  protected LinkedHashMap<Byte,Long> getCountsGroupedByByteProperty(String property) {
    List<Object[]> results = getCountsGroupedByProperty(property);
    LinkedHashMap<Byte, Long> resultMap = new LinkedHashMap<Byte, Long>();
    for (Object[] resultLine : results) {
      resultMap.put((Byte)resultLine[0], (Long)resultLine[1]);
    }
    return resultMap;
  }

  protected LinkedHashMap<String,Long> getCountsGroupedByStringProperty(String property) {
    List<Object[]> results = getCountsGroupedByProperty(property);
    LinkedHashMap<String, Long> resultMap = new LinkedHashMap<String, Long>();
    for (Object[] resultLine : results) {
      resultMap.put((String)resultLine[0], (Long)resultLine[1]);
    }
    return resultMap;
  }


  // property should not have a count and group by defined
  private List<Object[]> getCountsGroupedByProperty(String property) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(this.getEntityName());
    ProjectionList projectionList = Projections.projectionList();
    projectionList.add(Projections.groupProperty(property));
    projectionList.add(AggregationProjections.from(AggregationFunction.COUNT,property));
    dCrit.setProjection(projectionList);
    return dCrit.getExecutableCriteria(getSession()).list();
  }

  protected long countWherePropertyNotNull(String property) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(getEntityName());
    dCrit.setProjection(Projections.count(property));
    return (Long) dCrit.getExecutableCriteria(getSession()).uniqueResult();
  }

  /**
   * 
   * @param property
   * @return
   */
  protected long countDistinct(String property) {
    return countDistinct(getEntityName(), property);
  }
  
  /**
   * 
   * @param property
   * @return
   */
  protected long countDistinct(String entityName, String property) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(entityName);
    dCrit.setProjection(Projections.countDistinct(property));
    return (Long) dCrit.getExecutableCriteria(getSession()).uniqueResult();
  }

  /**
   * 
   * @param countProperty to count
   * @param filterProperty to filter by
   * @param possibleValue to filter by
   * @return
   */
  protected long countDistinctFiltered(String countProperty, String filterProperty, Byte possibleValue) {
    return countDistinctFiltered(getEntityName(), countProperty, filterProperty, Collections.singleton(possibleValue));
  }

  /**
   * 
   * @param countProperty to count
   * @param filterProperty to filter by
   * @param possibleValue to filter by
   * @return
   */
  protected long countDistinctFiltered(String entityName, String countProperty, String filterProperty, Byte possibleValue) {
    return countDistinctFiltered(entityName, countProperty, filterProperty, Collections.singleton(possibleValue));
  }

  /**
   * 
   * @param countProperty to count
   * @param filterProperty to filter by
   * @param possibleValues to consider
   * @return
   */
  protected long countDistinctFiltered(String countProperty, String filterProperty, Collection<?> possibleValues) {
    return countDistinctFiltered(getEntityName(), countProperty, filterProperty, possibleValues);
  }

  /**
   * 
   * @param countProperty to count
   * @param filterProperty to filter by
   * @param possibleValues to consider
   * @return
   */
  protected long countDistinctFiltered(String entityName, String countProperty, String filterProperty, Collection<?> possibleValues) {
    Session s = getSession();
    // One query over all values, so values counted in several IN batches are counted once.
    return (Long) s.createCriteria(entityName)
      .add(HibernateUtils.createInConstraint(filterProperty, possibleValues))
      .setProjection(Projections.countDistinct(countProperty))
      .uniqueResult();
  }

  protected long getCountOfMostCommonValue(String property) {
    return getCountOfMostCommonValue(getEntityName(), property);
  }

  protected long getCountOfMostCommonValue(String entityName, String property) {
    DetachedCriteria dCrit = DetachedCriteria.forEntityName(entityName);
    ProjectionList projectionList = Projections.projectionList();
    projectionList.add(Projections.groupProperty(property));
    // The alias lets the order below refer to the count column by name.
    projectionList.add(AggregationProjections.from(AggregationFunction.COUNT,property).as("counts")); // required alias preparation
    dCrit.setProjection(projectionList);

    dCrit.addOrder(Order.desc("counts"));
    // Only the top group is fetched. When counts tie, which group wins is left to the database.
    List<Object[]> results = dCrit.getExecutableCriteria(getSession()).setMaxResults(1).list();
    if (results.size() < 1) {
      return 0L; // if the result is empty (no values in the db), return zero
    } else {
      return (Long)results.get(0)[1];
    }
  }

  protected long getCountOfMostCommonValueFiltered(String entityName, String property, String filterProperty, Byte possibleValue) {
    return getCountOfMostCommonValueFiltered(entityName, property, filterProperty, Collections.singleton(possibleValue));
  }

  protected long getCountOfMostCommonValueFiltered(String entityName, String property, String filterProperty, Collection<?> possibleValues) {
    if (possibleValues.isEmpty()) {
      return 0L; // no values, no rows: the IN list below must not be empty
    }
    ProjectionList projectionList = Projections.projectionList();
    projectionList.add(Projections.groupProperty(property));
    projectionList.add(AggregationProjections.from(AggregationFunction.COUNT,property).as("counts")); // required alias preparation

    // One query over all values, so the groups and the top group span all IN batches.
    List<Object[]> results = getSession().createCriteria(entityName)
      .add(HibernateUtils.createInConstraint(filterProperty, possibleValues))
      .setProjection(projectionList)
      .addOrder(Order.desc("counts"))
      .setMaxResults(1)
      .list();
    
    if (results.size() < 1) {
      return 0L; // if the result is empty (no values in the db), return zero
    } else {
      return (Long)results.get(0)[1];
    }
  }


//////////////////////////////////////////////////////////////

  protected EntityMetadata getEntityMetadata() {
    // The metadata is built lazily and cached. There is no synchronization, so concurrent first
    // calls may each build one.
    if (entityMd==null) {
      entityMd = new EntityMetadata(getPersistentClass(), getIdentifierPropertyName(), getIdentifierPropertyClass());
    }
    return entityMd;
  }
  
  //////////////////////////////////////////////////////////////////////

  @Override
  public PageIterator<T> getUpdatesIterator(Timestamp fromTs, Timestamp toTs, int batchSize) {
    return new UpdatesIteratorHbImpl<T>(getEntityMetadata(), fromTs, toTs, batchSize, getSessionProvider());
  }
  
  ////////////

  /** Lazily instantiated in getLuceneFieldTypes */
  private Map<String,Class<?>> luceneFieldTypes = null; 

  /**
   * 
   * @return Map {@code <luceneFieldName => luceneFieldType>}
   */
  protected Map<String,Class<?>> getLuceneFieldTypes() {
    if (luceneFieldTypes == null) {
      ClassMetadata cm = this.getClassMetadata(this.getEntityName());
      luceneFieldTypes = Maps.newLinkedHashMap();

      // The identifier is typed as a String field in the index, whatever its mapped class.
      luceneFieldTypes.put(cm.getIdentifierPropertyName(), String.class);

      for ( String prop : cm.getPropertyNames()) {
        Class<?> propClass = cm.getPropertyType(prop).getReturnedClass();
        // Numeric properties keep their own class, and every other type is indexed as a String.
        Class<?> luceneFieldClass = Number.class.isAssignableFrom(propClass) ? propClass : String.class;
        luceneFieldTypes.put(prop, luceneFieldClass);
      }
    }
    return luceneFieldTypes;
  }

  protected SearchResult<String> executeLuceneQuery( LuceneQueryData luceneQueryData) {
    try {
      return sep.get().search(entityName, luceneQueryData, getIdentifierPropertyName());
    }
    catch (SearchEngineException e) {
      // The checked search failure is wrapped so callers need not declare it.
      throw new RuntimeException(e);
    }
  }

  
  protected List<T> getAllCreatedByMe() {
    Long userId = (Long) this.getSecurityContext().getUserRef().getId();
    Criteria c = getSession().createCriteria(getEntityName());
    // The alias joins the creating user so the filter can compare on the user id. Ordering by the
    // identifier after the timestamp breaks ties so the order is stable.
    c.createAlias("auditInfo.createdByUser", "u");
    c.add(Restrictions.eq("u.id", userId));
    c.addOrder(org.hibernate.criterion.Order.desc("auditInfo.createdTsLong"));
    c.addOrder(org.hibernate.criterion.Order.desc(this.getIdentifierPropertyName()));
    return c.list();
  }
  
  protected List<T> getAllLastModifiedByMe() {
    Long userId = (Long) this.getSecurityContext().getUserRef().getId();
    Criteria c = getSession().createCriteria(getEntityName());
    c.createAlias("auditInfo.updatedByUser", "u");
    c.add(Restrictions.eq("u.id", userId));
    c.addOrder(org.hibernate.criterion.Order.desc("auditInfo.updatedTsLong"));
    c.addOrder(org.hibernate.criterion.Order.desc(this.getIdentifierPropertyName()));
    return c.list();
  }

  @Deprecated
  public void flush() {
    this.getSession().flush();
  }
  
  @Deprecated
  public void clear() {
    this.getSession().clear(); 
  }

  
  /**
   * Pages the entities matching the filter criteria: the ids of the page are found
   * through the filter criteria and then loaded through the load criteria.
   * 
   * @param filterCriteria
   * @param pagingInfo
   * @param loadCriteria
   * 
   * @return
   */
  protected List<T> getPagedByCriteria(Criteria filterCriteria, PagingInfo pagingInfo, boolean ignoreCase, Criteria loadCriteria, boolean isGroupByQuery) {
    return getPagedCriteriaResult(filterCriteria, pagingInfo, ignoreCase, loadCriteria, isGroupByQuery, new BeanResultBuilder(filterCriteria));
  }
  
  /**
   * Pages the projected properties of the entities matching the filter criteria,
   * along with the total count of matching entities.
   * 
   * @param filterCriteria
   * @param pagingInfo
   * @param loadCriteria
   * @param identifierIndex position of the identifier among the projected properties
   * 
   * @return
   */
  protected PropertiesSubset getPagedPropertiesByCriteria(Criteria filterCriteria, PagingInfo pagingInfo, boolean ignoreCase, Criteria loadCriteria, boolean isGroupByQuery, int identifierIndex) {
    List<Object[]> results = getPagedCriteriaResult(filterCriteria, pagingInfo, ignoreCase, loadCriteria, isGroupByQuery, new PropertiesResultBuilder(loadCriteria,identifierIndex));
    
    // since the query result is already limited to what we display (all if small, some due to paging if big);
    // we can use the size of the subset to know if there is more
    int totalCount;
    // A non-empty page (or a first page) smaller than the batch size means the end was reached, so
    // the total is the start index plus its size. For example, start 25, batch 25 with 7 rows
    // gives a total of 32. With batch size -1 (unlimited) results.size() is never below -1, so
    // the count query always runs.
    if (results.size() < pagingInfo.getBatchSize() && (!results.isEmpty() || pagingInfo.getStartIndex() == 0)) {
      totalCount = pagingInfo.getStartIndex() + results.size();
    } else {
      org.hibernate.criterion.Projection countDistinctIdentifiers = Projections.countDistinct(getIdentifierPropertyName());
      // This reuses filterCriteria: the paging offset added earlier is reset so the one count row
      // is not skipped, and its grouping projection is replaced with a distinct count.
      totalCount =  ( (Long) filterCriteria.setFirstResult(0).setProjection(countDistinctIdentifiers).uniqueResult() ).intValue();
    }

    return new PropertiesSubset(results, totalCount);
  }

  
  private class BeanResultBuilder implements ResultBuilder<I, T> {
    Criteria filterCriteria;
    
    BeanResultBuilder(Criteria filterCriteria) {
      this.filterCriteria = filterCriteria;
    }
    
    @Override
    public LinkedHashMap<I, T> buildOrderedResult(List<I> orderOfIds, List<T> objectsToOrder) {
      return HibernateUtils.buildOrderedMap(orderOfIds, objectsToOrder, getSession());
    }

    @Override
    public List<T> getDefaultResult(PagingInfo pagingInfo, boolean ignoreCase) {
      // addPagingInfo can return absent here, and get() would then throw; callers must pass a
      // nonzero batch size.
      filterCriteria = addPagingInfo(filterCriteria, pagingInfo, ignoreCase, false).get();
      return filterCriteria.list();
    }
    
  }
  
  private class PropertiesResultBuilder implements ResultBuilder<I, Object[]>{
    Criteria loadCriteria;
    int identifierIndex;
    
    PropertiesResultBuilder(Criteria loadCriteria, int identifierIndex) {
      this.loadCriteria = loadCriteria;
      this.identifierIndex = identifierIndex;
    }
    
    @Override
    public LinkedHashMap<I, Object[]> buildOrderedResult(List<I> orderOfIds, List<Object[]> objectsToOrder) {
      return HibernateUtils.buildOrderedPropertiesMap(orderOfIds, objectsToOrder, identifierIndex);
    }

    @Override
    public List<Object[]> getDefaultResult(PagingInfo pagingInfo, boolean ignoreCase) {
      loadCriteria = addPagingInfo(loadCriteria, pagingInfo, ignoreCase, false).get();
      return loadCriteria.list();
    }
  }
  
  /**
   * Pages results by id:
   * <ol>
   * <li>Find the ids of the page matching the filter, applying paging and ordering</li>
   * <li>Load the entities (or properties) with these ids through the load criteria</li>
   * <li>Order the loaded results as the ids were ordered</li>
   * </ol>
   * 
   * @param filterCriteria
   * @param pagingInfo
   * @param loadCriteria
   * @param resultBuilder
   * @return
   */
  private <E> List<E> getPagedCriteriaResult(Criteria filterCriteria,
                                            PagingInfo pagingInfo,
                                            boolean ignoreCase, 
                                            Criteria loadCriteria,
                                            boolean isGroupByQuery,
                                            ResultBuilder<I, E> resultBuilder) {
    
    // Filter and load are split so paging applies to distinct ids; joins in the load criteria
    // would otherwise multiply rows and make setMaxResults cut the page short. A zero batch size
    // returns an empty list before any query runs.
    Optional<Criteria> optPagedFilterCriteria = addPagingInfo(filterCriteria, pagingInfo, ignoreCase, isGroupByQuery);
    if (!optPagedFilterCriteria.isPresent()) {
      return Lists.newArrayList();
    }
    filterCriteria = optPagedFilterCriteria.get();
    
    // if we don't use grouping the results can be incoherent
    // note that we cannot do this on loadCriteria directly as then the filterCriteria count is off
    filterCriteria.setProjection(Projections.groupProperty(getIdentifierPropertyName()));
    List<I> resultIds = filterCriteria.list();
    if (resultIds.isEmpty()) {
      return Lists.newArrayList();
    }


    // The load criteria carry no ordering of their own; the page order comes only from resultIds,
    // so the loaded rows are reordered afterwards.
    loadCriteria.add(HibernateUtils.createInConstraint(getIdentifierPropertyName(), resultIds));
    List resultList = loadCriteria.list();  // raw list, since projected results are not of type E
    // Ids with no loaded row are not in the returned list, so the result may be shorter than
    // resultIds.
    LinkedHashMap<I, E> map = resultBuilder.buildOrderedResult(resultIds, resultList);
    return Lists.newArrayList(map.values());

  }

  //Abstractions over identifiable objects and collections-of-identifiable objects
  private interface ResultBuilder<ID,E> {
    LinkedHashMap<ID,E> buildOrderedResult(List<ID> orderOfIds, List<E> objectsToOrder);
    List<E> getDefaultResult(PagingInfo pagingInfo, boolean ignoreCase);
  }

  
}
