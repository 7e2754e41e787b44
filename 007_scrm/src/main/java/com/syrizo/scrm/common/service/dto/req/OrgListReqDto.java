/*
 * Carries the two boolean flags for the organisation tree-list query; Lombok generates accessors,
 * equality and toString from them.
 */
package com.syrizo.scrm.common.service.dto.req;

import lombok.EqualsAndHashCode;
import lombok.Getter;
import lombok.Setter;
import lombok.ToString;

import java.io.Serializable;

@ToString @Setter @Getter @EqualsAndHashCode
public class OrgListReqDto implements Serializable {

	private boolean isNeedPermissionControl;

	/**
	 * 是否不需要查询出员工被排除的. 默认是需要查询所有节点的(包括被排除的)
	 */
	private boolean isNotNeedControlDisabled;

}
