/*
 * Ties the audit log operations to the Trinity auditing table through the TABLE constant.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.dao.AuditLogDao;
import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

public interface TrinityAuditingDao extends AuditLogDao {
	TableDefinition TABLE = TrinityTableEnum.AUDITING;
}
