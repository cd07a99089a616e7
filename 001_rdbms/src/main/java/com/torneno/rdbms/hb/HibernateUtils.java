package com.torneno.rdbms.hb;

import com.torneno.common.collect.Collections3;
import com.google.common.base.Preconditions;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang3.tuple.Pair;
import org.hibernate.Criteria;
import org.hibernate.HibernateException;
import org.hibernate.SQLQuery;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Disjunction;
import org.hibernate.criterion.Restrictions;
import org.hibernate.criterion.SimpleExpression;
import org.hibernate.engine.LoadQueryInfluencers;
import org.hibernate.engine.QueryParameters;
import org.hibernate.engine.SessionFactoryImplementor;
import org.hibernate.engine.SessionImplementor;
import org.hibernate.exception.GenericJDBCException;
import org.hibernate.exception.LockAcquisitionException;
import org.hibernate.impl.CriteriaImpl;
import org.hibernate.loader.criteria.CriteriaJoinWalker;
import org.hibernate.loader.criteria.CriteriaQueryTranslator;
import org.hibernate.persister.entity.OuterJoinLoadable;

public final class HibernateUtils {

        private HibernateUtils() {}

        /**
         * Checks to see if the exception was caused by a timed out lock
         *
         * @param e an exception
         * @return true if the exception was caused by a timed out lock
         */
        public static boolean isLockException(RuntimeException e) {
                if (e instanceof LockAcquisitionException) {
                        return true;
                }
                // A generic JDBC error is treated as a lock timeout only when its message together
                // with its cause's message mentions lock, time and out.
                if (e instanceof GenericJDBCException) {
                        Throwable cause = e.getCause();
                        // Assumes a GenericJDBCException always has a cause; with no cause this
                        // line throws NullPointerException.
                        String msg = (e.getMessage() + ": " + cause.getMessage()).toLowerCase();
                        // This is just a heuristic
                        if (msg.contains("lock") && msg.contains("time") && msg.contains("out")) {
                                return true;
                        }
                }
                return false;
        }

        /** Maximum number of values passed in a single IN list */
        private static int inOperatorMaxListSize = 1000;

        /**
         * Sets the given column to null for every row whose whereColumn value is in whereValues, updating in batches.
         *
         * @param session The Hibernate session to use in searching for the item to update
         * @param table Table in which to update data
         * @param column Column in the table for which values will be set to null
         * @param whereColumn Column in the table which will be inspected
         * @param whereValues where whereColumn values in collection, set column to null
         * @throws HibernateException
         */
        public static <T> void sqlBatchUpdateToNull(Session session, String table, String column, String whereColumn, Collection<T> whereValues)
                        throws HibernateException {
                Preconditions.checkNotNull(session, "Session must not be null");
                Preconditions.checkArgument(StringUtils.isNotBlank(table), "table to query must not be blank");
                Preconditions.checkArgument(StringUtils.isNotBlank(column), "Column to set must not be blank");
                Preconditions.checkArgument(StringUtils.isNotBlank(whereColumn), "where-clause column must not be blank");
                Preconditions.checkArgument(Collections3.isNotNullOrEmpty(whereValues), "must have at least one where-clause value");
                // Issues one UPDATE per batch of at most inOperatorMaxListSize values. The batches
                // are separate statements, so an error partway through leaves the earlier batches
                // already applied.
                Iterable<List<T>> inParams = Iterables.partition(whereValues, inOperatorMaxListSize);
                for (List<T> values : inParams) {
                        // Table and column names are concatenated into the SQL text; only the
                        // values are bound as parameters.
                        SQLQuery query = session.createSQLQuery(
                                        "update " + table + " set " + column + " = NULL " + "where " + whereColumn + " in (:targetValues)");
                        query.setParameterList("targetValues", values);
                        query.executeUpdate();
                }
        }

        /**
         * Creates a Hibernate criterion for selecting items whose property value is in a list of items. If the number of items in this list
         * exceeds {@link #inOperatorMaxListSize}, we generate a separate IN restriction for each chunk and return an OR construct that contains
         * them.
         *
         * @param property entity property
         * @param items list of values for property IN list
         * @return OR construct for "IN list" selection restrictions
         * @deprecated Use {@link #selectWithInConstraint(Session, Class, String, Collection)} instead
         */
        @Deprecated
        public static Criterion createInConstraint(String property, Object[] items) {
                return createInConstraint(property, Arrays.asList(items));
        }

        /**
         * Creates a Hibernate criterion for selecting items whose property value is in a list of items. If the number of items in this list
         * exceeds {@link #inOperatorMaxListSize}, we generate a separate IN restriction for each chunk and return an OR construct that contains
         * them.
         *
         * @param property entity property
         * @param items list of values for property IN list
         * @return OR construct for "IN list" selection restrictions
         * @deprecated Use {@link #selectWithInConstraint(Session, Class, String, Collection)} instead
         */
        @Deprecated
        public static Criterion createInConstraint(String property, Iterable<?> items) {
                return createInConstraint(property, Lists.newArrayList(items));
        }

        /**
         * Creates a Hibernate criterion for selecting items whose property value is in a list of items. If the number of items in this list
         * exceeds {@link #inOperatorMaxListSize}, we generate a separate IN restriction for each chunk and return an OR construct that contains
         * them.
         *
         * @param property entity property
         * @param items list of values for property IN list
         * @return OR construct for "IN list" selection restrictions
         * @deprecated Use {@link #selectWithInConstraint(Session, Class, String, Collection)} instead
         */
        @Deprecated
        public static <I> Criterion createInConstraint(String property, Collection<I> items) {
                Disjunction d = Restrictions.disjunction();

                // Up to the limit a single IN is used; above it the OR holds one IN per batch, for
                // example 2500 items give three INs of 1000, 1000 and 500.
                if (items.size() <= inOperatorMaxListSize) {
                        d.add(Restrictions.in(property, items));
                } else {
                        for (List<I> batch : splitForInConstraint(items)) {
                                d.add(Restrictions.in(property, batch));
                        }
                }

                return d;
        }

        /**
         * Returns the contents of the collection as a list, split into as many subsets as necessary to ensure that the size of each is no greater
         * than the max in operator list size.
         */
        public static <I> List<List<I>> splitForInConstraint(Collection<I> items) {
                // Example with limit 1000: 2500 items give the ranges [0,1000), [1000,2000) and
                // [2000,2500). 2000 items give two ranges, because the break stops an empty final
                // batch. Zero items give an empty list.
                final int size = items.size();
                // The batches are subList views of this private copy, so changing the caller's
                // collection afterwards does not alter them.
                final List<I> itemsList = Lists.newArrayList(items);
                List<List<I>> result = Lists.newArrayListWithExpectedSize(size / inOperatorMaxListSize + 1);
                for (int i = 0; i <= size / inOperatorMaxListSize; i++) {
                        final int startIndex = i * inOperatorMaxListSize;
                        if (startIndex == items.size()) {
                                break;
                        }
                        final int endIndex = i == size / inOperatorMaxListSize ? size : ((i + 1) * inOperatorMaxListSize);
                        result.add(itemsList.subList(startIndex, endIndex));
                }
                return result;
        }

        /** Selects the entities whose property value is in items, running one query per batch of items. */
        public static <I> List selectWithInConstraint(Session session, String entity, final String property, final Collection<I> items) {
                List queryResult = Lists.newArrayList();
                for (List<I> batch : splitForInConstraint(items)) {
                        Criteria criteria = session.createCriteria(entity);
                        criteria.add(createInConstraint(property, batch));
                        queryResult.addAll(criteria.list());
                }

                return queryResult;
        }

        /** Selects the entities whose property value is in items, running one query per batch of items. */
        public static <T, I> List<T> selectWithInConstraint(Session session, Class<T> entity, final String property, final Collection<I> items) {
                return selectWithInConstraint(session, entity.getName(), property, items);
        }

        /**
         * Takes a List of Pairs and generates a list of ORs
         *
         * @param andList
         * @return List of disjunctions for safe or queries
         */
        public static List<Disjunction> generateSafeAndOr(List<Pair<SimpleExpression, SimpleExpression>> andList) {
                List<Disjunction> safeOrList = new ArrayList<>();

                Disjunction currentOrCondition = Restrictions.disjunction();
                int currentExpressionCount = 0;
                for (Pair<SimpleExpression, SimpleExpression> andStatement : andList) {
                        // When the number of expressions reaches the max value, start a new disjunction
                        if (currentExpressionCount + 2 >= inOperatorMaxListSize) {
                                safeOrList.add(currentOrCondition);
                                currentExpressionCount = 0;
                                currentOrCondition = Restrictions.disjunction();
                        }
                        currentOrCondition.add(Restrictions.and(andStatement.getLeft(), andStatement.getRight()));

                        currentExpressionCount += 2;
                }

                // Add the last but incomplete disjunction to the list
                safeOrList.add(currentOrCondition);

                return safeOrList;
        }

        public static class ParameterizedSqlQuery {
                private final String sql;
                private final QueryParameters params;

                public ParameterizedSqlQuery(String sql, QueryParameters params) {
                        this.sql = sql;
                        this.params = params;
                }

                public String getSql() {
                        return sql;
                }

                public QueryParameters getParams() {
                        return params;
                }

        }

        /**
         * Renders the SQL Hibernate would generate for a Criteria along with its bound parameters,
         * without running it. It relies on the internal CriteriaImpl; any other Criteria
         * implementation fails the cast. The first implementor's persister is used, with the same
         * "this_" root alias that Hibernate uses.
         */
        public static ParameterizedSqlQuery getSql(Criteria criteria) {
                final CriteriaImpl criteriaImpl = (CriteriaImpl) criteria;
                final SessionImplementor session = criteriaImpl.getSession();
                final SessionFactoryImplementor factory = session.getFactory();
                final String rootEntityName = criteriaImpl.getEntityOrClassName();
                final CriteriaQueryTranslator translator = new CriteriaQueryTranslator(factory, criteriaImpl, rootEntityName, "this_");
                final String[] implementors = factory.getImplementors(rootEntityName);
                final OuterJoinLoadable ojl = (OuterJoinLoadable) factory.getEntityPersister(implementors[0]);
                LoadQueryInfluencers influencers = session.getLoadQueryInfluencers();
                final CriteriaJoinWalker walker = new CriteriaJoinWalker(ojl, translator, factory, criteriaImpl, rootEntityName, influencers);
                return new ParameterizedSqlQuery(walker.getSQLString(), translator.getQueryParameters());
        }

        /** Compared to Criteria.toString, this also adds firstResult, maxResults and sort. */
        public static String toString(Criteria criteria) {
                if (criteria == null) {
                        return "null";
                }
                if (criteria instanceof CriteriaImpl) {
                        CriteriaImpl c = (CriteriaImpl) criteria;
                        StringBuilder sb = new StringBuilder();

                        // Orderings are copied out because CriteriaImpl exposes them only as an
                        // iterator.
                        List orderings = Lists.newArrayList();
                        Iterator it = c.iterateOrderings();
                        while (it.hasNext()) {
                                orderings.add(it.next());
                        }
                        sb.append(c);
                        sb.append("[firstResult=").append(c.getFirstResult());
                        sb.append(", maxResults=").append(c.getMaxResults());
                        sb.append(", sort=").append(orderings);

                        sb.append("]");
                        return sb.toString();
                }

                return criteria.toString();
        }

        /** Builds a LinkedHashMap from a list of Entities or name objects. The LinkedHashMap orders the given ids and includes the related item */
        public static <I, T> LinkedHashMap<I, T> buildOrderedMap(Collection<I> ids, List<T> objects, Session session) {
                Map<I, T> unorderedMap = Maps.newHashMap();
                for (T object : objects) {
                        @SuppressWarnings("unchecked")
                        I id = (I) session.getIdentifier(object);
                        unorderedMap.put(id, object);
                }
                return buildOrderedMap(ids, unorderedMap);
        }

        /**
         * Builds a LinkedHashMap from list of entities properties (as Objects). The LinkedHashMap orders the given ids and includes the related
         * item
         */
        @SuppressWarnings("unchecked")
        public static <I> LinkedHashMap<I, Object[]> buildOrderedPropertiesMap(Collection<I> ids, List<Object[]> propertiesList, int identifierIndex) {
                // A projection with a single column returns bare values instead of Object[] rows,
                // so each value is wrapped to make index 0 usable. In that case identifierIndex
                // must be 0.
                if (!propertiesList.isEmpty() && !(propertiesList.get(0) instanceof Object[])) {
                        // the list contains single (non-array) properties
                        List<Object[]> newPropertiesList = Lists.newArrayList();
                        for (Object o : propertiesList) {
                                newPropertiesList.add(new Object[] { o });
                        }
                        propertiesList = newPropertiesList;
                }
                Map<I, Object[]> unorderedMap = Maps.newHashMap();
                for (Object[] properties : propertiesList) {
                        I id = (I) properties[identifierIndex];
                        unorderedMap.put(id, properties);
                }
                return buildOrderedMap(ids, unorderedMap);
        }

        /**
         * The result keeps the order of idsInOrder and keeps only ids that have a non-null object.
         * Objects whose id is not in idsInOrder are appended after the ordered ids. A duplicate id
         * keeps its first position.
         */
        private static <I, E> LinkedHashMap<I, E> buildOrderedMap(Collection<I> idsInOrder, Map<I, E> unorderedMap) {
                LinkedHashMap<I, E> idsToObjects = Maps.newLinkedHashMap();

                // Add null values for each ID so that we maintain the order of the ids
                for (I id : idsInOrder) {
                        idsToObjects.put(id, null);
                }

                // Overwrite the null values with values from the unordered map
                for (Map.Entry<I, E> entry : unorderedMap.entrySet()) {
                        I id = entry.getKey();
                        idsToObjects.put(id, entry.getValue());
                }

                // Remove all the values that didn't get mapped
                for (Iterator<I> iter = idsToObjects.keySet().iterator(); iter.hasNext();) {
                        I id = iter.next();
                        // This also drops ids whose mapped value was itself null.
                        if (idsToObjects.get(id) == null) {
                                iter.remove();
                        }
                }

                return idsToObjects;
        }

        public static int getInOperatorMaxListSize() {
                return inOperatorMaxListSize;
        }

        public static void setInOperatorMaxListSize(int inOperatorMaxListSize) {
                HibernateUtils.inOperatorMaxListSize = inOperatorMaxListSize;
        }

}
