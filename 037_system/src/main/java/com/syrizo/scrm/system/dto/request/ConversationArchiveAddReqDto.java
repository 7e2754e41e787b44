/*
 * Holds a conversation archive entry's enterprise, applicant and deal fields. validate() checks
 * them with Guava Preconditions and throws IllegalArgumentException on the first rule that fails.
 * Only corpId, corpName, mobile and status are required.
 */
package com.syrizo.scrm.system.dto.request;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.utils.MobileUtils;

import java.util.Objects;

import lombok.Data;

@Data
public class ConversationArchiveAddReqDto {

    /**
     * 企业ID
     */
    private String corpId;

    /**
     * 企业名称
     */
    private String corpName;

    /**
     * 报名人名称
     */
    private String applyName;

    /**
     * 手机号
     */
    private String mobile;

    /**
     * 会话存档状态
     */
    private Integer status;

    /**
     * 累计报名次数
     */
    private Long applyCount;

    /**
     * 成交金额
     */
    private Long dealAmount;

    /**
     * 备注
     */
    private String remark;

    /**
     * 附件
     */
    private String attachments;

    /**
     * 累计到课次数
     */
    private Long realOpenCount;


    /**
     * The message of the first failed check becomes the exception message. Empty strings still
     * pass the corp null checks.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(corpId), "企业ID不能为空");
        Preconditions.checkArgument(Objects.nonNull(corpName), "企业名称不能为空");
        Preconditions.checkArgument(Objects.nonNull(mobile), "手机号不能为空");
        // This check runs after the null check, so isPhone never receives null.
        Preconditions.checkArgument(MobileUtils.isPhone(mobile), "手机号不合法");
        Preconditions.checkArgument(Objects.nonNull(status), "会话存档状态不能为空");
    }
}
