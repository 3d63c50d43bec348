/*
 * JPA entity for one row of public.disconfig, a text value stored under a module and a config
 * name. The two @Id fields together form the key. @Cacheable(false) keeps rows out of the
 * second-level cache, so each read goes to the table.
 */
package com.lanmeren.ac.po.trinity;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.Table;

/**
 * One name/value setting in public.disconfig; module and configname together form the key.
 */
@Entity
@Cacheable(false)
@Table(schema = "public", name = "disconfig")
public class DisConfigPO implements Serializable {

	private static final long serialVersionUID = 1L;

	@Id
	private String module;

	@Id
	private String configname;

	private String value;

	public String getModule() {
		return module;
	}

	public void setModule(String module) {
		this.module = module;
	}

	public String getConfigname() {
		return configname;
	}

	public void setConfigname(String configname) {
		this.configname = configname;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}

}
