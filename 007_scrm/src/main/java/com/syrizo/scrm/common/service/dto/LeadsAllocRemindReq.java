/*
 * Request data for a lead allocation notice, with a validate method that checks the required
 * fields.
 */
package com.syrizo.scrm.common.service.dto;

import com.google.common.base.Preconditions;

import java.io.Serializable;

import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;
import lombok.ToString;

import org.apache.commons.lang3.StringUtils;

/**
 * 线索分配通知请求
 **/
@Data
@NoArgsConstructor
@ToString
@EqualsAndHashCode
public class LeadsAllocRemindReq implements Serializable {


    /**
     * 业务id
     */
    private Long bizId;

    /**
     * 企业id
     */
    private String corpId;

    /**
     * 批次号
     */
    private String batchNo;

    /**
     * 通知类型
     */
    private Integer notifyType;

    /**
     * 发送成员
     */
    private String weworkUserNum;

    /**
     * 收到线索的成员
     */
    private String weworkUserId;

    /**
     * 线索数量
     */
    private Integer leadsCount;

    /**
     * Checks run in order and each failure throws IllegalArgumentException with its message, so
     * only the first missing field is reported; corpId and weworkUserId are not checked.
     */
    public void validate(){
        Preconditions.checkArgument(bizId!=null,"bizId不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(weworkUserNum),"发送成员不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(batchNo),"批次号不能为空");
        Preconditions.checkArgument(notifyType!=null,"通知类型不能为空");
        // leadsCount is unboxed here, so null throws NullPointerException; 0 or below throws the
        // argument error.
        Preconditions.checkArgument(leadsCount>0,"线索数量要大于0");
    }
}
