/*
 * Serializable SMS send request with two validation entry points, one for a single mobile and one
 * for a list. Both share the base checks on bizId, corpId and content. userId, name, signature and
 * templateId are never validated.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * 其他业务发送短信的请求（营销短信、通知短信、批量通知短信）
 */
@Data
public class ScrmSendSmsReqDto implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long bizId;

    private String corpId;

    /** 发送人，系统发送为 -1 */
    private Long userId;

    /** 接收手机号 */
    private String mobile;

    /** 批量接收手机号 */
    private List<String> mobiles;

    /** 客户名称，替换内容中的客户名称变量 */
    private String name;

    private String content;

    /** 短信签名，为空时取商户配置的第一个签名 */
    private String signature;

    /** 短信模板id */
    private Long templateId;

    /**
     * Runs before the mobile checks, so a missing bizId, corpId or content is reported before a
     * missing mobile.
     */
    private void validateBaseParams() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "企业id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(content), "短信内容不能为空");
    }

    /**
     * Single send: checks mobile only, not mobiles.
     */
    public void validateParams() {
        validateBaseParams();
        Preconditions.checkArgument(StringUtils.isNotBlank(mobile), "手机号不能为空");
    }

    /**
     * Batch send: needs a non-empty mobiles list, not mobile; entries are not checked, so blank
     * numbers pass.
     */
    public void validateBatchParams() {
        validateBaseParams();
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(mobiles), "手机号不能为空");
    }
}
