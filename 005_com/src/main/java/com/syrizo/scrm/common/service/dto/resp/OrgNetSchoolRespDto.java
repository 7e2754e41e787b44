/*
 * Serializable link row tying a merchant, by bizId, to a net school id, with its own row id.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 机构关联网校
 */
@Data
public class OrgNetSchoolRespDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long id;

    private Long bizId;

    private Long netSchoolId;
}
