package com.syrizo.scrm.biz.dto.response;

import java.util.Date;

import lombok.Data;

/**
 * 企业 VIP 账号的开通详情
 */
@Data
public class OpenSettingResp {

    /** 截止日期 */
    private Date endTime;

    /** 剩余天数 */
    private Long openPeriod;

    /** 可用账号数 */
    private Integer vipCount;
}
