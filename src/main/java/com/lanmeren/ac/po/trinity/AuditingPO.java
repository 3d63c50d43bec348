/*
 * A JPA entity for one row of public.auditing, which records who performed an action, from which
 * IP, on what target, at which level and when. Rows are normally built from an AuditLogDto through
 * the copying constructor, which also gives the row a new random key. The no-argument constructor
 * and the setters serve JPA loading and manual filling.
 */
package com.lanmeren.ac.po.trinity;

import com.lanmeren.ac.dto.AuditLogDto;

import java.io.Serializable;
import java.sql.Timestamp;
import java.util.UUID;

import javax.persistence.Cacheable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

@Entity
@Cacheable(value = false)
@Table(schema = "public", name = "auditing")
public class AuditingPO implements Serializable {
    private static final long serialVersionUID = 8402593404566063363L;

    @Id
    @Column(nullable = false)
    private String auditingid;

    @Column(nullable = false)
    private String module;

    @Column(nullable = false)
    private String userid;

    @Column(nullable = false)
    private String action;

    @Column
    private String targettype;

    @Column
    private String parameteruid;

    @Column
    private String parameterdescription;

    /**
     * A single character, stored as a non-null column.
     */
    @Column(nullable = false)
    private char level;

    @Column(nullable = false)
    private String ip;

    @Column
    private Timestamp timestamp;

    /**
     * JPA needs a no-argument constructor to create instances when loading rows.
     */
    public AuditingPO() {
    }

    public AuditingPO(AuditLogDto dto) {
        // A new random UUID is drawn on each call, so building twice from the same DTO gives two
        // rows with different keys.
        this.auditingid = UUID.randomUUID().toString();
        this.action = dto.getAction();
        this.ip = dto.getIp();
        this.level = dto.getLevel();
        this.module = dto.getModule();
        this.parameterdescription = dto.getParameterDescription();
        this.parameteruid = dto.getParameteruid();
        this.targettype = dto.getTargetType();
        // The DTO's update timestamp is read as epoch milliseconds.
        this.timestamp = new Timestamp(dto.getUpdateTimestamp());
        this.userid = dto.getUserid();
    }

    public String getAuditingid() {
        return auditingid;
    }

    public void setAuditingid(String auditingid) {
        this.auditingid = auditingid;
    }

    public String getModule() {
        return module;
    }

    public void setModule(String module) {
        this.module = module;
    }

    public String getUserid() {
        return userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getAction() {
        return action;
    }

    public void setAction(String action) {
        this.action = action;
    }

    public String getTargettype() {
        return targettype;
    }

    public void setTargettype(String targettype) {
        this.targettype = targettype;
    }

    public String getParameteruid() {
        return parameteruid;
    }

    public void setParameteruid(String parameteruid) {
        this.parameteruid = parameteruid;
    }

    public String getParameterdescription() {
        return parameterdescription;
    }

    public void setParameterdescription(String parameterdescription) {
        this.parameterdescription = parameterdescription;
    }

    public char getLevel() {
        return level;
    }

    public void setLevel(char level) {
        this.level = level;
    }

    public String getIp() {
        return ip;
    }

    public void setIp(String ip) {
        this.ip = ip;
    }

    public Timestamp getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(Timestamp timestamp) {
        this.timestamp = timestamp;
    }

}
