/*
 * Reports whether a user holds one of the two role uids in the constants, but only when the
 * AZ_SUPPORT setting is above zero; it is a GENERAL rule.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.RoleDto;
import com.lanmeren.ac.dto.UserDto;

public class AuthorizationRule implements Rule {
	private static final String ROLE_ADMINISTRATOR = "ROLE1";
	private static final String ROLE_ACCOUNT_MANAGER = "ROLE5";
	
	public boolean isAdministratorRole(AuthenticationConfigDto config, UserDto user) {
		int support = config.getConfigSettings(ConfigSettings.AZ_SUPPORT);
		
		if (support > 0) {
			for(final RoleDto role:user.getRoles()) {
				// Role uids are upper-cased and trimmed first, so " role5 " becomes "ROLE5" and
				// matches; the first matching role returns true.
				String roleuid = role.getRoleuid().toUpperCase().trim();

				if (ROLE_ADMINISTRATOR.equals(roleuid)) {
					return true;
				}
				if(ROLE_ACCOUNT_MANAGER.equals(roleuid)) {
					return true;
				}
			}			
		}
		
		return false;
	}
	
	@Override
	public RuleTypes getType() {
		return RuleTypes.GENERAL;
	}
}
