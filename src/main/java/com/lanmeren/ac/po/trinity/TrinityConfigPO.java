/*
 * JPA entity for public.trinityconfig. It adds five password columns to those inherited from
 * TrinityConfigCommonPO. No @Column renames them, so each field maps to the column of the same
 * name. Second-level caching is off, so each read reflects the table.
 */
package com.lanmeren.ac.po.trinity;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.Table;

/**
 * Maps public.trinityconfig with the password settings of version 1, and second-level caching is
 * disabled.
 */
@Entity
@Cacheable(false)
@Table(schema = "public", name = "trinityconfig")
public class TrinityConfigPO extends TrinityConfigCommonPO implements Serializable {

	private static final long serialVersionUID = 1L;

	private String pwdenforce;

	private String pwdlevel;

	/**
	 * Primitive int, so this field and the next two have no null state and are 0 in a new
	 * instance.
	 */
	private int pwdminlen;

	private int pwdcycle;

	private int pwdexpireday;

	public String getPwdenforce() {
		return pwdenforce;
	}

	public void setPwdenforce(String pwdenforce) {
		this.pwdenforce = pwdenforce;
	}

	public String getPwdlevel() {
		return pwdlevel;
	}

	public void setPwdlevel(String pwdlevel) {
		this.pwdlevel = pwdlevel;
	}

	public int getPwdminlen() {
		return pwdminlen;
	}

	public void setPwdminlen(int pwdminlen) {
		this.pwdminlen = pwdminlen;
	}

	public int getPwdcycle() {
		return pwdcycle;
	}

	public void setPwdcycle(int pwdcycle) {
		this.pwdcycle = pwdcycle;
	}

	public int getPwdexpireday() {
		return pwdexpireday;
	}

	public void setPwdexpireday(int pwdexpireday) {
		this.pwdexpireday = pwdexpireday;
	}

}
