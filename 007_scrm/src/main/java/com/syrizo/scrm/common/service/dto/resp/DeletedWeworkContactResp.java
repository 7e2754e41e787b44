package com.syrizo.scrm.common.service.dto.resp;

import java.io.Serializable;

import lombok.Data;

/**
 * 企业微信删除客户resp
 *
 */
@Data
public class DeletedWeworkContactResp implements Serializable {

    /**
     * 企业微信id
     */
    private String weworkUserNum;
    /**
     * 客户id
     */
    private String contactId;
    /**
     * 业务员id
     */
    private String weworkUserId;
}
