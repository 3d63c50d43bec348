/*
 * Enum keys that name authentication checks, plus a factory that reads AuthenticationConfigDto
 * settings and builds a map from keys to rule objects. getAuthenticationRules passes one map
 * through three helpers in order: credentials expiration, invalid-credentials count, then
 * no-access days. Each helper adds entries only when its configured number is positive. Several
 * keys point to the same rule instance, so the presence of the LDAP, reset and error keys acts as
 * a flag that a check is switched on.
 */
package com.lanmeren.ac;

import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.rule.AuthenticateRule;
import com.lanmeren.ac.rule.MaximumInvalidCredentialsCountRule;
import com.lanmeren.ac.rule.NoAccessDaysRule;
import com.lanmeren.ac.rule.SecretExpiredRule;

import java.util.EnumMap;
import java.util.Map;

public enum AuthenticationRules {
    NO_ACCESS_EXPIRE_DAYS,
    ENABLE_LDAP_NO_ACCESS_EXPIRE_DAYS,
    ENABLE_RESET_EXPIRED_CREDENTIALS,
    PRIOR_CREDENTIALS_EXPIRE_DAYS,
    MAX_INVALID_CREDENTIALS_COUNT,
    ENABLE_LDAP_MAX_INVALID_CREDENTIALS_COUNT,
    ENFORCE_SECRET_EXPIRED,
    ERROR_ON_SECRET_EXPIRED;
    
    public static Map<AuthenticationRules, AuthenticateRule> getAuthenticationRules(AuthenticationConfigDto config, AuthenticatorModes modes) {
        // A missing key means the check is off, so callers get null from get. EnumMap keeps the
        // keys in declaration order.
        Map<AuthenticationRules, AuthenticateRule> map = new EnumMap<>(AuthenticationRules.class);
        map = checkCredentialsExpirationRule(config, modes, map);
        map = checkMaxInvalidCredentialsCountRule(config, map);
        map = checkMaxNoAccessDaysRule(config, map);
        
        return map;
    }
    
    private static Map<AuthenticationRules, AuthenticateRule> checkCredentialsExpirationRule(
            AuthenticationConfigDto config, AuthenticatorModes modes, Map<AuthenticationRules, AuthenticateRule> map) {
        
        boolean enableCredentialsExpirationRule =
                config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_EXPIRE);
        int credentialsExpireDays = config.getConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_EXPIRE_DAYS);
        
        // Only EXECUTION mode needs an extra setting. NORMAL keeps the flag as read from the
        // config.
        switch(modes) {
        case EXECUTION :
            enableCredentialsExpirationRule = enableCredentialsExpirationRule &&
                config.isConfigSettingsEnabled(ConfigSettings.ENABLE_EXECUTION_MODE_AUTHC_CREDENTIALS_EXPIRE_DAYS);
            break;
        default :
            break;
        }
        
        // With zero or negative expire days nothing is added, even when the error or reset
        // settings are enabled.
        if (credentialsExpireDays > 0) {
            SecretExpiredRule rule = new SecretExpiredRule(credentialsExpireDays);
            // always populate the ENFORCE_SECRET_EXPIRED rule, whether or not expiration is enforced
            map.put(ENFORCE_SECRET_EXPIRED, rule);
            // ERROR_ON_SECRET_EXPIRED is only added when expiration is enabled. In EXECUTION mode
            // it also needs the execution-mode setting.
            if (enableCredentialsExpirationRule) {
                map.put(ERROR_ON_SECRET_EXPIRED, rule);
            }
            
            if (config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_RESET_EXPIRED_CREDENTIALS)) {
                map.put(ENABLE_RESET_EXPIRED_CREDENTIALS, rule);
            }
            
            final int priorCredentialsExpireDays =
                    config.getConfigSettings(ConfigSettings.AUTHC_PRIOR_CREDENTIALS_EXPIRE_WARNING_DAYS);
            // The warning rule's threshold is the number of days after which the warning starts.
            // For example, 90 expire days with 7 warning days gives SecretExpiredRule(83). Warning
            // days of 0, or of 90 or more, add no entry.
            if (enableCredentialsExpirationRule && priorCredentialsExpireDays > 0 && 
                    credentialsExpireDays > priorCredentialsExpireDays) {
                map.put(PRIOR_CREDENTIALS_EXPIRE_DAYS, new SecretExpiredRule(credentialsExpireDays - priorCredentialsExpireDays));
            }
        }
        
        return map;
    }
    
    private static Map<AuthenticationRules, AuthenticateRule> checkMaxInvalidCredentialsCountRule(
            AuthenticationConfigDto config, Map<AuthenticationRules, AuthenticateRule> map) {
        
        int maxInvalidCnt = config.getConfigSettings(ConfigSettings.AUTHC_CREDENTIALS_INVALID_MAX_CNT);
        // A count of zero or less turns the lockout check off completely, including its LDAP key.
        if (maxInvalidCnt > 0) {
            MaximumInvalidCredentialsCountRule rule = new MaximumInvalidCredentialsCountRule(maxInvalidCnt);
            map.put(MAX_INVALID_CREDENTIALS_COUNT, rule);
            
            // The LDAP key reuses the same rule instance, so both keys apply the same maximum.
            if(config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_CREDENTIALS_INVALID_MAX_CNT_LDAP)) {
                map.put(ENABLE_LDAP_MAX_INVALID_CREDENTIALS_COUNT, rule);
            }
        }
        
        return map;
    }
    
    private static Map<AuthenticationRules, AuthenticateRule> checkMaxNoAccessDaysRule(
            AuthenticationConfigDto config, Map<AuthenticationRules, AuthenticateRule> map) {
        
        int maxNoAccessDays = config.getConfigSettings(ConfigSettings.AUTHC_NOACCESS_EXPIRE_DAYS);
        // Zero or fewer days turns the no-access check off, including its LDAP key. When enabled,
        // the LDAP key shares the same rule instance.
        if (maxNoAccessDays > 0) {
            NoAccessDaysRule rule = new NoAccessDaysRule(maxNoAccessDays);
            map.put(NO_ACCESS_EXPIRE_DAYS, rule);
            
            if(config.isConfigSettingsEnabled(ConfigSettings.ENABLE_AUTHC_NOACCESS_EXPIRE_DAYS_LDAP)) {
                map.put(ENABLE_LDAP_NO_ACCESS_EXPIRE_DAYS, rule);
            }
        }
        
        return map;
    }
}
