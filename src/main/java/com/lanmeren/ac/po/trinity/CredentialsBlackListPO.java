/*
 * A JPA entity for ac.credblklist, whose rows each hold a secret, its hash, a description and an
 * update time. The key comes from a database sequence when the row is inserted. build turns a
 * loaded row into a CredentialsBlackListDto.
 */
package com.lanmeren.ac.po.trinity;

import com.lanmeren.ac.dto.CredentialsBlackListDto;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;

@Entity
@Cacheable(value = false)
@Table(schema = "ac", name = "credblklist")
public class CredentialsBlackListPO implements Serializable {

	private static final long serialVersionUID = -7211267637823033316L;

	/**
	 * With allocationSize 1, each insert takes the next sequence value directly and no ids are
	 * reserved ahead. Until the row is persisted, the primitive key reads as 0.
	 */
	@Id
	@SequenceGenerator(name = "ac.credblklist_credblklistuid_seq", sequenceName = "ac.credblklist_credblklistuid_seq", allocationSize = 1)
	@GeneratedValue(strategy = GenerationType.SEQUENCE, generator = "ac.credblklist_credblklistuid_seq")
	@Column(nullable = false, updatable = false)
	private long credblklistuid;

	/**
	 * Lengths cap the secret at 128 characters and the hash at 256.
	 */
	@Column(nullable = false, length = 128)
	private String secret;

	@Column(nullable = false, length = 256)
	private String hash;

	@Column(nullable = false)
	private Timestamp updatets;

	@Column
	private String description;

	public long getCredblklistuid() {
		return credblklistuid;
	}

	public void setCredblklistuid(long credblklistuid) {
		this.credblklistuid = credblklistuid;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public Timestamp getUpdatets() {
		return updatets;
	}

	public void setUpdatets(Timestamp updatets) {
		this.updatets = updatets;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getHash() {
		return hash;
	}

	public void setHash(String hash) {
		this.hash = hash;
	}

	/**
	 * The generated key is not copied into the DTO.
	 */
	public CredentialsBlackListDto build() {
		CredentialsBlackListDto dto = new CredentialsBlackListDto();
		dto.setDescription(description);
		dto.setSecret(secret);
		dto.setHash(hash);
		// updatets is dereferenced without a null check, which relies on the non-null column being
		// set.
		dto.setUpdatets(updatets.getTime());
		return dto;
	}

}
