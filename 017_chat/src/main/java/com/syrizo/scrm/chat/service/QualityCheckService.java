package com.syrizo.scrm.chat.service;

import cn.mirevo.wework.sdk.callback.corp.external.DelExternalContact;
import cn.mirevo.wework.sdk.callback.corp.external.DelFollowUser;
import cn.mirevo.wework.sdk.entity.chat.ChatMsg;

import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckLog;

import java.util.List;

/**
 * @className: QualityCheckService
 * @description: 质检服务
 **/
@Deprecated
public interface QualityCheckService {

    /**
     * 消息处理
     *
     * @param chatMsg 消息记录实体
     */
    void handleMessage(ChatMsg chatMsg);

    /**
     * 删除客户事件处理
     *
     * @param delExternalContact 删除外部联系人消息体
     */
    void handleDelContact(DelExternalContact delExternalContact);

    /**
     * 客户删除员工事件处理
     *
     * @param delFollowUser 客户删除员工消息体
     */
    void handleDelByContact(DelFollowUser delFollowUser);

    /**
     * 发送通知
     *
     * @param qcl     质检处理实体
     * @param tos     派发对象
     * @param title   标题
     * @param code    消息类型
     * @param content 消息内容
     */
    void notification(QualityCheckLog qcl, List<String> tos, String title, Integer code, String content);

    /**
     * 批量发送通知
     */
    void batchNotification();
}
