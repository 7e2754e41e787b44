/*
 * Serializable request for a share plan, with a check that the link number and source type are
 * present.
 */
package com.syrizo.scrm.common.service.dto.req.customeracquisition;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 保存获客链接分享计划的请求：链接、来源业务与加好友配置
 */
@Data
public class SetSharePlanReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 获客链接编号 */
    private String linkNum;
    /** 渠道编号 */
    private String channelNum;
    /** 来源类型，见 CustomerAcquisitionFkTypeEnum */
    private Integer fkType;
    /** 来源业务编号 */
    private String fkId;
    private String addFriendRemark;
    private String welcomeContent;
    /**
     * Held as one String rather than a list of ids.
     */
    private String tagIds;
    /** 加好友配置是否启用 0-否 1-是 */
    private Integer isAddFriendConfigEnable;
    private String weworkAllocRuleNum;

    /**
     * Only linkNum and fkType are required; the add-friend fields, channelNum, fkId and
     * weworkAllocRuleNum may be null, and isAddFriendConfigEnable is not checked to be 0 or 1.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(linkNum), "获客链接编号不能为空");
        Preconditions.checkArgument(Objects.nonNull(fkType), "来源类型不能为空");
    }
}
