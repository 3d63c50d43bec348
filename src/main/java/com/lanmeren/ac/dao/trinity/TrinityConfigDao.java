/*
 * Binds the authentication config operations to the Trinity config table, whose TABLE constant the
 * JDBC implementation uses for its SQL.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.dao.AuthenticationConfigDao;
import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

public interface TrinityConfigDao extends AuthenticationConfigDao {
	TableDefinition TABLE = TrinityTableEnum.TRINITYCONFIG;
}
