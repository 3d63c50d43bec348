package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.dto.CredentialsDto;

import java.util.Calendar;

/*
 * Secrets cannot be changed for the number of days specified, from the time the
 * last secret was set.
 */
public class NoModificationPolicy extends PasswordPolicy {
	private Calendar limitDate = Calendar.getInstance();
	
	/**
	 * Null credentials start from epoch 0, so the limit lies far in the past and changes are
	 * allowed.
	 */
	public NoModificationPolicy(CredentialsDto credentials, int days) {
		if (null != credentials) {
			limitDate.setTimeInMillis(credentials.getUpdateTimestamp());
		} else {
			limitDate.setTimeInMillis(0l);
		}
		
		
		limitDate.add(Calendar.DATE, days);
		// The limit is the end of day N after the last update. With 1 day and an update Monday
		// 10:00, changes open Wednesday 00:00.
		limitDate.set(Calendar.HOUR_OF_DAY, 23);
		limitDate.set(Calendar.MINUTE, 59);
		limitDate.set(Calendar.SECOND, 59);
		limitDate.set(Calendar.MILLISECOND, 999);
	}
	
	@Override
	public boolean isValid(char[] secret) {
		return Calendar.getInstance().after(limitDate);
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.EAC62009;
	}
}
