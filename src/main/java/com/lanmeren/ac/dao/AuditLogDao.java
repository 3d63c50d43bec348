package com.lanmeren.ac.dao;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dto.AuditLogDto;

/**
 * Auditing log data access objects.
 */
public interface AuditLogDao {

	/**
	 * Store failures reach callers only as AuthenticationDataException.
	 */
	int createAuditLog(AuditLogDto dto) throws AuthenticationDataException;
}
