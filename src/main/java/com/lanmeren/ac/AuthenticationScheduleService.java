/*
 * Batch service for the scheduler. It loads the config and all users, checks the no-access expiry
 * rule for each user, and locks each failing account. Every lock that is saved writes one audit
 * entry. It returns a text report of the run. It depends on DefaultService for the DAOs,
 * powerUserRule, ldapRule, getAccessDetails and the audit builder. The constructor records the
 * local IP for the audit entries. Interactive login through doService is not supported.
 */
package com.lanmeren.ac;

import com.lanmeren.ac.dao.DaoFactory;
import com.lanmeren.ac.dto.AccessDetailsDto;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.dto.UserDto;
import com.lanmeren.ac.rule.AuthenticateRule;
import com.lanmeren.ac.util.CommonUtils;
import com.lanmeren.ac.util.Log;
import com.lanmeren.ac.util.NoAccessDaysRuleUtils;

import java.security.Principal;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

public class AuthenticationScheduleService extends DefaultService {

    /**
     * Written as the acting userid in audit entries, because no logged-in user drives this job.
     */
    private static final String SYSTEM_NAME = "SCHEDULE";
    private String ip;
    
    public AuthenticationScheduleService(DaoFactory factory) {
        super(factory);
        this.ip = CommonUtils.getLocalIp();
    }
    
    public boolean isNoAccessExpireRuleEnabled() throws AuthenticationDataException {
        final AuthenticationConfigDto config = authenticationConfigDao.getAuthenticationConfig();
        
        return NoAccessDaysRuleUtils.isNoAccessExpireRuleEnabled(config);
    }
    
    public String executeNoAccessExpireRule() throws AuthenticationDataException {
        final AuthenticationConfigDto config = authenticationConfigDao.getAuthenticationConfig();
        final List<UserDto> users = userDao.getAllUsers();
        // The rules are built in NORMAL mode, so the execution-mode expiration setting has no
        // effect here.
        final Map<AuthenticationRules, AuthenticateRule> rules = 
                AuthenticationRules.getAuthenticationRules(config, AuthenticatorModes.NORMAL);
        
        return internalExecuteNoAccessExpireRule(config, rules, users);
    }
    
    private String internalExecuteNoAccessExpireRule(AuthenticationConfigDto config,
            Map<AuthenticationRules, AuthenticateRule> rules, List<UserDto> users) {
        
        StringBuilder message = new StringBuilder("begin validate users.\n");
        // The rule is read once. It is only used to report the configured day limit when a user is
        // locked.
        final AuthenticateRule rule = rules.get(AuthenticationRules.NO_ACCESS_EXPIRE_DAYS);
        
        AccessDetailsDto accessDetails;
        for (UserDto user : users) {
            // The access details are fetched before the try block so that both catch branches can
            // lock and report with them.
            accessDetails = getAccessDetails(user.getUserid());
            try {
                NoAccessDaysRuleUtils.validateNoAccessExpireRule(config, powerUserRule, ldapRule, rules, 
                        user, accessDetails);
            } catch (RuntimeException error) {
                Log.getLogger().error(error);
                message.append("User '" + user.getUserid() + "' has runtime error, please contact support: " + 
                        error + ": " + error.getMessage() + "\n");
            } catch (ACException error) {
                Log.getLogger().error(error);
                // EAC00211 locks with ldap set to true and EAC00011 with ldap set to false. Any
                // other error code is only logged, so the user stays unlocked and unreported.
                switch (error.getErrorCode()) {
                case EAC00211:
                    message.append(applyLockAccountRule(rule.getConfigurationValue(), 
                            accessDetails, user, true, accessDetails.getAccessts()));
                    break;
                case EAC00011:
                    message.append(applyLockAccountRule(rule.getConfigurationValue(), 
                            accessDetails, user, false, accessDetails.getAccessts()));
                    break;
                default :
                    break;
                }
            }
        }
        
        return message.append("end validate users.\n").toString();
    }
    
    private String applyLockAccountRule(final int days, AccessDetailsDto accessDetails, UserDto user, boolean ldap, Long accessTs) {
        // An already-locked account returns an empty string, with no database update and no audit
        // entry.
        if (accessDetails.isLocked()) {
            return "";
        }
        
        // A new SimpleDateFormat is made on each call because the class is not thread-safe to
        // share.
        final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        StringBuilder message = new StringBuilder();
        try {
            // The DTO is changed before it is saved. The report line and audit entry are only
            // written when the update reports at least one row.
            accessDetails.lockAccount();
            
            if (accessDetailsDao.updateAccessDetails(accessDetails) > 0) {
                if (ldap) {
                    message.append("LDAP ");
                } else {
                    message.append("Normal ");
                }
                
                if (user.isOnlyForExecution()) {
                    message.append("Execution Only ");
                }
                
                message.append("User ").append('[').append(user.getUserid()).append(']');
                // A null timestamp means the user never logged in. An example line is "LDAP
                // Execution Only User [u1] did not access in the past 90 days."
                if (null == accessTs) {
                    message.append(" did not access in the past ");
                } else {
                    message.append(" last access time is [")
                    .append(dateFormat.format(new Date(accessTs)))
                    .append("] excess restriction ");
                }
                
                message.append(days).append(" days.\n");
                
                addAuditLog(newAuditLogBuilder()
                        .module(ACConstants.MODULE_NAME).ip(ip).userid(SYSTEM_NAME)
                        .action(ACConstants.ACCOUNT_METHOD_LOCK)
                        .targetType(ACConstants.TYPE).parameterDescription(user.getUserid() + " - no access")
                        .parameteruid("").level(ACConstants.AUDIT_LOG_LEVEL).updateTimestamp(System.currentTimeMillis())
                        .build());
            }
        } catch (AuthenticationDataException | ACException e) {
            log.error(e);
        }
        
        return message.toString();
    }
    
    @Override
    public Principal doService(String userid, char[] secret, long timestamp, String key) throws ACException {
        throw new UnsupportedOperationException("not supported");
    }
}
