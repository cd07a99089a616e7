/*
 * Extends the role map DAO so that entities whose visibility is at or above ACTIVE_PUBLIC_MASK
 * pass the filter even without a matching role entry. Each loaded item is marked public when its
 * visibility supports the PUBLIC flag. Subclasses name the mapped visibility property.
 */
package com.torneno.rdbms.hb;

import com.torneno.security.HasVisibility;
import com.torneno.security.Visibility;
import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.auth.SecurityContext;

import java.util.LinkedHashSet;

import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.Restrictions;

/**
 * Used by any generic dao whose entities have a visibility, so that public
 * entities also pass the role map filter criteria.
 */
public abstract class GenericDaoWithVisibilityHbImpl<T extends HasRoleMap & HasVisibility, I> extends GenericDaoWithRoleMapHbImpl<T, I> {
    
    public GenericDaoWithVisibilityHbImpl(DaoContext daoContext) {
        super(daoContext);
    }

    @Override
    protected Criterion newFilterCriterion(SecurityContext securityContext, Role requiredRole, LinkedHashSet<Role> ascendingRoles) {
        Criterion newFilterCriterion = super.newFilterCriterion(securityContext, requiredRole, ascendingRoles);
        // The OR is applied after the base role and user-or-group criterion. For sysadmins
        // newFilterCriteria skips filtering entirely.
        return Restrictions.or(Restrictions.ge(getVisibilityProperty(), Visibility.ACTIVE_PUBLIC_MASK), newFilterCriterion);
    }    
    
    /**
     * This is the mapped property name that the ge comparison uses in the criteria.
     */
    protected abstract String getVisibilityProperty();

    @Override
    protected void setPublic(T item) {
    	boolean isPublic = Visibility.isSupported(item.getVisibility(), Visibility.VisibilityFlags.PUBLIC);
		item.setPublic(isPublic);
    }
}
