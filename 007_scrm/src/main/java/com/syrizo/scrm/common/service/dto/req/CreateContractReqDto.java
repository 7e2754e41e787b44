/*
 * Carries a request to create a contract, either new from a template or copied from an existing
 * contract. validateParams both checks and rewrites fields, so run it before other code reads
 * them.
 */
package com.syrizo.scrm.common.service.dto.req;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.Map;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;

@Data
public class CreateContractReqDto implements Serializable {

    private Long bizId;
    /**
     * 主体id
     */
    private String corpId;

    private Long userId;

    /**
     * 合同类型 1 新建、 2 复制
     */
    private Integer contractType;

    /**
     * 原合同id 新建合同不填写
     */
    private String originContractId;

    /**
     * 微信客户id
     */
    private String personalCustomerId;

    /**
     * 模板id
     */
    private String templateId;

    /**
     * 合同参数
     */
    private Map<String, Object> params;

    /**
     * 合同人身份证号
     */
    private String idNo;

    /**
     * 客户名称
     */
    private String customerName;

    private Integer businessDateType;

    private Long businessDateId;

    private String businessDataNo;

    /**
     * Checks run in order and throw IllegalArgumentException at the first failure, so the order
     * decides which message the caller sees.
     */
    public void validateParams() {
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId不能为空");
        // A missing userId is not an error: it is set to -1 here, and callers read -1 afterwards.
        if (Objects.isNull(userId)) {
            // 默认为-1
            userId = NumberUtils.LONG_MINUS_ONE;
        }
        Preconditions.checkArgument(Objects.nonNull(contractType), "合同类型不能为空");
        // Only contractType 2 counts as a copy. Any other non-null value, such as 1 or an unknown
        // number, takes the new-contract branch and needs templateId.
        if (NumberUtils.INTEGER_TWO.equals(contractType)) {
            // 若为复制合同，原合同id 不能为空
            Preconditions.checkArgument(StringUtils.isNotBlank(originContractId), "原合同id不能为空");
        }else {
            // A non-copy request never keeps an originContractId, even if one was sent, because
            // the id is cleared to an empty string.
            originContractId = "";
            // 若为新建合同则模板id不能为空
           Preconditions.checkArgument( StringUtils.isNotBlank(templateId), "模板id不能为空");
        }

        Preconditions.checkArgument(StringUtils.isNotBlank(personalCustomerId), "客户id不能为空");
        Preconditions.checkArgument(MapUtils.isNotEmpty(params), "填充参数不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(customerName), "客户名称不能为空");
        Preconditions.checkArgument(Objects.nonNull(businessDateType), "业务数据类型不能为空");
        Preconditions.checkArgument(Objects.nonNull(businessDateId), "业务数据id不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(businessDataNo), "业务数据编号不能为空");
    }

}
