/*
 * Row of the applet user list: customer, leads and product-line nums, phone, names, channel and
 * department. Its status codes each pair with a description field, such as intoGroupStatus with
 * intoGroupStatusDesc.
 */
package com.syrizo.scrm.applet.dto.resp;

import lombok.Data;

@Data
public class AppletUserListResp {
    private String addWeworkStatusDesc;
    private String channelName;
    private String crmCustomerName;
    private String customerNum;
    private Integer intoGroupStatus;
    private String intoGroupStatusDesc;
    private String leadsNum;
    private String phone;
    private String productLineNum;
    private String remarkName;
    private Integer addWeworkStatus;
    private String addWeworkUserName;
    private String avatar;
    private String deptName;
    private String num;
    private String spreadStaffName;
    private String userName;
}
