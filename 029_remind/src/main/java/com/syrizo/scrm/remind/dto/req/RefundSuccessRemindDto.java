/*
 * Builds the text of a refund-success remind from msgTemplate. buildContent fills in the customer
 * name, refund order number, goods names and refund amount and keeps the result in content.
 * validate adds a refundAmount check after the base checks.
 */
package com.syrizo.scrm.remind.dto.req;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.syrizo.scrm.common.utils.MoneyConverterUtil;
import com.syrizo.scrm.common.utils.TemplateReplaceUtil;
import com.syrizo.scrm.remind.dto.OrderRemindBaseReq;

import java.util.Map;

import lombok.Data;

import org.apache.commons.lang3.StringUtils;

/**
 * 退款成功提醒
 */
@Data
public class RefundSuccessRemindDto extends OrderRemindBaseReq {

    private String msgTemplate = "【退款成功通知】\n" +
            "客户“${customerName}”的退款单“${refundOrderNum}”已退款，商品名称“${skuNames}”，退款金额¥${refundAmount}。";

    private String content;

    private String customerName;

    private String skuNames;

    private Long refundAmount;

    public void buildContent() {
        Map<String, String> paramsMap = Maps.newConcurrentMap();
        paramsMap.put("${customerName}", StringUtils.isNotBlank(customerName) ? customerName : "");
        // refundOrderNum is not a field of this class, so it is read through the getter inherited
        // from OrderRemindBaseReq; a blank value becomes an empty string because the concurrent
        // map rejects nulls.
        paramsMap.put("${refundOrderNum}", StringUtils.isNotBlank(getRefundOrderNum()) ? getRefundOrderNum() : "");
        paramsMap.put("${skuNames}", StringUtils.isNotBlank(skuNames) ? skuNames : "");
        paramsMap.put("${refundAmount}", MoneyConverterUtil.liToStr(refundAmount));
        content = TemplateReplaceUtil.render(msgTemplate, paramsMap);
    }

    @Override
    public void validate() {
        super.validate();
        Preconditions.checkArgument(refundAmount != null, "退款金额不能为null");
    }
}
