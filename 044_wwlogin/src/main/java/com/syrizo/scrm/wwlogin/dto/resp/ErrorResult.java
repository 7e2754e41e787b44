/*
 * Carries an error code, a reason, further message text and a type string. There are no aliases,
 * so the JSON keys must match the field names exactly.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

/**
 * 错误结果类实体
 */
@Data
@ToString
@EqualsAndHashCode
public class ErrorResult {
	
	private Integer errCode;
	
	/**
	 * 错误原因
	 */
	private String  message;
	
	private String  humanMessage;
	
	private String  etype;
	


	
	
}
