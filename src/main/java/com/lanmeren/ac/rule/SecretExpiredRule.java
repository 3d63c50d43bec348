/*
 * Treats the secret as expired from midnight starting the day after its last update plus the
 * setting in days; zero or less disables expiry.
 */
package com.lanmeren.ac.rule;

import java.util.Calendar;

public class SecretExpiredRule extends AuthenticateRule {

	public SecretExpiredRule(int configurationValue) {
		super(configurationValue);
	}

	@Override
	public boolean isValid(long lastCredentialsUpdateTimeInMillis) {
		if (configurationValue > 0) {
			Calendar now = Calendar.getInstance();
			Calendar expire = Calendar.getInstance();
			
			expire.setTimeInMillis(lastCredentialsUpdateTimeInMillis);
			// With 90 and an update on day D at 10:00, the secret stays valid until day D+91 at
			// 00:00, in the default time zone.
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
