/*
 * Serializable update keyed by source type and allocation rule number, carrying remark, welcome
 * text, tag id string and enable flag.
 */
package com.syrizo.scrm.common.service.dto.req.customeracquisition;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 按分配规则更新分享计划的加好友配置
 */
@Data
public class UpdateSharePlanReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 来源类型，见 CustomerAcquisitionFkTypeEnum */
    private Integer fkType;
    private String weworkAllocRuleNum;
    private String addFriendRemark;
    private String welcomeContent;
    private String tagIds;
    private Integer isAddFriendConfigEnable;

    /**
     * Both keys are required; the config fields are not checked, so any of them may be null.
     */
    public void validate() {
        Preconditions.checkArgument(Objects.nonNull(fkType), "来源类型不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkAllocRuleNum), "分配规则编号不能为空");
    }
}
