package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.LeadsAllocRemindReq;
import com.syrizo.scrm.common.service.dto.RemindMsgDto;
import com.syrizo.scrm.common.service.dto.req.ScrmAddRemindReqDto;
import com.syrizo.scrm.common.service.dto.req.ScrmModRemindReqDto;

import java.util.List;

/**
 * 企业微信应用提醒, 供其他模块调用
 */
public interface ScrmRemindService {

    /**
     * 给成员(编号)发送文本提醒
     */
    void sendMsg(String corpId, List<String> weworkUserNums, String sendContent);

    /**
     * 给成员(企业微信 userId, 多个以 '|' 分隔)发送文本提醒
     */
    void sendMsg(String corpId, String target, String sendContent);

    /**
     * 给成员(编号)发送图文提醒
     */
    void sendNewMsg(String corpId, List<String> weworkUserNums, List<RemindMsgDto> msgDtos);

    /**
     * 添加提醒
     */
    void addRemind(ScrmAddRemindReqDto reqDto);

    /**
     * 修改提醒
     */
    void modRemind(ScrmModRemindReqDto reqDto);

    /**
     * 线索分配、回收通知
     */
    void leadsAllocRemind(LeadsAllocRemindReq req);
}
