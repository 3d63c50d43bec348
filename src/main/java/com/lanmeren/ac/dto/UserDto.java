package com.lanmeren.ac.dto;

import java.util.ArrayList;
import java.util.List;

/**
 * A user of the product. The flags are read from the text columns, where only "1" means set.
 */
public class UserDto {

	private String userid;
	private String type;
	private boolean activate;
	private String createrByUseruid;
	private String ssoid;
	private boolean localAccount;
	private boolean onlyForExecution;
	private Long updatets;
	private List<RoleDto> roles = new ArrayList<>();

	/**
	 * @return the userid
	 */
	public String getUserid() {
		return userid;
	}

	/**
	 * @param userid
	 *            the userid to set
	 */
	public void setUserid(String userid) {
		this.userid = userid;
	}

	/**
	 * @return the type
	 */
	public String getType() {
		return type;
	}

	/**
	 * @param type
	 *            the type to set
	 */
	public void setType(String type) {
		this.type = type;
	}

	/**
	 * @return the activate
	 */
	public boolean isActivate() {
		return activate;
	}

	/**
	 * @param activate
	 *            the activate to set
	 */
	public void setActivate(boolean activate) {
		this.activate = activate;
	}

	/**
	 * @return the createrByUseruid
	 */
	public String getCreaterByUseruid() {
		return createrByUseruid;
	}

	/**
	 * @param createrByUseruid
	 *            the createrByUseruid to set
	 */
	public void setCreaterByUseruid(String createrByUseruid) {
		this.createrByUseruid = createrByUseruid;
	}

	/**
	 * @return the ssoid
	 */
	public String getSsoid() {
		return ssoid;
	}

	/**
	 * @param ssoid
	 *            the ssoid to set
	 */
	public void setSsoid(String ssoid) {
		this.ssoid = ssoid;
	}

	/**
	 * @return the localAccount
	 */
	public boolean isLocalAccount() {
		return localAccount;
	}

	/**
	 * @param localAccount
	 *            the localAccount to set
	 */
	public void setLocalAccount(boolean localAccount) {
		this.localAccount = localAccount;
	}

	/**
	 * @return the onlyForExecution
	 */
	public boolean isOnlyForExecution() {
		return onlyForExecution;
	}

	/**
	 * @param onlyForExecution
	 *            the onlyForExecution to set
	 */
	public void setOnlyForExecution(boolean onlyForExecution) {
		this.onlyForExecution = onlyForExecution;
	}

	/**
	 * @return the updatets
	 */
	public Long getUpdatets() {
		return updatets;
	}

	/**
	 * @param updatets
	 *            the updatets to set
	 */
	public void setUpdatets(Long updatets) {
		this.updatets = updatets;
	}

	/**
	 * @return the roles
	 */
	public List<RoleDto> getRoles() {
		return roles;
	}

	/**
	 * @param roles
	 *            the roles to set
	 */
	public void setRoles(List<RoleDto> roles) {
		this.roles = roles;
	}

	/**
	 * @param role
	 *            the role to add
	 */
	public void addRole(RoleDto role) {
		roles.add(role);
	}
}
