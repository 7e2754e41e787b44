/*
 * One customer detail row under an update task, showing the matching keys, the customer's current
 * profile, tag names, binding and marketing users, the twenty custom columns, and the validation
 * and handling codes, each paired with a description and the failure reason.
 */
package com.syrizo.scrm.customerupdate.dto.resp;

import java.util.List;

import lombok.Data;

/**
 * 客户更新任务下的一个客户
 */
@Data
public class CustomerListResp {

    /**
     * 明细编号
     */
    private String id;

    private String unionid;

    private String mobile;

    /**
     * 客户编号
     */
    private String customerNum;

    private String customerName;

    private String remarkName;

    private String description;

    private String stageName;

    private String channelName;

    /**
     * 互通手机号
     */
    private String associateMobile;

    /**
     * Name of the tag group the listed tags belong to.
     */
    private String tagGroupName;

    private List<String> tagNames;

    private String bindingUserName;

    private String bindingUserIdentifier;

    private String marketUserName;

    private String p1;

    private String p2;

    private String p3;

    private String p4;

    private String p5;

    private String p6;

    private String p7;

    private String p8;

    private String p9;

    private String p10;

    private String p11;

    private String p12;

    private String p13;

    private String p14;

    private String p15;

    private String p16;

    private String p17;

    private String p18;

    private String p19;

    private String p20;

    /**
     * Status code of the detail row itself, separate from the validation and handling codes below.
     */
    private Integer status;

    private Integer validateStatus;

    private String validateStatusDesc;

    private Integer handleStatus;

    private String handleStatusDesc;

    /**
     * 校验或更新失败的原因
     */
    private String reason;
}
