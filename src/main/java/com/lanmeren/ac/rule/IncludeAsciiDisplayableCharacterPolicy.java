/*
 * Passes a secret holding at least one printable ASCII character that is neither a letter nor a
 * digit, failing with EAC62006.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;

public class IncludeAsciiDisplayableCharacterPolicy extends PasswordPolicy {
	/**
	 * Codes 0-31, 127-255, letters and digits are marked as not counting, leaving 32-47, 58-64,
	 * 91-96 and 123-126, space included.
	 */
	private static final boolean[] invalid = new boolean[256];

	static {
		for(int ct = 0; ct <= 31; ct++) {
			invalid[ct] = true;
		}
		
		for(int lc = 'a', uc='A', dc='0'; lc <= 'z';lc++, uc++, dc++) {
			if (dc <= '9') {
				invalid[dc] = true;
			}
			
			invalid[lc] = true;
			invalid[uc] = true;
		}
		
		for(int ct = 127; ct < invalid.length; ct++) {
			invalid[ct] = true;
		}
	}
	
	@Override
	public boolean isValid(char[] secret) {
		for(char ch:secret) {
			// Characters above 255 are skipped, so only the table decides.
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
		return ErrorCodes.EAC62006;
	}
	
}
