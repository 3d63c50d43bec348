/*
 * Constants for the DISCONFIG table, whose rows ACSchemaDao keys by the module value "ac".
 */
package com.lanmeren.ac.dao.trinity;

import com.lanmeren.ac.metadata.TableDefinition;
import com.lanmeren.ac.metadata.trinity.TrinityTableEnum;

public interface DisConfigDao extends TrinityConfigDao {
	TableDefinition TABLE_DISCONFIG = TrinityTableEnum.DISCONFIG;
	String DISCONFIG_MODULE_VALUE = "ac";
}
