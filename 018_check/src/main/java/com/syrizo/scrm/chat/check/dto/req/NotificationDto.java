/*
 * Notification rule sent by a client, whose validate method both checks it and fills in defaults
 * in place. A null scope, notifyWeworkUser or notifyType becomes 0, 0 or 1, and null lists become
 * empty lists. A failed check surfaces as IllegalArgumentException from Guava or as
 * BusinessException with PARAM_ERROR. Callers should run validate before reading the defaulted
 * fields.
 */
package com.syrizo.scrm.chat.check.dto.req;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;

@Data
public class NotificationDto implements Serializable {

    /**
     * 配置id
     */
    private String id;

    /**
     * 别名
     */
    private String title;

    /**
     * 发送人类型
     */
    private Integer senderType;

    /**
     * 通知范围，如果是1 orgIds和 weworkUserIds 至少选一个
     */
    private Integer scope;

    /**
     * 通知范围，部门id
     */
    private List<String> orgIds;

    /**
     * 通知范围，成员id
     */
    private List<String> weworkUserIds;

    /**
     * 检测词
     */
    private List<String> checkWords;

    /**
     * 检测行为
     */
    private List<String> checkBehaviors;

    /**
     * 未回复时长 ，0是关闭
     */
    private Integer unreplyNotify;

    /**
     * 负责人，可以多个
     */
    private List<String> chargeNum;

    /**
     * 部门主管 ，可 多个
     */
    private List<String> departMasterNum;

    /**
     * 是否通知企微用户
     */
    private Integer notifyWeworkUser;

    /**
     * 通知类型 1 实时 2 聚合
     */
    private Integer notifyType;

    /**
     * 聚合通知的等待时间，不能小于5
     */
    private Integer waitTime;

    /**
     * Checks run in a fixed order and stop at the first failure, so earlier defaults may already
     * be written when a later check throws.
     */
    public void validate(){

        Preconditions.checkArgument(senderType != null ,"senderType is null");

        if(scope == null ){
            scope = 0;
        }
        Preconditions.checkArgument(scope == 0 || scope ==1 ,"通知范围参数不对");
        // Scope 1 needs at least one department or member; for example, orgIds null and
        // weworkUserIds ["u1"] passes once orgIds becomes empty.
        if(scope ==1){
            if(orgIds == null) orgIds = Lists.newArrayList();
            if(weworkUserIds == null) weworkUserIds = Lists.newArrayList();
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(orgIds) || CollectionUtils.isNotEmpty(weworkUserIds) , "未选择部门和成员");
        }
        // 没有检测词、检测行为且未开启未回复提醒的时候中断执行
        if(checkWords == null) checkWords = Lists.newArrayList();
        if(checkBehaviors == null) checkBehaviors = Lists.newArrayList();
        if(CollectionUtils.isEmpty(checkWords) && CollectionUtils.isEmpty(checkBehaviors) && unreplyNotify == 0){
            Preconditions.checkArgument(false, "没选择敏感词或敏感行为");
        }
        // chargeNum gets no empty-list default, so both null and empty lists are rejected here.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(chargeNum) , "负责人不能为空");
        if(notifyWeworkUser == null) notifyWeworkUser = 0;
        Preconditions.checkArgument(notifyWeworkUser ==0 || notifyWeworkUser ==1 ,"是否通知成员参数不对");
        if(notifyType == null) notifyType = 1;
        if (notifyType != 1 && notifyType != 2) {
             throw new BusinessException(CommonErrorCode.PARAM_ERROR, "通知类型不对");
        }
        // waitTime matters only for notifyType 2, and for type 1 it may stay null; with type 2,
        // waitTime 5 passes and 4 throws.
        if (notifyType == 2 && waitTime == null) {
             throw new BusinessException(CommonErrorCode.PARAM_ERROR, "聚合通知的等待时间不能为空");
        }
        if ( notifyType == 2 && waitTime < 5) {
             throw new BusinessException(CommonErrorCode.PARAM_ERROR, "等待时间不能小于一个检查周期");
        }
    }
}
