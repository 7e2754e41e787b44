/*
 * Builds the text of a lead reminder: buildRemindMsg first runs validate, then fills leadsCount
 * into the bind or unbind template, chosen by notifyType.
 */
package com.syrizo.scrm.remind.dto;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.WeworkNotifyTypeEnums;

import java.io.Serializable;

import lombok.Data;

@Data
public class LeadsRemindDto implements Serializable {

    /**
     * Placeholder is replaced as plain text, so leadsCount 3 gives "3个新分配线索，>>查看详情".
     */
    private String bindTemplate = "${leadsCount}个新分配线索，>>查看详情";


    private String unbindTemplate = "${leadsCount}个线索被回收释放，>>查看详情";

    private Integer notifyType;

    /**
     * 分配线索个数
     * */
    private int leadsCount;

    public void validate(){
        // Checked first so the type comparisons below never see null; each failed check throws
        // IllegalArgumentException with its message.
        Preconditions.checkArgument(notifyType != null,"通知类型不能为空");

        Preconditions.checkArgument(notifyType == WeworkNotifyTypeEnums.LEADS_BIND_NOTIFY.getValue()||
                notifyType == WeworkNotifyTypeEnums.LEADS_UNBIND_NOTIFY.getValue(),"通知类型不对");

        // Zero or a negative count is rejected.
        Preconditions.checkArgument(leadsCount>0,"线索数量要大于0");


    }

    public String buildRemindMsg() {
        // Runs first, so bad state throws before any template is used.
        validate();
        StringBuilder result = new StringBuilder();
        if (notifyType == WeworkNotifyTypeEnums.LEADS_BIND_NOTIFY.getValue()){
            result.append(bindTemplate.replace("${leadsCount}",String.valueOf(leadsCount)));
        } else if (notifyType == WeworkNotifyTypeEnums.LEADS_UNBIND_NOTIFY.getValue()) {
            result.append(unbindTemplate.replace("${leadsCount}",String.valueOf(leadsCount)));
        }
        return result.toString();
    }
}
