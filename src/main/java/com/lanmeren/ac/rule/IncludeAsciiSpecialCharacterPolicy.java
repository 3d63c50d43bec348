/*
 * Passes a secret holding at least one character below 256 that is not an ASCII letter or digit,
 * failing with EAC62005.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

public class IncludeAsciiSpecialCharacterPolicy extends PasswordPolicy {
	/**
	 * Only letters and digits are marked, so control characters, 127 and codes 128-255 also count,
	 * unlike the displayable policy.
	 */
	private static final boolean[] invalid = new boolean[256];

	static {
		for(int lc = 'a', uc='A', dc='0'; lc <= 'z';lc++, uc++, dc++) {
			if (dc <= '9') {
				invalid[dc] = true;
			}
			
			invalid[lc] = true;
			invalid[uc] = true;
		}
	}
	
	@Override
	public boolean isValid(char[] secret) {
		for(char ch:secret) {
			if ((ch & 0xffffff00) == 0) {
				if (!invalid[ch & 0xff]) {
					return true;
				}
			}
		}

		return false;
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.EAC62005;
	}
	
}
