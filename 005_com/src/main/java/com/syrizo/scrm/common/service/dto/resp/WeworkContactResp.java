/*
 * Serializable external contact view keyed by corpId and contactId, with name, avatar, mobile,
 * gender and type codes, and the contact's corporation name.
 */
package com.syrizo.scrm.common.service.dto.resp;

import lombok.Data;

import java.io.Serializable;

/**
 * 企微客户
 */
@Data
public class WeworkContactResp implements Serializable {

    private static final long serialVersionUID = 1L;

    private String corpId;

    private String contactId;

    private String name;

    private String avatar;

    private String mobile;

    private Integer gender;

    private Integer type;

    private String corpName;
}
