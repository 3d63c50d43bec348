/*
 * Defines every known configuration setting, each pairing a category from ConfigTypes, a property
 * key string and an integer default. A static map, built once when the enum loads, resolves a key
 * string back to its constant. Keys that are not registered resolve to the UNKNOWN_CONFIG
 * sentinel. That sentinel is left out of both the public set of settings and the lookup map.
 */
package com.lanmeren.ac;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum ConfigSettings
{
	/**
	 * The third constructor argument is the value getDefaultValue returns; the settings shown use
	 * 0, 1, 5, 8 or 14.
	 */
	AUTHC_VERSION(ConfigTypes.GENERAL, "authc.version", 0),
	ENABLE_SECRET_BLACKLIST(ConfigTypes.SECRET_POLICY, "enable.secret.blacklist", 0),
	ENABLE_SECRET_BLACKLIST_COMMON_FILE(ConfigTypes.SECRET_POLICY, "enable.secret.blacklist.common.file", 1),
	ENABLE_SECRET_POLICY_UPPER(ConfigTypes.SECRET_POLICY, "enable.secret.policy.upper", 0),
	ENABLE_SECRET_POLICY_LOWER(ConfigTypes.SECRET_POLICY, "enable.secret.policy.lower", 0),
	ENABLE_SECRET_POLICY_NUMERIC(ConfigTypes.SECRET_POLICY, "enable.secret.policy.numeric", 0),
	ENABLE_SECRET_POLICY_OTHERS(ConfigTypes.SECRET_POLICY, "enable.secret.policy.others", 0),
	ENABLE_SECRET_POLICY_ASCII(ConfigTypes.SECRET_POLICY, "enable.secret.policy.ascii", 0),
	ENABLE_SECRET_NOUSERID(ConfigTypes.SECRET_POLICY, "enable.secret.nouserid", 1),
	SECRET_NODUPLICATE_CNT(ConfigTypes.SECRET_POLICY, "secret.noduplicate.cnt", 0),
	SECRET_USER_MIN_LENGTH(ConfigTypes.SECRET_POLICY, "secret.user.min.length", 8),
	SECRET_ADMIN_MIN_LENGTH(ConfigTypes.SECRET_POLICY, "secret.admin.min.length", 14),
	SECRET_USER_MAX_LENGTH(ConfigTypes.SECRET_POLICY, "secret.user.max.length", 0),
	SECRET_ADMIN_MAX_LENGTH(ConfigTypes.SECRET_POLICY, "secret.admin.max.length", 0),
	SECRET_NOMODIFY_DAYS(ConfigTypes.SECRET_POLICY, "secret.nomodify.days", 0),
	ENABLE_SECRET_ALLOW_ROLE_ADMIN_IGNORE_NOMODIFY_DAYS(ConfigTypes.SECRET_POLICY, "enable.secret.allow.role.admin.ignore.nomodify.days", 1),
	ENABLE_SECRET_ALLOW_POWER_USER_IGNORE_NOMODIFY_DAYS(ConfigTypes.SECRET_POLICY, "enable.secret.allow.power.user.ignore.nomodify.days", 1),
	AUTHC_CREDENTIALS_EXPIRE_DAYS(ConfigTypes.AUTHENTICATION_RULE, "authc.credentials.expire.days", 0),
	ENABLE_AUTHC_CREDENTIALS_EXPIRE(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.credentials.expire", 0),
	ENABLE_EXECUTION_MODE_AUTHC_CREDENTIALS_EXPIRE_DAYS(ConfigTypes.AUTHENTICATION_RULE, "enable.execution.mode.authc.credentials.expire.days", 0),
	ENABLE_AUTHC_RESET_EXPIRED_CREDENTIALS(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.reset.expired.credentials", 0),
	AUTHC_PRIOR_CREDENTIALS_EXPIRE_WARNING_DAYS(ConfigTypes.AUTHENTICATION_RULE, "authc.prior.credentials.expire.warning.days", 0),
	AUTHC_NOACCESS_EXPIRE_DAYS(ConfigTypes.AUTHENTICATION_RULE, "authc.noaccess.expire.days", 0),
	ENABLE_AUTHC_NOACCESS_EXPIRE_DAYS_LDAP(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.noaccess.expire.days.ldap", 0),
	ENABLE_AUTHC_RESET_CREDENTIALS(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.reset.credentials", 1),
	ENABLE_AUTHC_RESET_CREDENTIALS_ONFIRSTACCESS(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.reset.credentials.onfirstaccess", 0),
	AUTHC_CREDENTIALS_INVALID_MAX_CNT(ConfigTypes.AUTHENTICATION_RULE, "authc.credentials.invalid.max.cnt", 0),
	ENABLE_AUTHC_CREDENTIALS_INVALID_MAX_CNT_LDAP(ConfigTypes.AUTHENTICATION_RULE, "enable.authc.credentials.invalid.max.cnt.ldap", 0),
	ACCESS_TOKEN_EXPIRE_MINUTES(ConfigTypes.GENERAL, "access.token.expire.minutes", 0),
	RESET_CREDENTIALS_TOKEN_EXPIRE_MINUTES(ConfigTypes.GENERAL, "reset.credentials.token.expire.minutes", 5),
	AZ_SUPPORT(ConfigTypes.GENERAL, "az.support", 0),
	/**
	 * Sentinel with an empty key: getMappingConfigSettings returns it for unmatched names, and
	 * getConfigSettings omits it, so the empty key never enters the map.
	 */
	UNKNOWN_CONFIG(ConfigTypes.GENERAL, "", 0);
	
	/**
	 * Filled only by the static block below and only read afterwards; the key strings above are
	 * all distinct, so no entry overwrites another.
	 */
	private final static Map<String, ConfigSettings> mappingConfigSettings = new HashMap<String, ConfigSettings>();
	
	/**
	 * Runs after all constants and the map field above are initialized, so every constant is
	 * available to register here.
	 */
	static
	{
		// Iterates the set returned by getConfigSettings, which already excludes UNKNOWN_CONFIG.
		for (ConfigSettings setting: getConfigSettings())
		{
			mappingConfigSettings.put(setting.getName(), setting);
		}
	}
	
	private final String name;
	private final ConfigTypes type;
	private final Integer defaultValue;
	
	private ConfigSettings(ConfigTypes type, String name, Integer defaultValue)
	{
		this.type = type;
		this.name = name;
		this.defaultValue = defaultValue;
	}
	
	public String getName()
	{
		return name;
	}
	
	public ConfigTypes getType()
	{
		return type;
	}

	public Integer getDefaultValue()
	{
		return defaultValue;
	}
	
	/**
	 * Builds a new EnumSet on every call, so callers may change the result without affecting
	 * others; iteration follows declaration order.
	 */
	public static Set<ConfigSettings> getConfigSettings()
	{
		EnumSet<ConfigSettings> set = EnumSet.allOf(ConfigSettings.class);
		set.remove(ConfigSettings.UNKNOWN_CONFIG);
		return set;
	}
	
	/**
	 * Example: "secret.user.min.length" gives SECRET_USER_MIN_LENGTH with default 8, while an
	 * unmatched name or null gives UNKNOWN_CONFIG, because HashMap.get returns null for a missing
	 * key.
	 */
	public static ConfigSettings getMappingConfigSettings(String name)
	{
		ConfigSettings configSetting = mappingConfigSettings.get(name);
		return (configSetting == null) ? ConfigSettings.UNKNOWN_CONFIG : configSetting;
	}
}
