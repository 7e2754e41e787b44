/*
 * Serializable request for one share record, with a check that the link number and source type are
 * present.
 */
package com.syrizo.scrm.common.service.dto.req.customeracquisition;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Objects;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

/**
 * 创建获客链接分享记录的请求：链接编号与来源业务（fkType/fkId）
 */
@Data
public class CreateShareRecordReq implements Serializable {
    private static final long serialVersionUID = 1L;

    /** 获客链接编号 */
    private String customerAcquisitionLinkNum;
    /** 来源类型，见 CustomerAcquisitionFkTypeEnum */
    private Integer fkType;
    /** 来源业务编号，如短信任务编号 */
    private String fkId;
    /** 来源业务明细编号 */
    private String fkDetailId;
    /** 渠道编号 */
    private String channelNum;
    /**
     * mobile, weworkUserId and contactId are optional and never checked.
     */
    private String mobile;
    private String weworkUserId;
    private String contactId;

    /**
     * Checks the link number before fkType; fkId, fkDetailId and channelNum are not required.
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(customerAcquisitionLinkNum), "获客链接编号不能为空");
        Preconditions.checkArgument(Objects.nonNull(fkType), "来源类型不能为空");
    }
}
