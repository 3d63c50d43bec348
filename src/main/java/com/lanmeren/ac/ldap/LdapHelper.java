/*
 * Checks a username and password against one or more configured directory servers. It tries plain
 * LDAP binds first and falls back to Windows AD style binds when every plain bind fails. help
 * casts the credentials and runs isAuth, then either returns a TrinityPrincipal or throws the
 * recorded error. isAuth normalises the server list and parses the domain setting. For each server
 * it optionally binds with a service account to look up the user's DN, then binds as the user.
 * Errors from every attempt build up in an LdapResultHolder, and exception texts are translated
 * through ActiveDirectoryErrors codes.
 */
package com.lanmeren.ac.ldap;

import com.lanmeren.ac.ACException;
import com.lanmeren.ac.AuthenticatorHelper;
import com.lanmeren.ac.Credentials;
import com.lanmeren.ac.ErrorCodes;
import com.lanmeren.ac.TrinityPrincipal;
import com.lanmeren.ac.UsernamePasswordCredentials;
import com.lanmeren.ac.dto.AuthenticationConfigDto;
import com.lanmeren.ac.util.Log;

import java.security.Principal;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.Context;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.SearchControls;
import javax.naming.directory.SearchResult;
import javax.naming.ldap.InitialLdapContext;
import javax.naming.ldap.LdapContext;

public class LdapHelper implements AuthenticatorHelper {
    String ldapServer;
    /**
     * Either a single domain value or three semicolon-separated parts: the search base, a service
     * bind DN and that DN's password.
     */
    String defaultDomain;
    
    /**
     * Outcome of one or more bind attempts: a success flag plus an error chain whose first
     * recorded error stays at the head, with later errors attached as suppressed exceptions.
     */
    class LdapResultHolder{
        boolean success = false;
        ACException stackedError = null;
        
        /**
         * When no error is stored yet, the argument becomes the head even if it is null. Once a
         * head exists, null arguments are ignored. Returns the head so callers can throw it.
         */
        ACException suppressError(ACException suppressed) {
            if(null == this.stackedError) {
                this.stackedError = suppressed;
            }
            else if(null != suppressed) {
                this.stackedError.addSuppressed(suppressed);
            }
            return this.stackedError;
        }
    }

    /**
     * Both values are only read here; isAuth splits them, so a null setting fails with
     * NullPointerException when authenticating, not at construction.
     */
    public LdapHelper(AuthenticationConfigDto config) {
        this.ldapServer = config.getLdapServer();
        this.defaultDomain = config.getDefaultDomain();
    }

    /**
     * generated appropriate credentials and Principal, from the specified username and password.
     *
     * @param credentials The credentials to use to generate the principal.
     * @return principal
     * @throws ACException
     */
    @Override
    public Principal help(Credentials credentials) throws ACException {
        // Any Credentials type other than UsernamePasswordCredentials ends in ClassCastException.
        UsernamePasswordCredentials upc = (UsernamePasswordCredentials)credentials;
        
        LdapResultHolder holder = isAuth(ldapServer, defaultDomain, upc.getUsername(), upc.getSecret());
        if(holder.success) {
            // The principal still receives errors collected from failed attempts, such as LDAP
            // failures before an AD bind succeeded, so they travel with it.
            TrinityPrincipal principal = new TrinityPrincipal(upc.getUsername(), holder.stackedError);
            principal.setLdapLogin(true);
            return principal;
        }
        else {
            // A failure that recorded no error falls back to a generic EAC21001; for example, an
            // empty password accepted by a server takes this path.
            throw null != holder.stackedError ? holder.stackedError : new ACException(ErrorCodes.EAC21001);
        }
    }

    private LdapResultHolder isAuth(String ldapServer, String defaultDomain, String account, char[] secret) {
        LdapResultHolder result = new LdapResultHolder();
        String userStr = account;

        // Check LDAP
        List<String> ldapList = new ArrayList<>();
        String[] ldapSplit = ldapServer.split(",");
        for (String str : ldapSplit) {
            if (str.indexOf("ldap://") == -1 && str.indexOf("ldaps://") == -1) str = "ldap://" + str.trim();
            ldapList.add(str.trim());
        }

        // Only exactly three parts enable the service bind. Any other count, such as two, keeps
        // the whole string as targetDomain with no service account.
        String targetDomain = defaultDomain;
        String[] domainParts = defaultDomain.split(";");
        String bindDn = "";
        char[] bindPw = new char[0];
        if (domainParts.length == 3) {
            targetDomain = domainParts[0];
            bindDn = domainParts[1];
            bindPw = domainParts[2].toCharArray();
        }

        // This rewrite applies only to a one-part domain. A domain containing "dc" or "DC" is
        // treated as a DN: "dc=corp,dc=local" with account "bob" gives "cn=bob,dc=corp,dc=local".
        // Otherwise "CORP" gives "CORP\bob", and an account that already holds a backslash is left
        // unchanged.
        boolean isDc = targetDomain.indexOf("dc") != -1 || targetDomain.indexOf("DC") != -1;
        if (isDc && domainParts.length == 1) {
            userStr = "cn=" + account + "," + targetDomain;
        } else if (account.indexOf('\\') == -1 && domainParts.length == 1) {
            userStr = targetDomain + "\\" + account;
        }

        boolean authenticated = true;
        for (String ldap : ldapList) {
            try {
                // The service account binds and searches for the user; userStr becomes the DN it
                // finds, or keeps its value when nothing matches.
                if (bindDn.length() > 0) {
                    userStr = isAuthLdap(ldap, bindDn, bindPw, userStr, targetDomain);
                }
                // This bind as the user is the actual password check. A NamingException from
                // either bind lands in the catch, and the next server is tried.
                isAuthLdap(ldap, userStr, secret, null, null);
                authenticated = true;
                // Success on any server discards errors recorded for earlier servers.
                result.stackedError = null;
                // An LDAP simple bind with an empty password is an unauthenticated bind that a
                // server may accept. So a null or empty secret never counts as success, although
                // the loop still stops here.
                if (null == secret || secret.length == 0)
                    authenticated = false;
                break;
            } catch (NamingException e) {
                authenticated = false;
                // msg is the AD message when the exception text carries a recognised code,
                // otherwise the raw exception message.
                String msg = e.getMessage() == null ? "" : readLDAPErrorCodes(e.getMessage());
                // "invalid credentials" (52e) records EAC22002, and error code 49 text mentioning
                // an incorrect password records EAC21002. The generic EAC21001 below is recorded
                // in every case and becomes suppressed when a specific error came first.
                if(msg.toLowerCase().indexOf(ActiveDirectoryErrors.AD_52E.getMessage()) >= 0) {
                    result.suppressError(new ACException(ErrorCodes.EAC22002));
                }
                else if(isErrorMessageIndicateIncorrectPassword(msg)) {
                    result.suppressError(new ACException(ErrorCodes.EAC21002, "incorrect password"));
                }

                ACException domainListError = new ACException(ErrorCodes.EAC21001, "connecting LDAP error - " + readLDAPErrorCodes(e.getMessage()));
                Log.getLogger().warn(e.getMessage(), e);
                result.suppressError(domainListError);
            }
        }
        result.success = authenticated;

        // Check Windows AD
        if (!authenticated) {
            // Servers are tried in turn until one accepts the password.
            for (String ldap : ldapList) {
                // If the LDAP loop failed with exceptions, its first error stays at the head and
                // each AD attempt's errors are attached after it.
                final LdapResultHolder windowsADResult = isAuthWindowsAD(ldap, targetDomain, account, secret);
                result.success = windowsADResult.success;
                result.suppressError(windowsADResult.stackedError);
                if (result.success)
                    break;
            }
        }
        return result;
    }
    
    

    /**
     * Binds as userStr. When account is non-null, it searches under domain for an inetOrgPerson
     * and returns the first match's full DN, or account when none matches; otherwise it returns
     * userStr. Reads time out after 5000 ms.
     */
    private String isAuthLdap(String url, String userStr, char[] secret, String account, String domain) throws NamingException {
        String authUser = account != null ? account : userStr;
        Hashtable<Object, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.PROVIDER_URL, url);
        env.put(Context.SECURITY_PRINCIPAL, userStr);
        env.put(Context.SECURITY_CREDENTIALS, secret);
        env.put("com.sun.jndi.ldap.read.timeout", "5000");
        // Any URL containing "ldaps" switches to SSL, with the socket factory named by class, so
        // renaming or moving LdapsSocketFactory breaks ldaps connections.
        if (url.indexOf("ldaps") != -1) {
            env.put(Context.SECURITY_PROTOCOL, "ssl");
            env.put("java.naming.ldap.factory.socket", "com.lanmeren.ac.ldap.LdapsSocketFactory");
        }

        InitialLdapContext lctx = null;
        NamingEnumeration<SearchResult> rsEnum = null;
        try {
            // Creating the context performs the simple bind, so wrong credentials throw here.
            lctx = new InitialLdapContext(env, null);
            if (account != null) {
                SearchControls ctrl = new SearchControls();
                ctrl.setSearchScope(SearchControls.SUBTREE_SCOPE);
                String rdn = "cn";
                // The searched attribute follows the service DN's form. For example, bind DN
                // "uid=svc,ou=apps" with account "bob" gives the filter
                // (&(objectClass=inetOrgPerson)(uid=bob)).
                if (userStr.indexOf("uid") != -1 || userStr.indexOf("UID") != -1) rdn = "uid";

                String searchFilter = "(&(objectClass=inetOrgPerson)(" + rdn + "=" + escapeFilterValue(account) + "))";
                rsEnum = lctx.search(domain, searchFilter, ctrl);
                // Only the first match is used; any further matches are ignored.
                if (rsEnum.hasMore()) {
                    SearchResult rs = rsEnum.next();
                    authUser = rs.getNameInNamespace();
                }
            }
        } finally {
            // Both are closed even when the search throws; a failing close propagates as
            // NamingException.
            if (rsEnum != null) rsEnum.close();
            if (lctx != null) lctx.close();
        }
        return authUser;
    }

    // escapes the special characters of an LDAP search filter value (RFC 4515)
    private static String escapeFilterValue(String value) {
        StringBuilder sb = new StringBuilder();
        // Example: "a*(b)" becomes "a\2a\28b\29"; every other character is copied unchanged.
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\':
                    sb.append("\\5c");
                    break;
                case '*':
                    sb.append("\\2a");
                    break;
                case '(':
                    sb.append("\\28");
                    break;
                case ')':
                    sb.append("\\29");
                    break;
                case '\0':
                    sb.append("\\00");
                    break;
                default:
                    sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Opens a context with no principal, then adds the user's principal and password and
     * reconnects, which makes the bind use those credentials.
     */
    private LdapResultHolder isAuthWindowsAD(String serverUrl, String domain, String account, char[] secret) {
        LdapResultHolder windowsADResult = new LdapResultHolder();
        Hashtable<Object, Object> env = new Hashtable<>();
        env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
        env.put(Context.SECURITY_AUTHENTICATION, "simple");
        env.put(Context.PROVIDER_URL, serverUrl);
        env.put("com.sun.jndi.ldap.read.timeout", "5000");

        LdapContext ctx = null;
        try {
            ctx = new InitialLdapContext(env, null);
            String user = "";
            if (domain.indexOf('.') != -1)
                user = account + "@" + domain;
            else
                user = domain + "\\" + account;

            ctx.addToEnvironment(Context.SECURITY_PRINCIPAL, user);
            ctx.addToEnvironment(Context.SECURITY_CREDENTIALS, secret);
            ctx.reconnect(null);
            windowsADResult.success = true;
            // Same rule as the LDAP loop: an empty or null secret never counts as success.
            if (null == secret || secret.length == 0)
                windowsADResult.success = false;
        } catch (NamingException e) {
            windowsADResult.success = false;
            final String message = readLDAPErrorCodes(e.getMessage());
            // This is exact equality with the translated text, unlike the substring test in
            // isAuth, so it matches only when readLDAPErrorCodes recognised code 52e.
            if(ActiveDirectoryErrors.AD_52E.getMessage().equals(message)) {
                windowsADResult.suppressError(new ACException(ErrorCodes.EAC22002));
            }
            // Always recorded; when EAC22002 came first, this becomes its suppressed exception.
            windowsADResult.suppressError(new ACException(ErrorCodes.EAC22001, "Connecting Windows AD error - " + message));
            
            Log.getLogger().warn(e.getMessage(), e);
        } finally {
            // A close failure is recorded as WAC90101 but leaves the success flag untouched, so a
            // successful bind can still carry this error.
            if (ctx != null) try {   
                    ctx.close();
                } catch (NamingException e) {
                    windowsADResult.suppressError(new ACException(ErrorCodes.WAC90101, "Close Windows AD error - " + readLDAPErrorCodes(e.getMessage())));
                    Log.getLogger().warn(e.getMessage(), e);
                }
        }
        return windowsADResult;
    }

    /**
     * All three substrings must appear, case-insensitively and in any order. "LDAP: error code 49
     * - password incorrect" gives true, while "error code 49 - Invalid Credentials" gives false
     * because it lacks "password".
     */
    boolean isErrorMessageIndicateIncorrectPassword(String message) {
        if(null == message) {
            return false;
        }
        final String lower = message.toLowerCase();
        if(lower.indexOf("error code 49") < 0) {
            return false;
        }
        if(lower.indexOf("password") < 0) {
            return false;
        }
        if(lower.indexOf("incorrect") < 0) {
            return false;
        }
        return true;
    }
    
    /**
     * Searches the text between the first '-' and the first ']' for a known code. For example,
     * "[LDAP: error code 49 - comment: data 775]" yields "user account locked". Unrecognised text
     * is returned unchanged, and null or one-character input yields "no message".
     */
    String readLDAPErrorCodes(String errorMsg) {

        if (null != errorMsg && errorMsg.length() > 1) {
            int start = errorMsg.indexOf('-');
            int end = errorMsg.indexOf(']');

            if (start != -1 && end != -1) {
                ActiveDirectoryErrors error = readActiveDirectoryBindErrors(errorMsg.substring(start + 1, end));
                if(null != error)
                    return error.getMessage();
            }
            return errorMsg;
        }

        return "no message";
    }

    // for error pattern xxx, xxx .... , yyy
    private ActiveDirectoryErrors readActiveDirectoryBindErrors(String original) {
        StringBuilder regex = new StringBuilder();
        regex.append("(?:.*)(");
        
        for(ActiveDirectoryErrors error : ActiveDirectoryErrors.values()) {
            regex.append('(').append(error.getCode()).append(')').append('|');
        }
        regex.setLength(regex.length() -1); // remove last '|'
        regex.append(")(?:.*)");

        Pattern pattern = Pattern.compile(regex.toString());
        Matcher m = pattern.matcher(original);
        if (m.matches()) {
            // Group 0 is the whole input and never equals a code alone; group 1 holds the captured
            // code, so a match returns on the second pass.
            for (int groupIdx = 0; groupIdx < m.groupCount(); groupIdx++) {
                final String group = m.group(groupIdx);
                for(ActiveDirectoryErrors error : ActiveDirectoryErrors.values()) {
                    if(error.getCode().equals(group)) {
                        return error;
                    }
                }
            }
        }

        return null;
    }
}
