package com.lanmeren.ac.dto;

import com.lanmeren.ac.ConfigSettings;
import com.lanmeren.ac.util.PropertiesUtil;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * Each setting is held twice, by enum in definedConfigSettings and by name in fullConfigSettings.
 * The setters below keep both maps in step.
 */
public class AuthenticationConfigDto {

	private String uid;
	private Map<ConfigSettings, Integer> definedConfigSettings = new HashMap<>();
	private Map<String, Integer> fullConfigSettings = new HashMap<>();
	private boolean ldapAuthentication;
	private String ldapServer;
	private String defaultDomain;
	private String defaultKey;
	
	/**
	 * @param name the setting name
	 * @param value the setting value
	 */
	public void setConfigSettings(String name, Integer value) {
		// A name with no ConfigSettings mapping goes only into fullConfigSettings, so the
		// enum-based getters and isConfigSettingsEnabled never see it.
		ConfigSettings setting = ConfigSettings.getMappingConfigSettings(name);
		if (null != setting) {
			definedConfigSettings.put(setting, value);
		}
		fullConfigSettings.put(name, value);
	}

	/**
	 * @param configSetting the setting
	 * @param value the setting value
	 */
	public void setConfigSettings(ConfigSettings configSetting, Integer value) {
		definedConfigSettings.put(configSetting, value);
		// Keyed by getName(), so a later lookup by that name string finds the same value.
		fullConfigSettings.put(configSetting.getName(), value);
	}

	/**
	 * @param setting the setting
	 * @return the setting value, or 0 if not set
	 */
	public Integer getConfigSettings(ConfigSettings setting) {
		Integer val = definedConfigSettings.get(setting);
		// An absent setting reads as 0, so an unset setting and an explicit 0 look the same.
		return null == val ? 0 : val;
	}

	/**
	 * @param setting the setting name
	 * @return the setting value, or 0 if not set
	 */
	public Integer getConfigSettings(String setting) {
		Integer val = fullConfigSettings.get(setting);
		return null == val ? 0 : val;
	}
	
	/**
	 * @return the uid
	 */
	public String getUid() {
		return uid;
	}
	
	/**
	 * @param uid the uid to set
	 */
	public void setUid(String uid) {
		this.uid = uid;
	}
	
	/**
	 * @return the secretMinimumLength
	 */
	public int getSecretMinimumLength() {
		return getConfigSettings(ConfigSettings.SECRET_USER_MIN_LENGTH);
	}
	
	/**
	 * @param secretMinimumLength the secretMinimumLength to set
	 */
	public void setSecretMinimumLength(int secretMinimumLength) {
		setConfigSettings(ConfigSettings.SECRET_USER_MIN_LENGTH, secretMinimumLength);
	}
	
	/**
	 * @return the secretMaximumLength
	 */
	public int getSecretMaximumLength() {
		return getConfigSettings(ConfigSettings.SECRET_USER_MAX_LENGTH);
	}
	
	/**
	 * @param secretMaximumLength the secretMaximumLength to set
	 */
	public void setSecretMaximumLength(int secretMaximumLength) {
		setConfigSettings(ConfigSettings.SECRET_USER_MAX_LENGTH, secretMaximumLength);
	}
	
	/**
	 * @return the noDuplicateSecret
	 */
	public int getNoDuplicateSecret() {
		return getConfigSettings(ConfigSettings.SECRET_NODUPLICATE_CNT);
	}
	
	/**
	 * @param noDuplicateSecret the noDuplicateSecret to set
	 */
	public void setNoDuplicateSecret(int noDuplicateSecret) {
		setConfigSettings(ConfigSettings.SECRET_NODUPLICATE_CNT, noDuplicateSecret);
	}
	
	/**
	 * @return the secretMaximumLifeDays
	 */
	public int getSecretMaximumLifeDays() {
		return getConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS);
	}
	
	/**
	 * @param secretMaximumLifeDays the secretMaximumLifeDays to set
	 */
	public void setSecretMaximumLifeDays(int secretMaximumLifeDays) {
		setConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS, secretMaximumLifeDays);
	}
	
	/**
	 * @return the ldapAuthentication
	 */
	public boolean isLdapAuthentication() {
		return ldapAuthentication;
	}
	
	/**
	 * @param ldapAuthentication the ldapAuthentication to set
	 */
	public void setLdapAuthentication(boolean ldapAuthentication) {
		this.ldapAuthentication = ldapAuthentication;
	}
	
	/**
	 * @return the ldapServer
	 */
	public String getLdapServer() {
		return ldapServer;
	}
	
	/**
	 * @param ldapServer the ldapServer to set
	 */
	public void setLdapServer(String ldapServer) {
		this.ldapServer = ldapServer;
	}
	
	/**
	 * @return the defaultDomain
	 */
	public String getDefaultDomain() {
		return defaultDomain;
	}
	
	/**
	 * @param defaultDomain the defaultDomain to set
	 */
	public void setDefaultDomain(String defaultDomain) {
		this.defaultDomain = defaultDomain;
	}

	/**
	 * @return the secretRules
	 */
	public String getSecretRules() {
		// Checked from the strictest level down: OTHERS gives "3", NUMERIC "2", LOWER "1", and
		// UPPER alone gives "0". Only a value of exactly 1 counts here, unlike
		// isConfigSettingsEnabled.
		Integer val = getConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_OTHERS);
		if (val == 1) {
			return "3";
		}
		val = getConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC);
		if(val == 1) {
			return "2";
		}
		val = getConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER);
		if (val == 1) {
			return "1";
		}
		return "0";
	}
	
	/**
	 * @param secretRules the secretRules to set
	 */
	public void setSecretRules(String secretRules) {
		// Null or non-digit input leaves every flag unchanged. A digit string beyond int range
		// makes Integer.valueOf throw NumberFormatException.
		if (null != secretRules && secretRules.matches("\\d{1,}")) {
			Integer key = Integer.valueOf(secretRules);
			// All four flags are cleared first so each level replaces the previous one, and values
			// outside 1 to 3 leave them all at 0. Levels add up: 1 sets UPPER and LOWER, 2 adds
			// NUMERIC, 3 adds OTHERS.
			setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 0);
			setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER, 0);
			setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC, 0);
			setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_OTHERS, 0);
			switch (key) {
				case 1:
					setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 1);
					setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER, 1);
					break;
				case 2:
					setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 1);
					setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER, 1);
					setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC, 1);
					break;
				case 3:
					setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 1);
					setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER, 1);
					setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC, 1);
					setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_OTHERS, 1);
					break;
				default:
					break;
			}
		}
	}
	
	/**
	 * @return the authenticationRules
	 */
	public String getAuthenticationRules() {
		boolean passwordExpiredRuleEnabled = isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE);
		Integer val = getConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS);
		// Expiry takes precedence only when it is enabled and the day count is positive.
		if (passwordExpiredRuleEnabled && val > 0) {
			return "2";
		}
		EnumSet<ConfigSettings> set = EnumSet.of(ConfigSettings.ENABLE_SECRET_POLICY_UPPER
				, ConfigSettings.ENABLE_SECRET_POLICY_LOWER, ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC
				, ConfigSettings.ENABLE_SECRET_POLICY_OTHERS);
		// Returns "1" as soon as any content policy is enabled, and on the first pass whenever the
		// day count is positive, for example 90 days with expiry disabled. Only with no policy
		// enabled and days at 0 or below does it fall through to "0".
		for (ConfigSettings policy : set) {
			boolean passwordContentRuleEnabled = isConfigSettingsEnabled(policy);
			if (!passwordContentRuleEnabled && val <= 0) {
				continue;
			}
			return "1";
		}
		return "0";
	}
	
	/**
	 * @param authenticationRules the authenticationRules to set
	 */
	@Deprecated
	public void setAuthenticationRules(String authenticationRules) {
		Integer key = 0;
		if (null != authenticationRules && authenticationRules.matches("\\d{1,}")) {
			key = Integer.valueOf(authenticationRules);
		}
		// Null or non-numeric input becomes 0 and takes the default branch, which clears all
		// content policies and the day count but leaves the expiry switch as it was.
		switch (key) {
			case 1:
				setConfigSettings(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE, 0);
				break;
			case 2:
				setConfigSettings(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE, 1);
				break;
			default:
				setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_UPPER, 0);
				setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_LOWER, 0);
				setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_NUMERIC, 0);
				setConfigSettings(ConfigSettings.ENABLE_SECRET_POLICY_OTHERS, 0);
				setConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS, 0);
				break;
		}
	}
	
	/**
	 * @return the fullConfigSettings
	 */
	public Map<String, Integer> getFullConfigSettings() {
		// This and getDefinedConfigSettings return the internal maps themselves; writes through
		// either one are not mirrored into the other.
		return fullConfigSettings;
	}
	
	/**
	 * @return the definedConfigSettings
	 */
	public Map<ConfigSettings, Integer> getDefinedConfigSettings() {
		return definedConfigSettings;
	}

	/**
	 * @return the defaultKey
	 */
	public String getDefaultKey() {
		// A null key falls back to the trinity.default.key setting of trinity.properties.
		return (null == defaultKey ?  PropertiesUtil.getProperty("trinity.default.key") : defaultKey);
	}
	
	/**
	 * @param defaultKey the defaultKey to set
	 */
	public void setDefaultKey(String defaultKey) {
		this.defaultKey = defaultKey;
	}
	/**
	 * @param setting the setting
	 * @return whether the setting is set to 1 or more
	 */
	public boolean isConfigSettingsEnabled(ConfigSettings setting) {
		Integer val = definedConfigSettings.get(setting);
		// Any value of 1 or more counts as enabled; missing, zero or negative values do not.
		return null == val ? false : (val >= 1);
	}
}
