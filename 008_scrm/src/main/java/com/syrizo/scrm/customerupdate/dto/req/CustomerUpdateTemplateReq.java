/*
 * Checks a request for a customer update template and maps it to a CRM template request.
 * validateParams needs a valid task type, plus a product line for mobile updates. The conversion
 * adds the operator's biz, corp and user ids from the current user.
 */
package com.syrizo.scrm.customerupdate.dto.req;

import cn.mirevo.crm.common.service.dto.req.CrmTemplateReq;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.customerupdate.enums.TaskTypeEnum;

import java.util.Objects;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

@Data
public class CustomerUpdateTemplateReq {
    /**
     * 任务类型
     */
    private Integer taskType;
    /**
     * 产品线id
     */
    private String productLineId;

    /**
     * Unlike the add request, this check does not reject the literal text "null" as a product
     * line.
     */
    public void validateParams(){
        Preconditions.checkArgument(Objects.nonNull(taskType), "任务类型不能为空");
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.get(taskType);
        Preconditions.checkArgument(Objects.nonNull(taskTypeEnum), "任务类型值不合法");

        if(TaskTypeEnum.MOBILE_CUSTOMER_UPDATE.getValue() == taskType) {
            Preconditions.checkArgument(StringUtils.isNotBlank(productLineId), "销售线不能为空");
        }
    }

    /**
     * The caller supplies userInfo. productLineId is copied as given, even when it is blank for
     * non-mobile tasks.
     */
    public CrmTemplateReq convert2CrmTemplateReq(CurrentUserInfo userInfo) {
        CrmTemplateReq crmTemplateReq = new CrmTemplateReq();
        crmTemplateReq.setBizId(userInfo.getBizId());
        crmTemplateReq.setCorpId(userInfo.getCorpId());
        crmTemplateReq.setOperatorId(userInfo.getId());
        //销售线
        crmTemplateReq.setProductLineId(productLineId);
        return crmTemplateReq;
    }

}
