package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.dto.CredentialsDto;

/* Secrets such as passwords must not have been used in any of the previous 
 * <cycle> number of secrets used ) */
public class NoDuplicationPolicy extends PasswordPolicy {
	private final int cycle;
	
	public NoDuplicationPolicy(int cycle) {
		this.cycle = cycle < 1 ? 1 : cycle;
	}
	
	/**
	 * Checks only the first cycle entries, so list order decides which count. An empty list
	 * passes; a null entry secret, from a user with no password yet, never matches.
	 */
	public boolean isValid(final String encrypted, final CredentialsDto... list) {
		int idx = 0;
		
		for(CredentialsDto dto:list) {
			if (idx == cycle) {
				break;
			}
			if (encrypted.equals(dto.getSecret())) {
				return false;
			}
			idx++;
		}
		
		return true;
	}

	@Override
	public boolean isValid(char[] secret) {
		// Callers must use the form that takes the encrypted value and history.
		throw new UnsupportedOperationException();
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.EAC62000;
	}
	
}
