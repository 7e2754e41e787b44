/*
 * Describes one customer in the SOP reminder sidebar list: number, type, profile display fields
 * and a list of mobile numbers.
 */
package com.syrizo.scrm.sop.dto.resp;

import java.util.List;

import lombok.Data;

/**
 * SOP 提醒的客户名单(侧边栏)中的一个客户
 */
@Data
public class SopRemindCustomerListResp {

    /** 客户编号 */
    private String id;

    /** 客户类型, 见 SopContactType / 企微联系人类型 */
    private Integer type;

    private String nickname;

    private String avatar;

    private String corpName;

    private List<String> customerMobiles;
}
