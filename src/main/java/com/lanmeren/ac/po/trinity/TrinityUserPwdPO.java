/*
 * A JPA entity for a stored user password entry, keyed by user id together with an update time.
 * build converts it to a CredentialsDto and parses the text timestamp into milliseconds.
 */
package com.lanmeren.ac.po.trinity;

import com.lanmeren.ac.dto.CredentialsDto;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;

@Entity
@Cacheable(value = false)
public class TrinityUserPwdPO implements Serializable {

	private static final long serialVersionUID = -5548276070067649362L;

	@Id
	@Column(name = "userid")
	private String userid;

	@Column(name = "secret")
	private String secret;

	/**
	 * The update time is kept as text, so it is only turned into a number when build runs.
	 */
	@Id
	@Column(name = "updatets")
	private String updatets;

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}

	public String getSecret() {
		return secret;
	}

	public void setSecret(String secret) {
		this.secret = secret;
	}

	public String getUpdatets() {
		return updatets;
	}

	public void setUpdatets(String updatets) {
		this.updatets = updatets;
	}

	public CredentialsDto build() {
		CredentialsDto dto = new CredentialsDto();
        dto.setUserid(userid);
        dto.setSecret(secret);
        // CredentialsDto.stringToMillis turns the text timestamp into epoch milliseconds.
        dto.setUpdateTimestamp(CredentialsDto.stringToMillis(updatets));

		return dto;
	}

}
