/*
 * Runs a Criteria query for one entity name, restricted to rows whose property value is in a set
 * of parameters, and collects the results. The setters each store one option and return the
 * builder, so they can be chained in any order before getList or getUnique. getList uses
 * HibernateUtils.splitForInConstraint to cut the parameters into batches of at most
 * inOperatorMaxListSize values (1000 by default), runs one query per batch with all stored options
 * applied, and joins the results in batch order. getUnique builds on getList.
 */
package com.torneno.rdbms.hb;

import com.google.common.collect.Lists;

import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.NonUniqueResultException;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projection;
import org.hibernate.criterion.ProjectionList;
import org.hibernate.criterion.Projections;
import org.hibernate.transform.ResultTransformer;

public class HibernateCriteriaBuilder<I> {

        private final Session session;

        /**
         * Entity name passed to session.createCriteria for every batch query.
         */
        private final String entity;

        /**
         * Null means no projection is set, so each query returns whole entities.
         */
        private ProjectionList projections;
        private String property;
        /**
         * Created on the first fetchMode call; a LinkedHashMap applies fetch modes in the order
         * their paths were first added.
         */
        private Map<String, FetchMode> fetchMap;
        private ResultTransformer resultTransformer;
        /**
         * Must be set before getList or getUnique, because splitForInConstraint reads its size; an
         * empty collection yields no batches, no query and an empty list.
         */
        private Collection<?> parameters;
        private Order order;
        /**
         * Null means no limit; a set value caps each batch query, so with 2500 parameters and
         * maxResults 10 the joined list can hold up to 30 rows.
         */
        private Integer maxResults = null;

        public HibernateCriteriaBuilder(Session session, String entity) {
                this.session = session;
                this.entity = entity;
        }

        public HibernateCriteriaBuilder<I> projections(ProjectionList projections) {
                this.projections = projections;
                return this;
        }

        public HibernateCriteriaBuilder<I> projections(Projection projection) {
                // Wraps the single projection in a new list, replacing any list set earlier.
                ProjectionList pList = Projections.projectionList();
                pList.add(projection);
                this.projections = pList;
                return this;
        }

        public HibernateCriteriaBuilder<I> property(String property) {
                this.property = property;
                return this;
        }

        public HibernateCriteriaBuilder<I> fetchMode(FetchMode fetchMode, String associationPath) {
                if (fetchMap == null) {
                        fetchMap = new LinkedHashMap<>();
                }
                // Giving the same path again replaces its mode but keeps its first position.
                fetchMap.put(associationPath, fetchMode);
                return this;
        }

        public HibernateCriteriaBuilder<I> resultTransformer(ResultTransformer resultTransformer) {
                this.resultTransformer = resultTransformer;
                return this;
        }

        public HibernateCriteriaBuilder<I> parameters(Collection<?> targetValues) {
                this.parameters = targetValues;
                return this;
        }

        public HibernateCriteriaBuilder<I> parameters(String[] items) {
                // Arrays.asList gives a fixed-size view backed by the array, so later changes to
                // the array show in the next query.
                this.parameters = Arrays.asList(items);
                return this;
        }

        public HibernateCriteriaBuilder<I> order(Order order) {
                this.order = order;
                return this;
        }

        public HibernateCriteriaBuilder<I> maxResults(int maxResults) {
                this.maxResults = maxResults;
                return this;
        }

        /**
         * Gets unique result
         *
         * @return The single entity, or null if there is none
         */
        public I getUnique() throws NonUniqueResultException {
                List<I> list = getList();
                // Compares references, not equals: the same instance found in several batches
                // counts as one result, so [a, a] returns a while [a, b] throws with size 2.
                int size = list.size();
                if (size == 0) {
                        return null;
                }
                I first = list.get(0);

                for (int i = 1; i < size; i++) {
                        if (list.get(i) != first) {
                                throw new NonUniqueResultException(list.size());
                        }
                }
                return first;
        }

        /**
         * Gets List of entities when there are multiple entries for something
         *
         * @return The list of entities
         */
        public List<I> getList() {
                List<I> list = Lists.newArrayList();
                // With 2500 parameters and a limit of 1000, this runs three queries over 1000,
                // 1000 and 500 values.
                for (List<?> batch : HibernateUtils.splitForInConstraint(parameters)) {
                        // A fresh Criteria per batch, so the order applies within each batch and
                        // the joined list is only sorted per batch.
                        Criteria criteria = session.createCriteria(entity);
                        criteria.add(HibernateUtils.createInConstraint(property, batch));
                        if (projections != null) {
                                criteria.setProjection(projections);
                        }
                        if (order != null) {
                                criteria.addOrder(order);
                        }
                        if (maxResults != null) {
                                criteria.setMaxResults(maxResults);
                        }
                        if (fetchMap != null) {
                                for (Map.Entry<String, FetchMode> entry : fetchMap.entrySet()) {
                                        criteria.setFetchMode(entry.getKey(), entry.getValue());
                                }
                        }
                        if (resultTransformer != null) {
                                criteria.setResultTransformer(resultTransformer);
                        }
                        list.addAll(criteria.list());
                }

                return list;
        }

        @Override
        public String toString() {
                StringBuilder builder = new StringBuilder();
                builder.append("HibernateCriteriaBuilder [");
                if (entity != null) {
                        builder.append("entity=").append(entity).append(", ");
                }
                if (projections != null) {
                        builder.append("projections=").append(projections).append(", ");
                }
                if (property != null) {
                        builder.append("property=").append(property).append(", ");
                }
                if (fetchMap != null) {
                        builder.append("fetchMap=").append(fetchMap).append(", ");
                }
                if (resultTransformer != null) {
                        builder.append("resultTransformer=").append(resultTransformer).append(", ");
                }
                if (parameters != null) {
                        builder.append("parameters=").append(parameters).append(", ");
                }
                if (order != null) {
                        builder.append("order=").append(order).append(", ");
                }
                if (maxResults != null) {
                        builder.append("maxResults=").append(maxResults);
                }
                builder.append("]");
                return builder.toString();
        }
}
