/*
 * Member record whose field names match the JSON keys, so it needs no aliases.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import lombok.Data;

/**
 * 成员
 */
@Data
public class Member {

	private String vid;

	private String name;

	/**
	 * 成员帐号
	 */
	private String acctid;

}
