/*
 * Department record whose fields bind directly to the JSON keys.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import lombok.Data;

/**
 * 部门
 */
@Data
public class Party {

	private String partyid;

	private String name;

	/**
	 * 上级部门id，根部门为空
	 */
	private String parentid;

}
