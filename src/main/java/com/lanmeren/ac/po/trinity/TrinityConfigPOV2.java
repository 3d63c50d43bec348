/*
 * Maps public.trinityconfig using only the fields inherited from TrinityConfigCommonPO, without
 * second-level caching.
 */
package com.lanmeren.ac.po.trinity;

import java.io.Serializable;

import javax.persistence.Cacheable;
import javax.persistence.Entity;
import javax.persistence.Table;

@Entity
@Cacheable(false)
@Table(schema = "public", name = "trinityconfig")
public class TrinityConfigPOV2 extends TrinityConfigCommonPO implements Serializable{

	private static final long serialVersionUID = 1L;

}
