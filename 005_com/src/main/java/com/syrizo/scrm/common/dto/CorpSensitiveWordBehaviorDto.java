/*
 * Per-corp session inspection switches: bizId and corpId name the corp, and each boolean says
 * whether one sensitive behavior is checked. The booleans are primitives, so an unset switch is
 * false.
 */
package com.syrizo.scrm.common.dto;

import java.io.Serializable;

import lombok.Data;

/**
 * 企业的会话质检配置：哪个企业，以及各敏感行为是否要检查
 */
@Data
public class CorpSensitiveWordBehaviorDto implements Serializable {

    private static final long serialVersionUID = 1L;

    private Long bizId;

    private String corpId;

    /**
     * 客户删除员工
     */
    private boolean delByContactCheck;

    /**
     * 员工删除客户
     */
    private boolean delContactCheck;

    /**
     * 发送名片
     */
    private boolean sendCardCheck;

    /**
     * 发送红包
     */
    private boolean sendHongbaoCheck;
}
