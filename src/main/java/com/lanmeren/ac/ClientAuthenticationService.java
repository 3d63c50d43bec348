/*
 * Client-side login and logout by userid and IP. The execution flag is passed as a String, and the
 * secret is a char array. Login can throw any Exception; logout throws no checked exceptions.
 */
package com.lanmeren.ac;

import java.security.Principal;

public interface ClientAuthenticationService {
    
    public static final String OBJ_CURRENT_PRINCIPAL = "OBJ_CURRENT_PRINCIPAL";

    public Principal login(String userid, String ip, String isExecution, char[] secret) throws Exception;

    public void logout(String userid, String ip, String isExecution);

}
