/*
 * Keeps a blacklist of secrets keyed by the secret string itself: every entry can be listed, one
 * can be looked up, one can be added with a description and timestamp, or removed.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.CredentialsBlackListDto;

import java.util.List;

public interface CredentialsBlackListDao {

	List<CredentialsBlackListDto> getAllCredentialsBlackList() throws AuthenticationDataException;

	CredentialsBlackListDto getCredentialsBlackList(String secret) throws AuthenticationDataException;

	int createCredentialsBlackList(String secret, String description, long timestamp) throws AuthenticationDataException;

	int deleteCredentialsBlackList(String secret) throws AuthenticationDataException;
}
