/*
 * Reads and writes the authentication configuration as a single record that takes no key; failures
 * surface as AuthenticationDataException.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.AuthenticationConfigDto;

/**
 * authentication configuration DAO interface.
 */
public interface AuthenticationConfigDao {

	AuthenticationConfigDto getAuthenticationConfig() throws AuthenticationDataException;

	int updateAuthenticationConfig(AuthenticationConfigDto config) throws AuthenticationDataException;
}
