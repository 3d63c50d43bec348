/*
 * Credentials DAO contract whose TABLE constant points at the TRINITYUSERPWD table entry.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.dao.CredentialsDao;
import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

public interface TrinityUserPwdDao extends CredentialsDao {
    @SuppressWarnings("hiding")
    public static final TableDefinition TABLE = TrinityTableEnum.TRINITYUSERPWD;
}
