/*
 * Builds the text of a payment-success remind for an order. buildContent fills the placeholders of
 * msgTemplate from the customer, order, goods and amount fields and stores the rendered text in
 * content. validate adds a non-null payAmount check after the base checks.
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
 * 订单支付完成提醒
 */
@Data
public class PaySuccessRemindDto extends OrderRemindBaseReq {

    private String msgTemplate = "【支付成功通知】\n" +
            "客户“${customerName}”的订单“${orderNum}”已支付，商品名称“${skuNames}”，支付金额¥${payAmount}。";

    private String content;

    private String customerName;

    private String orderNum;

    private String skuNames;

    private Long payAmount;

    public void buildContent() {
        // A Guava concurrent map rejects null values, so each text field falls back to an empty
        // string when it is null or blank.
        Map<String, String> paramsMap = Maps.newConcurrentMap();
        paramsMap.put("${customerName}", StringUtils.isNotBlank(customerName) ? customerName : "");
        paramsMap.put("${orderNum}", StringUtils.isNotBlank(orderNum) ? orderNum : "");
        paramsMap.put("${skuNames}", StringUtils.isNotBlank(skuNames) ? skuNames : "");
        paramsMap.put("${payAmount}", MoneyConverterUtil.liToStr(payAmount));
        content = TemplateReplaceUtil.render(msgTemplate, paramsMap);
    }

    @Override
    public void validate() {
        super.validate();
        Preconditions.checkArgument(payAmount != null, "支付金额不能为null");
    }
}
