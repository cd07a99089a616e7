/*
 * Pages through the rows of one entity. With fromTs set, it covers the rows whose last-modified
 * value lies in a window starting at fromTs; with fromTs null, it covers every row up to the
 * largest identifier found on the first query. The sort is chosen statically before the superclass
 * is constructed and is converted once into a Hibernate Order. getPage then builds a fresh
 * Criteria for each page from the window or the cached maximum id, the sort, and the paging offset
 * and size.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.collect.PageIterator;
import com.torneno.common.search.EntityMetadata;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.torneno.suiteapi.common.paging.SortInfo;

import java.sql.Timestamp;
import java.util.Date;
import java.util.List;

import org.hibernate.Criteria;
import org.hibernate.Session;
import org.hibernate.criterion.Order;
import org.hibernate.criterion.Projections;
import org.hibernate.criterion.Restrictions;

public class UpdatesIteratorHbImpl<T> extends AbstractPageIterator<T> implements PageIterator<T> {

  private final EntityMetadata entityMd;
  private final Timestamp fromTs;
  private final Timestamp toTs;
  private final HbSessionProvider sp;

  private final Order hibernateSort;
  /**
   * The defaults give half-open windows (from, to]: with from=10 and to=20, a numeric column
   * matches values above 10 up to 20. A following window from 20 to 30 matches values above 20 up
   * to 30, so adjacent windows neither repeat nor skip a boundary row.
   */
  private boolean isFromInclusive = false;
  private boolean isToInclusive = true;
  /**
   * Largest identifier, fetched lazily and then reused, so later pages share one upper bound.
   */
  private Object maxId;

  public UpdatesIteratorHbImpl(EntityMetadata entityMd, Timestamp fromTs, Timestamp toTs, int batchSize, HbSessionProvider sp) {
    super(getSort(entityMd, fromTs), batchSize);
    this.entityMd = entityMd;
    this.fromTs = fromTs;
    this.toTs = toTs;
    this.sp = sp;
    this.hibernateSort = getHibernateSort(getSortParams());
  }

  /**
   * Static because it runs inside the super(...) call. Without fromTs, rows are ordered by
   * identifier, otherwise by last-modified value. A missing property name for the chosen mode
   * fails fast with IllegalArgumentException.
   */
  private static SortInfo getSort(EntityMetadata entityMd, Timestamp fromTs) {
    if (fromTs == null) {
      String idPropName = entityMd.getIdentifierPropertyName();
      if (idPropName == null || idPropName.length() == 0) {
        throw new IllegalArgumentException("The entity must have an identifier property. entityMd=" + entityMd);
      }
      return SortInfo.asc(idPropName);
    }

    String lastModifiedPropName = entityMd.getLastModifiedPropertyName();
    if (lastModifiedPropName == null || lastModifiedPropName.length() == 0) {
      throw new IllegalArgumentException("The entity must have a \"last modified\" property. entityMd=" + entityMd);
    }
    return SortInfo.asc(lastModifiedPropName);
  }

  private static Order getHibernateSort(SortInfo sortInfo) {
    String propName = sortInfo.getField();
    return sortInfo.isAscending() ? Order.asc(propName) : Order.desc(propName);
  }

  public Timestamp getFromTs() {
    return fromTs;
  }

  public boolean isFromInclusive() {
    return isFromInclusive;
  }

  public void setFromInclusive(boolean isFromInclusive) {
    this.isFromInclusive = isFromInclusive;
  }

  public boolean isToInclusive() {
    return isToInclusive;
  }

  public void setToInclusive(boolean isToInclusive) {
    this.isToInclusive = isToInclusive;
  }

  @SuppressWarnings("unchecked")
  @Override
  protected List<T> getPage(PagingInfo pagingParams) {
    Criteria c = sp.getSession().createCriteria(entityMd.getEntityName());
    if (fromTs != null) {
      String lastModPropName = entityMd.getLastModifiedPropertyName();
      if (isFromInclusive) {
        c.add(Restrictions.ge(lastModPropName, getModTsValue(fromTs)));
      } else {
        c.add(Restrictions.gt(lastModPropName, getModTsValue(fromTs)));
      }
      // toTs only applies when fromTs is set; in identifier mode it is ignored.
      if (toTs != null) {
        if (isToInclusive) {
          c.add(Restrictions.le(lastModPropName, getModTsValue(toTs)));
        } else {
          c.add(Restrictions.lt(lastModPropName, getModTsValue(toTs)));
        }
      }
    } else if (getMaxId() != null) {
      c.add(Restrictions.le(entityMd.getIdentifierPropertyName(), getMaxId()));
    }
    c.addOrder(hibernateSort);
    // A start index of 0 leaves the offset unset, and a negative batch size leaves the row count
    // unlimited.
    if (pagingParams.getStartIndex() > 0) {
      c.setFirstResult(pagingParams.getStartIndex());
    }
    if (pagingParams.getBatchSize() > -1) {
      c.setMaxResults(pagingParams.getBatchSize());
    }
    return c.list();
  }

  /**
   * Matches the bound to the property type: a numeric column is compared with the timestamp's
   * epoch milliseconds, a Date column with the Timestamp itself, and any other type is rejected.
   */
  protected Object getModTsValue(Timestamp ts) {
    Class<?> lastModifiedPropertyClass = entityMd.getLastModifiedPropertyClass();
    if (Number.class.isAssignableFrom(lastModifiedPropertyClass)) {
      return ts.getTime(); // simply return a "long" value
    } else if (Date.class.isAssignableFrom(lastModifiedPropertyClass)) {
      return ts; // Hibernate should figure out how to handle this value/column
    } else {
      throw new UnsupportedOperationException("The \"last modified\" property type must be either numeric or temporal; the class must be (or must extend from) Number or Date. entityMd=" + entityMd);
    }
  }

  private Object getMaxId() {
    if (this.maxId == null) {
      Session s = sp.getSession();
      String idPropName = entityMd.getIdentifierPropertyName();
      Criteria c = s.createCriteria(entityMd.getEntityName());
      c.setProjection(Projections.max(idPropName));
      this.maxId = c.uniqueResult();
    }
    return this.maxId;
  }

  @Override
  public String toString() {
    // Prints the active bound, for example a window as "from < target <= to" with each timestamp
    // followed by its milliseconds; maxId appears only after a query has cached it.
    StringBuilder sb = new StringBuilder("UpdatesIteratorHbImpl[");
    if (fromTs != null) {
      sb.append(tsToString(fromTs))
        .append(isFromInclusive ? " <= " : " < ")
        .append("target");
      if (toTs != null) {
        sb.append(isToInclusive ? " <= " : " < ")
          .append(tsToString(toTs));
      }
    } else if (maxId != null) {
      sb.append("maxId=").append(maxId);
    }
    sb.append(", entityMd=")
      .append(entityMd)
      .append("]");
    return sb.toString();
  }

  private static String tsToString(Timestamp ts) {
    return ts + (ts == null ? "" : " (" + ts.getTime() + ")");
  }
}
