/*
 * Reads one user by id or all users; only the single lookup declares AuthenticationDataException.
 */
package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.UserDto;

import java.util.List;

/**
 * User Data Access Objects interface
 */
public interface UserDao {

	UserDto getUser(String userid) throws AuthenticationDataException;

	List<UserDto> getAllUsers();
}
