/*
 * Passes until midnight starting the day after last access plus the setting in days, in the
 * default time zone; zero or less disables the check.
 */
package com.lanmeren.ac.rule;

import java.util.Calendar;

public class NoAccessDaysRule extends AuthenticateRule {
	
	public NoAccessDaysRule(int configurationValue) {
		super(configurationValue);
	}
	

	public boolean isValid(final long lastAccessTimeInMillis) {
		if (configurationValue > 0) {
			Calendar now = Calendar.getInstance();
			Calendar expire = Calendar.getInstance();
			
			expire.setTimeInMillis(lastAccessTimeInMillis);
			// Adding one extra day and zeroing the time gives that midnight: with 3 and access on
			// day D at 15:00, access stays valid until day D+4 at 00:00.
			expire.add(Calendar.DATE, (configurationValue + 1));
			expire.set(Calendar.HOUR_OF_DAY, 0);
			expire.set(Calendar.MINUTE, 0);
			expire.set(Calendar.SECOND, 0);
			expire.set(Calendar.MILLISECOND, 0);
			
			return now.before(expire);
		}
		
		return true;
	}

}
