/*
 * Rejects secrets whose SHA-256 hex hash is in a block list, reported with EAC62007. A shared set
 * of hashes is loaded once from a classpath resource, and each instance either copies it or starts
 * empty, then may add its own entries.
 */
package com.lanmeren.ac.rule;

import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.util.HashUtils;
import com.lanmeren.ac.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.Set;

public class CredentialsBlackListPolicy extends PasswordPolicy {
	private static Set<String> commonBlackList = null;
	private static Log log = Log.getLogger();
	static {
		if (null == commonBlackList) {
			commonBlackList = new HashSet<String>();
			try (final BufferedReader reader = new BufferedReader(
					new InputStreamReader(CredentialsBlackListPolicy.class.getResourceAsStream("/common_credentials_list.txt")))) {
				String line = null;

				while((line = reader.readLine()) != null) {
					final String hash = HashUtils.sha256(line.toCharArray());
					commonBlackList.add(hash);
				}
			} catch (IOException e) {
				log.error(e);
			}
		}
	}
	
	private Set<String> blackList;
	
	public CredentialsBlackListPolicy() {
		this(true);
	}

	public CredentialsBlackListPolicy(boolean enableCommonBlackList) {
		// Copying gives each instance its own set, so addBlackList never changes the shared list
		// or other instances.
		blackList = enableCommonBlackList ? new HashSet<String>(commonBlackList) : new HashSet<String>();
	}

	/**
	 * Entries are stored as given, while isValid looks up the hex hash, so an added entry matches
	 * only in that hashed form.
	 */
	public void addBlackList(String credentials) {
		blackList.add(credentials);
	}
	
	@Override
	public boolean isValid(final char[] secret) {
		final String hex = HashUtils.sha256(secret);
		
		return !blackList.contains(hex);
	}

	@Override
	public ErrorCodes getDefinedErrorCodes() {
		return ErrorCodes.EAC62007;
	}

}
