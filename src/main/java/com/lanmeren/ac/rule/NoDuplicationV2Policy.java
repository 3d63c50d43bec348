/*
 * Rejects a new secret that matches any of the first cycle entries of the credentials list given
 * at construction, failing with EAC62000.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.dto.CredentialsDto;
import com.lanmeren.ac.local.CredentialsV2Utils;
import com.lanmeren.ac.util.Log;

/* Secrets such as passwords must not have been used in any of the previous 
 * <cycle> number of secrets used ) */
public class NoDuplicationV2Policy extends PasswordPolicy {
	private final int cycle;
	private final CredentialsDto[] list;
	private Log log = Log.getLogger();

	
	public NoDuplicationV2Policy(int cycle, CredentialsDto... list) {
		// A cycle below 1 becomes 1, so at least the first entry is checked; an empty list passes.
		this.cycle = cycle < 1 ? 1 : cycle;
		this.list = list;
	}
	
	public boolean isValid(final char[] secret) {
		int idx = 0;
		
		for(CredentialsDto dto:list) {
			if (idx == cycle) {
				break;
			}
			try {
				if (CredentialsV2Utils.isEquals(dto.getSecret(), secret)) {
					return false;
				}
			} catch (ACException e) {
				log.error(e);
				return false;
			}
			
			idx++;
		}

		return true;
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.EAC62000;
	}
	
}
