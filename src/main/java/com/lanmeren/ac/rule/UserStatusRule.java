/*
 * Passes users of type "R" even when locked; for other users only a locked access record fails,
 * and a null record passes.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.UserDto;

public class UserStatusRule implements Rule {

	public boolean isValid(UserDto user, AccessDetailsDto access) {
		if (null != user && "R".equals(user.getType())) {
			return true;
		}
		
		if (null != access) {
			if (access.isLocked()) {
				return false;
			}
		}
		
		return true;
	}
	
	@Override
	public RuleTypes getType() {
		return RuleTypes.GENERAL;
	}
}
