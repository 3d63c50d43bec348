/*
 * Writes audit log entries through JPA by wrapping each entry in an auditing persistence object
 * and handing it to the base class create call.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.AuthenticationDataException;
import com.lanmeren.ac.dao.JpaDaoImpl;
import com.lanmeren.ac.dto.AuditLogDto;
import com.lanmeren.ac.po.trinity.AuditingPO;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceException;

public class TrinityAuditingJpaDaoImpl extends JpaDaoImpl implements TrinityAuditingDao {
	public TrinityAuditingJpaDaoImpl(EntityManagerFactory entityManagerFactory) {
		super(entityManagerFactory);
	}

	@Override
	public int createAuditLog(AuditLogDto dto) throws AuthenticationDataException {
		AuditingPO po = new AuditingPO(dto);
		try {
			create(po);
		} catch (PersistenceException e) {
			throw new AuthenticationDataException(e, "jpa persistence error");
		}
		// The count is fixed at one; any PersistenceException has already been rethrown above.
		return 1;
	}
}
