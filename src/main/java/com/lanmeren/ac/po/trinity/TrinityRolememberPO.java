/*
 * A JPA entity for one role-membership row in public.rolemember, which links a role uid to a user
 * uid. The row also records the time of its last update.
 */
package com.lanmeren.ac.po.trinity;

import java.io.Serializable;
import java.sql.Timestamp;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Table(schema = "public", name = "rolemember")
public class TrinityRolememberPO implements Serializable {
    private static final long serialVersionUID = 1L;
    
    @Id
    @Column(unique=true, nullable = false, length = 36, columnDefinition="CHAR(36)")    
    private String roleuid;    
    
    @Id
    @Column(unique=true, nullable = false, length = 36) 
    private String useruid;
    
    @Column(nullable = true)    
    private Timestamp lastupdatetime;

    public String getRoleuid() {
        return roleuid;
    }

    public void setRoleuid(String roleuid) {
        this.roleuid = roleuid;
    }

    public String getUseruid() {
        return useruid;
    }

    public void setUseruid(String useruid) {
        this.useruid = useruid;
    }

    public Timestamp getLastupdatetime() {
        return lastupdatetime;
    }

    public void setLastupdatetime(Timestamp lastupdatetime) {
        this.lastupdatetime = lastupdatetime;
    }
    
}
