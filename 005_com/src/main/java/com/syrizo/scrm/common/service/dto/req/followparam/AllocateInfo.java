/*
 * Serializable customer handover: allocation type, the contact, and the handing-over and
 * taking-over user ids as strings.
 */
package com.syrizo.scrm.common.service.dto.req.followparam;

import lombok.Data;

import java.io.Serializable;

/**
 * 客户流转
 */
@Data
public class AllocateInfo implements Serializable {

    private static final long serialVersionUID = 1L;

    private Integer allocateType;

    private String contactId;

    private String handoverUserId;

    private String takeoverUserId;
}
