/*
 * Builds the text of a refund-approval notice by filling placeholders in msgTemplate, and adds its
 * own checks to those of OrderRemindBaseReq. validate should run before buildContent, which relies
 * on userName being set.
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
 * 退款流程审批提醒
 */
@Data
public class ApprovalRemindDto extends OrderRemindBaseReq {

    private String msgTemplate = "【退款审批通知】\n" +
            "[${userName}]发起了一个退款申请，客户“${customerName}”，商品名称“${skuNames}”，退款金额¥${refundAmount}。" +
            "\n<a href=\"${approvalUrl}\">>>审批</a>";

    private String content;

    private String userName;

    private String customerName;

    private String skuNames;

    private Long refundAmount;

    private String approvalUrl;

    public void buildContent() {
        // A ConcurrentHashMap rejects null values, so blank names become empty strings, while a
        // null userName or a null converted amount would throw here; the keys hold the whole
        // ${...} token as it appears in the template.
        Map<String, String> paramsMap = Maps.newConcurrentMap();
        paramsMap.put("${userName}", userName);
        paramsMap.put("${customerName}", StringUtils.isNotBlank(customerName) ? customerName : "");
        paramsMap.put("${skuNames}", StringUtils.isNotBlank(skuNames) ? skuNames : "");

        String refundAmountStr = MoneyConverterUtil.liToStr(refundAmount);
        paramsMap.put("${refundAmount}", refundAmountStr);

        content = TemplateReplaceUtil.render(msgTemplate, paramsMap);
    }

    @Override
    public void validate() {
        super.validate();
        Preconditions.checkArgument(StringUtils.isNotBlank(userName), "成员名不能为空");
        Preconditions.checkArgument(refundAmount != null, "退款金额不能为null");
    }
}
