/*
 * User data access contract that fixes the user table and the role-member table as shared
 * constants for its implementers.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.dao.UserDao;
import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

public interface TrinityUserDao extends UserDao {
	public static final TableDefinition TABLE = TrinityTableEnum.TRINITYUSER;
	public static final TableDefinition TABLE_ROLEMEMBER = TrinityTableEnum.ROLEMEMBER;
}
