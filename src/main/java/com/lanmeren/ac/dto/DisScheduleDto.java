package com.lanmeren.ac.dto;

import java.util.UUID;

/**
 * Scheduled job details. Several getters replace null with a default, so callers get no null from
 * them.
 */
public class DisScheduleDto {

	private String scheduleuuid;
	private String jobname;
	private String description;
	private String activate;
    private String jobgroup;
    private String cronexpression;
    private String jobtype;
    private String xmldata;
    private boolean persisted;
    
    /**
	 * @return the scheduleuuid
	 */
	public String getScheduleuuid() {
		// While unset, each call returns a new random UUID that is not stored, so two calls give
		// different ids until setScheduleuuid is used.
		return (scheduleuuid == null) ? UUID.randomUUID().toString() : scheduleuuid;
	}
	
	/**
	 * @param scheduleuuid the scheduleuuid to set
	 */
	public void setScheduleuuid(String scheduleuuid) {
		this.scheduleuuid = scheduleuuid;
	}
	
	/**
	 * @return the jobname
	 */
	public String getJobname() {
		return jobname;
	}
	
	/**
	 * @param jobname the jobname to set
	 */
	public void setJobname(String jobname) {
		this.jobname = jobname;
	}
	
	/**
	 * @return the description
	 */
	public String getDescription() {
		// Null reads as an empty string; getJobtype and getXmldata behave the same.
		return (null == description) ? "" : description;
	}
	
	/**
	 * @param description the description to set
	 */
	public void setDescription(String description) {
		this.description = description;
	}
	
	/**
	 * @return the activate
	 */
	public String getActivate() {
		// An unset activate value reads as "0".
		return (null == activate) ? "0" : activate;
	}
	
	/**
	 * @param activate the activate to set
	 */
	public void setActivate(String activate) {
		this.activate = activate;
	}
	
	/**
	 * @return the jobgroup
	 */
	public String getJobgroup() {
		return jobgroup;
	}
	
	/**
	 * @param jobgroup the jobgroup to set
	 */
	public void setJobgroup(String jobgroup) {
		this.jobgroup = jobgroup;
	}
	
	/**
	 * @return the cronexpression
	 */
	public String getCronexpression() {
		return cronexpression;
	}
	
	/**
	 * @param cronexpression the cronexpression to set
	 */
	public void setCronexpression(String cronexpression) {
		this.cronexpression = cronexpression;
	}
	
	/**
	 * @return the jobtype
	 */
	public String getJobtype() {
		return (null == jobtype) ? "" : jobtype;
	}
	
	/**
	 * @param jobtype the jobtype to set
	 */
	public void setJobtype(String jobtype) {
		this.jobtype = jobtype;
	}
	
	/**
	 * @return the xmldata
	 */
	public String getXmldata() {
		return (null == xmldata) ? "" : xmldata;
	}
	
	/**
	 * @param xmldata the xmldata to set
	 */
	public void setXmldata(String xmldata) {
		this.xmldata = xmldata;
	}
	
	/**
	 * @return the persisted
	 */
	public boolean isPersisted() {
		return persisted;
	}
	
	/**
	 * @param persisted the persisted to set
	 */
	public void setPersisted(boolean persisted) {
		this.persisted = persisted;
	}
}
