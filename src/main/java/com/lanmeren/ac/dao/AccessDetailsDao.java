/*
 * Reads, updates and deletes the access details record of one user, keyed by user id, and reports
 * failures as AuthenticationDataException.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.AccessDetailsDto;

public interface AccessDetailsDao {

	AccessDetailsDto getAccessDetails(String userid) throws AuthenticationDataException;

	int updateAccessDetails(AccessDetailsDto accessDetails) throws AuthenticationDataException;

	int deleteAccessDetails(String userid) throws AuthenticationDataException;
}
