/*
 * A JPA entity for a user's row in ac.accessdetails, which holds access times, lock and reset
 * flags, the invalid-credential count and an access token. Getters and setters expose the columns.
 * build copies the row into an AccessDetailsDto, turning Timestamps into epoch milliseconds and
 * adding a caller-supplied user id.
 */
package com.lanmeren.ac.po.trinity;

import com.lanmeren.ac.dto.AccessDetailsDto;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Cacheable(value = false)
@Table(schema = "ac", name = "accessdetails")
public class AccessDetailsPO implements Serializable {

	private static final long serialVersionUID = -8251647663078595399L;

	/**
	 * The key is a 36-character user uid; it cannot be null and is never changed by updates.
	 */
	@Id
	@Column(nullable = false, updatable = false, length = 36)
	private String useruid;

	@Column(nullable = true)
	private Timestamp accessts;

	@Column(nullable = true)
	private Timestamp lastaccessts;

	/**
	 * Primitive shorts read as 0 when unset, so a fresh entity starts unlocked with no reset and a
	 * zero count, if 0 means that.
	 */
	@Column
	private short locked;

	@Column
	private short resetcred;

	@Column
	private short invalidcredcnt;

	@Column
	private String accesstoken;

	@Column(nullable = false)
	private Timestamp updatets;

	public String getUseruid() {
		return useruid;
	}

	public void setUseruid(String useruid) {
		this.useruid = useruid;
	}

	public Timestamp getAccessts() {
		return accessts;
	}

	public void setAccessts(Timestamp accessts) {
		this.accessts = accessts;
	}

	public Timestamp getLastaccessts() {
		return lastaccessts;
	}

	public void setLastaccessts(Timestamp lastaccessts) {
		this.lastaccessts = lastaccessts;
	}

	public short getLocked() {
		return locked;
	}

	public void setLocked(short locked) {
		this.locked = locked;
	}

	public short getResetcred() {
		return resetcred;
	}

	public void setResetcred(short resetcred) {
		this.resetcred = resetcred;
	}

	public short getInvalidcredcnt() {
		return invalidcredcnt;
	}

	public void setInvalidcredcnt(short invalidcredcnt) {
		this.invalidcredcnt = invalidcredcnt;
	}

	public String getAccesstoken() {
		return accesstoken;
	}

	public void setAccesstoken(String accesstoken) {
		this.accesstoken = accesstoken;
	}

	public Timestamp getUpdatets() {
		return updatets;
	}

	public void setUpdatets(Timestamp updatets) {
		this.updatets = updatets;
	}

	/**
	 * The entity stores only useruid, so the caller supplies the user id for the DTO.
	 */
	public AccessDetailsDto build(String userid) {
		AccessDetailsDto dto = new AccessDetailsDto();
		dto.setUserid(userid);
		// A null access time stays null in the DTO rather than becoming 0.
		dto.setAccessts(null == accessts ? null : accessts.getTime());
		dto.setLastaccessts(null == lastaccessts ? null : lastaccessts.getTime());
		dto.setLocked(locked);
		dto.setResetcred(resetcred);
		dto.setInvalidcredcnt(invalidcredcnt);
		dto.setAccesstoken(accesstoken);
		// A missing updatets becomes 0 instead of null, unlike the two access times above.
		dto.setUpdatets(null == updatets ? 0 : updatets.getTime());
		// Marks the DTO as coming from a stored row.
		dto.setPersisted(true);
		return dto;
	}

}
