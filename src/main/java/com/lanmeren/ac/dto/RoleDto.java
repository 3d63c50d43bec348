package com.lanmeren.ac.dto;

public class RoleDto {

	private String roleuid;

	/**
	 * @return the roleuid
	 */
	public String getRoleuid() {
		// A null roleuid reads as an empty string.
		return roleuid == null ? "" : roleuid;
	}

	/**
	 * @param roleuid
	 *            the roleuid to set
	 */
	public void setRoleuid(String roleuid) {
		this.roleuid = roleuid;
	}
}
