/*
 * Carries the data for an order notification: customer, order, product, contact and assignee
 * fields plus a remark. Lombok @Data supplies the accessors, and wrapNull swaps blank text fields
 * for a "--" placeholder.
 */
package com.syrizo.scrm.order.dto;

import lombok.Data;
import org.apache.commons.lang3.StringUtils;

@Data
public class OrderNotifyDto {
    private Long bizId;
    private String customerNum;
    private String customer;
    private String wechatName;
    private String orderTitle;
    private String orderId;
    private Long orderTime;
    private Long orderAmount;
    private String product;
    private String phone;
    /**
     * 备注
     */
    private String content;

    /**
     * 企业微信
     */
    private String corpId;
    private String contactId;
    private String weworkUserName;

    /**
     * 邀请人学号
     */
    private String inviteNum;

    /**
     * 业务人员微信id
     */
    private Long bindUserId;
    /**
     * 企业微信id
     */
    private String weworkUserId;
    /**
     * 是否是互联网订单
     */
    private Boolean isNetSchoolOrder;

    /**
     * Replaces each listed String that is null or empty with "--". Whitespace-only values stay as
     * they are, because isEmpty does not trim. It changes this object in place, so a setter called
     * afterwards can bring a blank back. customerNum, corpId, contactId, inviteNum, weworkUserId
     * and the numeric and Boolean fields are not touched and may stay null.
     */
    public void wrapNull() {
        if (StringUtils.isEmpty(customer)) {
            customer = "--";
        }
        if (StringUtils.isEmpty(wechatName)) {
            wechatName = "--";
        }
        if (StringUtils.isEmpty(orderTitle)) {
            orderTitle = "--";
        }
        if (StringUtils.isEmpty(orderId)) {
            orderId = "--";
        }
        if (StringUtils.isEmpty(product)) {
            product = "--";
        }
        if (StringUtils.isEmpty(phone)) {
            phone = "--";
        }

        if (StringUtils.isEmpty(weworkUserName)) {
            weworkUserName = "--";
        }
        if (StringUtils.isEmpty(content)) {
            content = "--";
        }
    }

}
