/*
 * Add-or-modify request for an SOP task group. It holds a title, a query type that selects one of
 * three search conditions, and the child groups. validate runs its checks in order and stops at
 * the first failure, then has each child validate itself.
 */
package com.syrizo.scrm.groupsend.dto.request.sop;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchChatroomReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchQrCodeReq;

import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * <p>
 * sop相关任务请求body
 * </p>
 *
 */
@Data
public class SopAddOrModReq {

    /**
     * sop任务的任务号
     */
    private String sopNum;

    /**
     * sop任务的父任务title
     */
    private String sopTitle;

    /**
     * 查询参数的类型，1：客户；2：群；3：活码；
     */
    private Integer queryType;

    /**
     * 要删除的子任务号
     */
    private List<String> delTaskNums;

    /**
     * 子任务集合
     */
    private List<SopDateGroup> children;

    /**
     * 客户的条件；
     * 当queryType为1时，此字段应该有值；
     */
    private MultiSearchContactReq groupsendContact;

    /**
     * 群的条件；
     * 当queryType为2时，此字段应该有值；
     */
    private MultiSearchChatroomReq groupsendChatRoom;

    /**
     * 活码集合的条件；
     * 当queryType为3时，此字段应该有值；
     */
    private MultiSearchQrCodeReq groupsendQrCodeContact;

    /**
     * sop单次运行的发送数
     */
    private Long sendCount;

    /**
     * 参数校验
     */
    public void validate() {
        Preconditions.checkArgument(StringUtils.isNotBlank(sopTitle), "任务名称不能为空");
        // The range check keeps queryType to 1, 2 or 3; whether the matching condition field is
        // filled is not checked here.
        Preconditions.checkArgument(queryType != null && queryType >= 1 && queryType <= 3, "查询参数类型必须是：1：客户；2：群；3：活码");
        // This check must come before forEach, or a null children list would throw
        // NullPointerException instead of this message.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(children), "子任务不能为空");
        children.forEach(a -> a.validate());
    }

}
