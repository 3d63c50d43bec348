/*
 * Implements the access-details contract with JPA, where each lookup opens its own EntityManager
 * from the factory and closes it before returning. readAccessDetailsPO resolves the user first,
 * then finds the access-details entity by that user's useruid, and the get, update and delete
 * methods all start from it, so an unknown user throws before any write. Writes go through the
 * inherited create, update and delete.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.ACV;
import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JpaDaoImpl;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.po.trinity.AccessDetailsPO;
import com.lanmeren.ac.po.trinity.TrinityUserPO;

import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.TypedQuery;
import javax.persistence.criteria.CriteriaBuilder;
import javax.persistence.criteria.CriteriaQuery;
import javax.persistence.criteria.Root;

@ACV(version=2L)
public class ACAccessDetailsJpaDaoImpl extends JpaDaoImpl implements ACAccessDetailsDao{

	public ACAccessDetailsJpaDaoImpl(EntityManagerFactory factory) {
		super(factory);
	}

	/**
	 * Returns the first user whose userid matches, or throws AuthenticationDataException when none
	 * does; the entity is detached once the manager closes.
	 */
	private TrinityUserPO selectUserRecord(String userid) throws AuthenticationDataException{
		EntityManager em = factory.createEntityManager();
		try{
			CriteriaBuilder builder = em.getCriteriaBuilder();
			CriteriaQuery<TrinityUserPO> query = builder.createQuery(TrinityUserPO.class);
			Root<TrinityUserPO> root = query.from(TrinityUserPO.class);
			query.select(root);
			query.where(builder.equal(root.get("userid"), userid));
			TypedQuery<TrinityUserPO> typed = em.createQuery(query);
			List<TrinityUserPO> list = typed.getResultList();

			if(!list.isEmpty()){
				return list.get(0);
			}else{
				throw new AuthenticationDataException(new SQLException("user is not exist"));
			}

		}finally{
			em.close();
		}
	}

	/**
	 * Returns null when the user exists but has no access-details row.
	 */
	public AccessDetailsPO readAccessDetailsPO(String userid) throws AuthenticationDataException{
		TrinityUserPO user = selectUserRecord(userid);

		EntityManager em = factory.createEntityManager();	
		try{
			CriteriaBuilder builder = em.getCriteriaBuilder();
			CriteriaQuery<AccessDetailsPO> query = builder.createQuery(AccessDetailsPO.class);
			Root<AccessDetailsPO> root = query.from(AccessDetailsPO.class);
			query.select(root);
			query.where(builder.equal(root.get("useruid"), user.getUseruid()));
			TypedQuery<AccessDetailsPO> typed = em.createQuery(query);
			List<AccessDetailsPO> list = typed.getResultList();

			if(list.isEmpty()){
				return null;
			}else{
				return list.get(0);
			}


		}finally{
			em.close();
		}
	}

	/**
	 * A missing row yields a bare DTO holding only the userid.
	 */
	@Override
	public AccessDetailsDto getAccessDetails(String userid) throws AuthenticationDataException {
		AccessDetailsPO po = readAccessDetailsPO(userid);
		
		if(null == po){
			AccessDetailsDto dto = new AccessDetailsDto();
			dto.setUserid(userid);
			return dto;
		}else{
			return po.build(userid);
		}	
	}
	
	
	/**
	 * Upserts and writes the outcome into the caller's DTO as its persisted flag; a new entity
	 * takes its useruid from a second user lookup. Always returns 1, whether it created or
	 * updated.
	 */
	@Override
	public int updateAccessDetails(AccessDetailsDto dto) throws AuthenticationDataException {
		AccessDetailsPO po = readAccessDetailsPO(dto.getUserid());

		if(null == po){
			TrinityUserPO user = selectUserRecord(dto.getUserid());
			po= new AccessDetailsPO();
			po.setUseruid(user.getUseruid());
			dto.setPersisted(false);
		}else{
			dto.setPersisted(true);
		}

		po.setAccessts(null == dto.getAccessts() ? null : new Timestamp(dto.getAccessts()));
		po.setLastaccessts(null == dto.getLastaccessts() ? null : new Timestamp(dto.getLastaccessts()));
		po.setLocked(dto.getLocked());
		po.setResetcred(dto.getResetcred());
		po.setInvalidcredcnt(dto.getInvalidcredcnt());
		po.setAccesstoken(dto.getAccesstoken());
		po.setUpdatets(new Timestamp(dto.getUpdatets()));

		if(dto.isPersisted()){
			update( po);
		}else{
			create(po);
		}
		return 1;
	}

	/**
	 * Returns 0 when there is no row and 1 after deleting it.
	 */
	@Override
	public int deleteAccessDetails(String userid) throws AuthenticationDataException {
		AccessDetailsPO po = readAccessDetailsPO(userid);

		if(null == po){
			return 0;
		}else{		
			delete(po);
			return 1;
		}	
	}
	
}
