/*
 * Binds the access-details DAO contract to the Trinity access-details table through the TABLE
 * constant.
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.dao.AccessDetailsDao;
import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

public interface ACAccessDetailsDao extends AccessDetailsDao {

	TableDefinition TABLE = TrinityTableEnum.ACCESSDETAILS;

}
