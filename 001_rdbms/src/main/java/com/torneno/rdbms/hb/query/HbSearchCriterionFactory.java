/*
 * Builds a Hibernate Criterion that searches an entity's name property for a term. The term goes
 * through the generic search-criteria factory first, and EntityCriteriaBuilder then translates the
 * result. The builder is given a query context whose metadata map holds only the name field.
 */
package com.torneno.rdbms.hb.query;

import com.torneno.common.query.GenericQuery;
import com.torneno.common.query.Query;
import com.torneno.common.query.SearchCriteriaProvider;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.type.external.QueryOptionsBuilder;
import com.torneno.type.external.teneoimpl.EntityCriteriaBuilder;
import com.torneno.type.external.teneoimpl.FieldMetadata;
import com.torneno.type.external.teneoimpl.QueryContext;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;

import java.util.HashSet;
import java.util.Map;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;

public final class HbSearchCriterionFactory {
  public static final String PROP_NAME = "name";
  public static final String PROP_ID = "id";

  private HbSearchCriterionFactory() {}

  public static Criterion getSearchByNameCriteria(Criteria initialCriteria, String queryString, PagingInfo pagingInfo, boolean startsWith,
      String entityName, Session session, String queryName) {
    SearchCriteriaProvider.SearchFields searchByName = new SearchCriteriaProvider.SearchFields().addStringField(PROP_NAME, startsWith);
    // The term is trimmed before matching, so surrounding spaces are dropped; a null queryString
    // throws NullPointerException here.
    com.torneno.common.query.Criteria criteriaForSearchingByName = SearchCriteriaProvider
        .getGenericSearchCriteriaFactory().prepareSearchCriteriaForTerm(searchByName, queryString.trim());
    Query pagedQueryByNameSearch = GenericQuery.builder().criteria(criteriaForSearchingByName).page(pagingInfo).build();

    // The map has one entry, so name is the only field the builder is told about.
    Map<String, FieldMetadata> dotNotationToFieldMetadata = ImmutableMap
        .of(PROP_NAME, new FieldMetadata(PROP_NAME, Lists.newArrayList(PROP_NAME), false, false, entityName, PROP_NAME));

    QueryContext queryContext = new QueryContext(queryName, entityName, PROP_ID, dotNotationToFieldMetadata, new HashSet<>());

    EntityCriteriaBuilder entityCriteriaBuilder = new EntityCriteriaBuilder(session, pagedQueryByNameSearch, new QueryOptionsBuilder().build(), queryContext);
    // The paging info reaches only the builder's constructor; the returned criterion is built from
    // the unpaged search criteria.
    return entityCriteriaBuilder.createCriterion(initialCriteria, criteriaForSearchingByName);
  }
}
