package com.syrizo.scrm.common.service.dto.req;

import java.io.Serializable;

import lombok.Data;

/**
 * @Description 请求
 */
@Data
public class ScrmContactReq implements Serializable {

    /**
     * 上游系统
     */
    private String upstreamSys;

    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 业务ID
     */
    private Long bizId;

    /**
     * 客户外部ID
     */
    private String contactId;
}
