/*
 * Provides the same user lookups as the JDBC variant through JPA criteria queries. Each query
 * opens its own EntityManager and closes it in a finally block. toUserDto therefore reads fields
 * from entities that are no longer managed, then runs a separate role-member query for each user.
 * getAllUsers loads every user through the inherited readAll and maps each one the same way.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.dao.JpaDaoImpl;
import com.lanmeren.ac.dto.RoleDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.po.trinity.TrinityRolememberPO;
import com.lanmeren.ac.po.trinity.TrinityUserPO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Predicate;
import javax.persistence.criteria.Root;

public class TrinityUserJpaDaoImpl extends JpaDaoImpl implements TrinityUserDao {

    public TrinityUserJpaDaoImpl(EntityManagerFactory factory) {
        super(factory);
    }

    /**
     * 
     * reads the user matching the ID.
     * 
     * @param userid
     *            the user ID
     * 
     * @return the first user PO matching the ID or null
     */
    private TrinityUserPO read(String userid) {
        // A fresh EntityManager per call means no persistence context is shared between this query
        // and the role query that toUserDto runs afterwards.
        EntityManager em = this.factory.createEntityManager();
        try {
            CriteriaBuilder builder = em.getCriteriaBuilder();
            CriteriaQuery<TrinityUserPO> query = builder.createQuery(TrinityUserPO.class);
            Root<TrinityUserPO> root = query.from(TrinityUserPO.class);
            Predicate useridPredicate = builder.equal(root.get("userid"), userid);
            // Wrapping a single predicate in and() is equivalent to the predicate itself. No
            // ordering is set, so when several rows share a user ID, which one list.get(0) returns
            // is left to the database.
            query.select(root).where(builder.and(useridPredicate));
            List<TrinityUserPO> list = em.createQuery(query).getResultList();
            if (list.isEmpty()) {
                return null;
            } else {
                return list.get(0);
            }
        } finally {
            em.close();
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanmeren.ac.dao.trinity.TrinityUserDao#getUser(java.lang.String)
     */
    @Override
    public UserDto getUser(String userid) {
        // No checked exception is declared here. Failures from the persistence provider propagate
        // unchanged instead of being wrapped in AuthenticationDataException.
        TrinityUserPO po = this.read(userid);
        if (null == po) {
            return null;
        }
        return toUserDto(po);
    }

    /**
     * transfers TrinityUserPO to UserDto
     * 
     * @param po
     *            TrinityUserPO to be transfered.
     * @return fully populated UserDto
     */
    private UserDto toUserDto(TrinityUserPO po) {
        UserDto dto = new UserDto();
        dto.setUserid(po.getUserid());
        dto.setType(po.getUsertype());
        // Only the exact string "1" maps to true; null or any other value gives false, matching
        // the JDBC mapping.
        dto.setActivate("1".equals(po.getActivate()));
        dto.setCreaterByUseruid(po.getCreateduseruid());
        dto.setSsoid(po.getSsoid());
        dto.setLocalAccount("1".equals(po.getLocalaccount()));
        dto.setOnlyForExecution("1".equals(po.getOnlyforexecution()));
        // A null LASTUPDATETIME leaves updatets null, as in the JDBC variant.
        dto.setUpdatets(null == po.getLastupdatetime() ? null : po.getLastupdatetime().getTime());
        // The role lookup uses the internal user UID, not the user ID. When it finds no rows,
        // addRole is never called.
        List<TrinityRolememberPO> list = readRolemember(po.getUseruid());
        for (TrinityRolememberPO rolemember : list) {
            dto.addRole(toRoleDto(rolemember));
        }

        return dto;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.lanmeren.ac.dao.trinity.TrinityUserDao#getAllUsers()
     */
    @Override
    public List<UserDto> getAllUsers() {
        // Issues one query for all users plus one role-member query per user.
        List<TrinityUserPO> list = this.readAll(TrinityUserPO.class);
        List<UserDto> users = new ArrayList<>();
        for (TrinityUserPO po : list) {
            users.add(this.toUserDto(po));
        }
        return users;
    }

    private List<TrinityRolememberPO> readRolemember(String useruid) {
        EntityManager em = this.factory.createEntityManager();
        try {
            CriteriaBuilder builder = em.getCriteriaBuilder();
            CriteriaQuery<TrinityRolememberPO> query = builder.createQuery(TrinityRolememberPO.class);
            Root<TrinityRolememberPO> root = query.from(TrinityRolememberPO.class);
            Predicate useruidPredicate = builder.equal(root.get("useruid"), useruid);
            query.select(root).where(builder.and(useruidPredicate));
            List<TrinityRolememberPO> list = em.createQuery(query).getResultList();
            // The empty-list fallback below is reached only when the provider returns null; an
            // exception skips it.
            if (null != list) {
                return list;
            }
        } finally {
            em.close();
        }
        return Collections.emptyList();
    }

    /**
     * Only the role UID is copied; the user UID stored on the role-member row is dropped.
     */
    private RoleDto toRoleDto(TrinityRolememberPO po) {
        RoleDto role = new RoleDto();
        role.setRoleuid(po.getRoleuid());
        return role;
    }
}
