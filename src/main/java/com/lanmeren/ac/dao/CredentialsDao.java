/*
 * Stores credentials per user id: one entry or the whole list as a Deque can be read, a secret
 * added with a timestamp, and any number of entries deleted in one varargs call.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.CredentialsDto;

import java.util.Deque;

public interface CredentialsDao {

	CredentialsDto getCredentials(String userid) throws AuthenticationDataException;

	Deque<CredentialsDto> getCredentialsList(String userid) throws AuthenticationDataException;

	int createCredentials(String userid, String secret, long timestamp) throws AuthenticationDataException;

	int deleteCredentials(CredentialsDto... credentials) throws AuthenticationDataException;
}
