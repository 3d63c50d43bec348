/*
 * JPA entity for a row of public.trinityuser. It has only getters, and JPA fills the fields
 * directly. The flags are kept as text columns, not booleans, so callers convert them.
 * @Cacheable(false) keeps each read tied to the table.
 */
package com.lanmeren.ac.po.trinity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * A user row in public.trinityuser, read only, with second-level caching disabled.
 */
@Entity
@Cacheable(false)
@Table(schema = "public", name = "trinityuser")
public class TrinityUserPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	@Column(nullable = false, length = 36)
	private String useruid;

	private String userid;

	private String usertype;

	private String activate;

	private String createduseruid;

	private String ssoid;

	private String localaccount;

	private String onlyforexecution;

	/**
	 * Kept as a Timestamp; callers needing epoch milliseconds call getTime on it.
	 */
	private Timestamp lastupdatetime;

	public String getUseruid() {
		return useruid;
	}

	public String getUserid() {
		return userid;
	}

	public String getUsertype() {
		return usertype;
	}

	public String getActivate() {
		return activate;
	}

	public String getCreateduseruid() {
		return createduseruid;
	}

	public String getSsoid() {
		return ssoid;
	}

	public String getLocalaccount() {
		return localaccount;
	}

	public String getOnlyforexecution() {
		return onlyforexecution;
	}

	public Timestamp getLastupdatetime() {
		return lastupdatetime;
	}

}
