/*
 * Loads and saves Hibernate entities that carry a role map, and tags each loaded entity with the
 * current user's effective role name and public flag. Read paths join-fetch roleMapEntries, then
 * pass the list through buildWithContext, which reads the user uuid and group uuids from the
 * security context once. Filter criteria keep rows where the user, matched by username, or one of
 * the user's groups holds an allowed role on the same role map entry; sysadmins are not filtered.
 * setRoleMap replaces an entity's map and reports whether the map, after both versions go through
 * the id binder, actually changed.
 */
package com.torneno.rdbms.hb;

import com.torneno.common.persistence.GenericDaoWithRoleMap;
import com.torneno.common.persistence.PropertiesSubset;
import com.torneno.common.query.Query;
import com.torneno.security.acl.HasRoleMap;
import com.torneno.security.acl.Role;
import com.torneno.security.acl.RoleMap;
import com.torneno.security.acl.RoleMapEntry;
import com.torneno.security.auth.SecurityContext;
import com.torneno.security.changelog.EntityRoleMapUpdateResult;
import com.torneno.security.user.service.KdbRdbmsIdBinder;
import com.torneno.suiteapi.common.Provider;
import com.torneno.suiteapi.common.paging.PagingInfo;
import com.google.common.collect.Sets;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import org.hibernate.Criteria;
import org.hibernate.FetchMode;
import org.hibernate.Session;
import org.hibernate.criterion.Criterion;
import org.hibernate.criterion.DetachedCriteria;
import org.hibernate.criterion.Junction;
import org.hibernate.criterion.Restrictions;

public class GenericDaoWithRoleMapHbImpl<T extends HasRoleMap, I> extends GenericDaoHbImpl<T, I> implements GenericDaoWithRoleMap<T, I> {

    /**
     * Starts as a fresh binder; setKdbRdbmsIdBinder can replace it, and setRoleMap uses it to
     * convert both the old and new maps before comparing them.
     */
    private KdbRdbmsIdBinder binder = new KdbRdbmsIdBinder();
    
    protected GenericDaoWithRoleMapHbImpl(DaoContext daoContext) {
        super(daoContext);
    }

    public GenericDaoWithRoleMapHbImpl(Class<T> persistentClass, DaoContext daoContext) {
        super(persistentClass, daoContext);
    }

    public void setKdbRdbmsIdBinder(KdbRdbmsIdBinder binder) {
        this.binder = binder;
    }

    /**
     * Adds a left join under the alias "roleMap" on the given alias's roleMapEntries, so entities
     * with no entries still match. The passed criteria is changed in place and returned.
     */
    protected DetachedCriteria createRoleMapEagerLoadingCriteria(DetachedCriteria dCrit, String alias) {
        dCrit.createAlias(alias+"."+"roleMapEntries", "roleMap", DetachedCriteria.LEFT_JOIN);
        return dCrit;
    }

    private Criteria buildRoleMapCriteria(){
        Session s = getSession();
        // A join fetch of a collection returns one row per entry, so without DISTINCT_ROOT_ENTITY
        // an entity with three entries would appear three times.
        return s.createCriteria(getEntityName())
                .setFetchMode("roleMapEntries", FetchMode.JOIN)
                .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);
    }
    
    /**
     * The security context is read once for the whole list. Items are changed in place, and the
     * returned list keeps the input order.
     */
    protected List<T> buildWithContext(List<T> list) {
		String userUuid = getSecurityContext().getUserRef().getUuid();
		Set<String> memberGroupUuids = getSecurityContext().getMemberGroupUuids();
		// A null group set is treated as empty, so retainAll in setUserRoleName always gets a
		// non-null argument.
		if(memberGroupUuids==null){ memberGroupUuids = Collections.<String>emptySet(); }
		List<T> listWithContext = new ArrayList<T>(list.size());
		for(T item : list) {
			setUserRoleName(item, userUuid, memberGroupUuids);
			setPublic(item);
			listWithContext.add(item);
		}
		return listWithContext;
	}

    
	protected void setUserRoleName(T item) {
		String userUuid = getSecurityContext().getUserRef().getUuid();
		Set<String> memberGroupUuids = getSecurityContext().getMemberGroupUuids();
		if(memberGroupUuids==null){ memberGroupUuids = Collections.<String>emptySet(); }
		setUserRoleName(item, userUuid, memberGroupUuids);
	}
    
    /**
     * Gathers the name of every entry role that lists the user directly or shares at least one
     * group with the user. Example: entry viewer lists the user and entry editor lists group g1,
     * of which the user is a member; the roles are then {viewer, editor}. Role.calculateRole
     * reduces these against item.getRoles(), and a null result leaves the user role name null.
     */
    protected void setUserRoleName(T item, String userUuid, Set<String> memberGroupUuids) {
		Set<String> roles = Sets.newHashSet();
		RoleMap roleMap = item.getRoleMap();
		if (roleMap!=null) {
			for(RoleMapEntry rme : roleMap.getEntries()) { 
				Set<String> userUuids = rme.getUserUuids();
				if(userUuids.contains(userUuid)) {
					roles.add(rme.getRole().getName());
					// The role is already counted, so the group check for this entry is skipped.
					continue;
				}
				// Copied first because retainAll would otherwise change the entry's own group set.
				HashSet<String> groupUuids = Sets.newHashSet(rme.getGroupUuids());
				groupUuids.retainAll(memberGroupUuids);
				if(!groupUuids.isEmpty()){
					roles.add(rme.getRole().getName());
				}
			}
		}
		
		String roleName = null;
		Role role = Role.calculateRole(roles, item.getRoles());
		if (role!=null) {
			roleName = role.getName();
		}
		item.setUserRoleName(roleName);
	}
    
    /**
     * By default nothing is public; the visibility subclass overrides this.
     */
    protected void setPublic(T item) {
    	item.setPublic(false);
    }
    
    
    public void evict(T e) {
        Session s = getSession();
        // Flushing first writes pending changes for e to the database, because evicting detaches e
        // and Hibernate would drop changes that were not yet flushed.
        s.flush();
        s.evict(e);
    }

    @Override
    public T createOrUpdate(T e) {
        e.discardRoleMap();
        return super.createOrUpdate(e);
    }
    
    @Override
    public List<T> getWithContext(Set<I> ids) {
    	// Null or empty ids give an immutable empty list without running a query.
    	if(ids != null && !ids.isEmpty()){
	        List<T> list = new HibernateCriteriaBuilder<T>(getSession(), getEntityName())
	        	.property("id").parameters(ids)
	        	.fetchMode(FetchMode.JOIN, "roleMapEntries")
	        	.resultTransformer(Criteria.DISTINCT_ROOT_ENTITY)
	        	.getList();
	        return buildWithContext(list);
	    }
        return Collections.emptyList();
    }
    
    @Override
    public List<T> getAllWithContext() {
        Criteria c = buildRoleMapCriteria();
        List<T> list = c.list();
        return buildWithContext(list);
    }
    
    @Override 
    public PropertiesSubset getColumnsByUuid(
            Role requiredRole,
            LinkedHashSet<Role> ascendingRoles,
            Set<String> uuids,
            PagingInfo pagingInfo,
            List<String> propertyNames) {

        // Providers are passed instead of finished criteria, so every get() builds a new Criteria
        // on the current session through the overridable factory methods.
        Provider<Criteria> filterCriteriaProvider = getFilterCriteriaProvider(requiredRole, ascendingRoles);
        Provider<Criteria> loadCriteriaProvider = getLoadCriteriaProvider();
        return super.getColumnsByUuid(filterCriteriaProvider, loadCriteriaProvider, uuids, pagingInfo, propertyNames);
    }

    protected Provider<Criteria> getFilterCriteriaProvider(Role requiredRole, LinkedHashSet<Role> ascendingRoles) {
        return new GenericDaoWithRoleMapFilterCriteriaProvider(requiredRole, ascendingRoles);
    }
    
    protected Provider<Criteria> getLoadCriteriaProvider() {
        return new GenericDaoWithRoleMapLoadCriteriaProvider();
    }

    @Override
    public PropertiesSubset query(Role requiredRole, LinkedHashSet<Role> ascendingRoles, Query query) {
        Provider<Criteria> filterCriteriaProvider = getFilterCriteriaProvider(requiredRole, ascendingRoles);
        Provider<Criteria> loadCriteriaProvider = getLoadCriteriaProvider();
        return super.query(filterCriteriaProvider, loadCriteriaProvider, query);
    }

    /**
     * Provides criteria for filtering data (eg 'where' clause)
     *
     * @param requiredRole  required role on objects that will be returned
     * @param ascendingRoles roles in order from least permissive to most permissive;
     *                          might be used when more permissive roles also allow access (for example, editors
     *                          also have viewer privileges)
     * @return criteria
     */
    protected Criteria newFilterCriteria(Role requiredRole, LinkedHashSet<Role> ascendingRoles) {
        // The aliases roleMapEntry, users and groups that newFilterCriterion refers to come from
        // this call.
        Criteria filterCriteria = newCriteriaWithJoinedRoleMapUsersAndGroups();
        SecurityContext secCtx = getSecurityContext();

        if (!secCtx.isSysAdmin()) {
            Criterion inRoleAndUserOrGroup = newFilterCriterion(secCtx, requiredRole, ascendingRoles);
            filterCriteria.add(inRoleAndUserOrGroup);
        }

        return filterCriteria;
    }

    /**
     * Collects role ids from ascendingRoles starting at requiredRole, so more permissive roles are
     * also accepted. Example: with [viewer, editor, admin] and required editor, only editor and
     * admin ids are allowed. If requiredRole is absent, every role is allowed.
     */
    protected Criterion newFilterCriterion(SecurityContext secCtx, Role requiredRole, LinkedHashSet<Role> ascendingRoles) {
        Set<Long> allowedRoleIds = new LinkedHashSet<Long>();
        for (Role r : ascendingRoles) {
            if (r.equals(requiredRole)) {
                allowedRoleIds.clear();
            }
            allowedRoleIds.add(r.getId());
        }

        // The user matches directly by username or through any group they belong to (none when
        // the context has no groups).
        Junction inUserOrGroup = Restrictions.disjunction()
                .add(Restrictions.eq("users.username", secCtx.getUserRef().getUsername()));
        // With no groups, only the username clause applies, so no empty IN constraint is built.
        if (secCtx.getMemberGroupUuids() != null && !secCtx.getMemberGroupUuids().isEmpty()) {
            inUserOrGroup.add(HibernateUtils.createInConstraint("groups.uuid", secCtx.getMemberGroupUuids()));
        }

        // The users and groups aliases both join from the same roleMapEntry alias. The allowed
        // role must therefore be held by the matched user or group on that same entry, not merely
        // somewhere in the map.
        Junction inRoleAndUserOrGroup = Restrictions.conjunction()
                .add(HibernateUtils.createInConstraint("roleMapEntry.role.id", allowedRoleIds))
                .add(inUserOrGroup);
        return inRoleAndUserOrGroup;
    }

    /**
     * Inheriting classes may need a different criteria when loading after
     * query by uuids has succeeded
     * 
     * @return criteria
     */
    protected Criteria newLoadCriteria() {
        return newCriteriaWithJoinedRoleMapUsersAndGroups();
    }
    
    @Override
    public List<T> getAllWithContext(Role requiredRole, LinkedHashSet<Role> ascendingRoles, PagingInfo pi) {
        Criteria filterCriteria = newFilterCriteria(requiredRole, ascendingRoles);
        Criteria loadCriteria = newLoadCriteria();
        // Filtering picks the rows, paging applies, and the load criteria then fetch the entities
        // with their joins before buildWithContext tags them.
        List<T> results = getPagedByCriteria(filterCriteria, pi, true, loadCriteria, true);
        return buildWithContext(results);
    }
    
    private Criteria newCriteriaWithJoinedRoleMapUsersAndGroups() {
        Session s = getSession();
        Criteria c = s.createCriteria(getEntityName())
                .setFetchMode("roleMapEntries", FetchMode.JOIN)
                .setResultTransformer(Criteria.DISTINCT_ROOT_ENTITY);

        // Left joins keep entries that have no users or no groups. Renaming these aliases breaks
        // the property paths used in newFilterCriterion.
        c.createAlias("roleMapEntries", "roleMapEntry", Criteria.LEFT_JOIN)
            .createAlias("roleMapEntry"+".users", "users", Criteria.LEFT_JOIN)
            .createAlias("roleMapEntry"+".groups", "groups", Criteria.LEFT_JOIN);
        return c;
    }

    @Override
    public void deleteAll() {
        Session s = getSession();
        // Each entity is deleted through the session one at a time, so mapped cascades apply. The
        // flush then runs the deletes at once instead of at commit.
        List<T> all = getAll();
        for (T item : all) {
            s.delete(item);
        }
        s.flush();
    }


    @Override
    public EntityRoleMapUpdateResult setRoleMap(T e, RoleMap roleMap) {
        updateAuditInfo(e);
        
        RoleMap prevRdbmsRoleMap = e.getRoleMap();
        // The old map must be read and converted before e.setRoleMap, because afterwards
        // e.getRoleMap returns the new map.
        RoleMap previousRoleMap = binder.bindRoleMapFromRdbmsToK(prevRdbmsRoleMap);
        
        e.setRoleMap(roleMap);
        
        getSession().update(e);
        
        // A null new map stays null instead of going through the binder.
        RoleMap kRoleMap = (roleMap == null) ? null : binder.bindRoleMapFromRdbmsToK(roleMap);
        boolean hasUpdated = !RoleMap.equalDataCheck().equivalent(previousRoleMap, kRoleMap);
        
        EntityRoleMapUpdateResult updateResult = new EntityRoleMapUpdateResult();
        updateResult.setHasUpdated(hasUpdated);
        // The before and after maps are set on the result only when they differ; otherwise only
        // hasUpdated=false is reported.
        if(hasUpdated){
            updateResult.setPreviousRoleMap(previousRoleMap);
            updateResult.setNewRoleMap(kRoleMap);
        }
        return updateResult;
    }

    /**
     * Keeps the role arguments so that each get() calls newFilterCriteria again, which means
     * subclass overrides such as the visibility one apply.
     */
    private class GenericDaoWithRoleMapFilterCriteriaProvider implements Provider<Criteria> {
        Role requiredRole;
        LinkedHashSet<Role> ascendingRoles;
        
        GenericDaoWithRoleMapFilterCriteriaProvider(
                Role requiredRole,
                LinkedHashSet<Role> ascendingRoles) {
            this.requiredRole = requiredRole;
            this.ascendingRoles = ascendingRoles;
        }
        
        @Override
        public Criteria get() {
            return newFilterCriteria(requiredRole, ascendingRoles);
        }
    }

    /**
     * Provides the criteria used to load the entities, with their role map users and groups joined.
     */
    public class GenericDaoWithRoleMapLoadCriteriaProvider implements Provider<Criteria> {
        @Override
        public Criteria get() {
            return newLoadCriteria();
        }
    }
}
