package com.torneno.rdbms.hb.query;

import com.torneno.common.query.Filter;
import com.torneno.common.query.GenericFilter;
import com.torneno.common.query.GenericQuery;
import com.torneno.core.expr.portable.Type;
import com.torneno.suiteapi.type.TypedValue;
import com.torneno.type.AppianTypeLong;
import com.google.common.collect.ImmutableSet;
import com.google.common.collect.Lists;

import java.sql.Timestamp;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.criterion.Criterion;
import org.hibernate.metadata.ClassMetadata;

/** Converts the lowest level conditions - Filters - into basic Hibernate Criterion. 
 *  
 * In addition, converts the filter's value based on the property type as defined in supplied {@link ClassMetadata}. 
 *   - Timestamps are converted to Long type for Long properties
 *   - Long values are converted to Booleans for Boolean properties
 *   - Arrays are converted to Lists
 */
public class FilterToCriterionConverterTvImpl implements CriterionFactory.FilterToCriterionConverter<TypedValue>{
  
  /** {@link ClassMetadata} to determine the data type of the domain column */ 
  private final ClassMetadata classMetadata;
  
  /**
   * The metadata must describe the entity being queried, because property types are looked up by
   * filter field name.
   */
  public FilterToCriterionConverterTvImpl(ClassMetadata classMetadata) {
    this.classMetadata = classMetadata;
  }

  /** 
   * Type ids of the typed values that can be converted into filter operands. 
   */
  private static Set<Long> supportedTypeIds = ImmutableSet.<Long>builder()
  .add(AppianTypeLong.INTEGER, AppianTypeLong.LIST_OF_INTEGER, AppianTypeLong.BOOLEAN, AppianTypeLong.TIMESTAMP, AppianTypeLong.LIST_OF_TIMESTAMP, AppianTypeLong.STRING, AppianTypeLong.LIST_OF_STRING, AppianTypeLong.TEMPO_FEED, AppianTypeLong.LIST_OF_TEMPO_FEED)
  .build();    

  
  @Override
  public Criterion fromFilter(Criteria criteria,  Filter<TypedValue> filter) {
    String field = filter.getField(); 
    //TODO nullcheck to avoid NPE if this method is used outside of queryEntity calls
    Object object = filter.getOperator().requiresArg() ? convertToCorrectType(field, filter.getValue()) : null;
    Filter<Object> objectFilter = GenericQuery.GenericBuilder.FilterOpLiteral.filter(field, filter.getOperator(), object);
    
    // IS_NULL and NOT_NULL take no operand, so the mapping tells whether the property is
    // many-valued (a collection) for them.
    return CriterionBuilder.createRestriction(field, (GenericFilter) objectFilter,
        filter.getOperator().requiresArg() ? object instanceof List<?> : classMetadata.getPropertyType(field).isCollectionType()); 
  }
  
  private Object convertToCorrectType(String propertyName, TypedValue typedValue) {
    Long instanceType = typedValue.getInstanceType();
    if(!supportedTypeIds.contains(instanceType)){
      throw new IllegalArgumentException("Unsupported Type Id: " + instanceType);
    }
    
    // The Hibernate property type, not the typed value's type, decides which conversion is
    // applied.
    Class<?> returnedClass = classMetadata.getPropertyType(propertyName).getReturnedClass();
    Object value = typedValue.getValue();
    if (returnedClass == Long.class ) {
      if (value instanceof Timestamp) {
        // Timestamps stored in Long columns are compared as epoch milliseconds.
        value = ((Timestamp)value).getTime();
      } else if (value instanceof Timestamp[]) {
        Timestamp[] values = (Timestamp[])value;
        Long[] result = new Long[values.length];
        for (int i = 0; i < values.length; i++) {
            result[i] =  values[i].getTime();
        }
        value = result;
      }
    } else if (returnedClass == Boolean.class) {
      if (value instanceof Long) {
        // A Long is true only when it equals Type.BOOLEAN_TRUE; every other number becomes false.
        value = (Type.BOOLEAN_TRUE == ((Long)value).longValue());
      }
    }
         
    // A null value throws here. Arrays become Lists because CriterionBuilder casts IN, NOT_IN and
    // BETWEEN operands to Collection.
    if (value.getClass().isArray()) {
      // The (Object[]) cast fails for primitive arrays, so only object arrays can be converted.
      return Lists.newArrayList((Object[])value);
    }
    return value;
  }
  
}
