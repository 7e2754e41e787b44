/*
 * Wraps a list of Member objects under the single key mems.
 */
package com.syrizo.scrm.wwlogin.dto.resp;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.ToString;

import java.util.List;

/** 
* 返回结果实体
*/ 
@Data
@ToString
@EqualsAndHashCode
public class MemList {
	
	private List<Member> mems;

}
