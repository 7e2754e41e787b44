/*
 * Declares the contact-stage contract: one read and two writes, each taking a request DTO that
 * identifies the wework user and the contact. detail returns a ContactStageRespDto, while the two
 * writes return nothing and differ in whether they set a flowing stage or a final end stage.
 */
package com.syrizo.scrm.wework.contactstage.service;

import com.syrizo.scrm.wework.contactstage.dto.request.ContactBaseReqDto;
import com.syrizo.scrm.wework.contactstage.dto.request.ContactStageModEndReqDto;
import com.syrizo.scrm.wework.contactstage.dto.request.ContactStageModReqDto;
import com.syrizo.scrm.wework.contactstage.dto.response.ContactStageRespDto;

public interface ContactStageService {

    /**
     * 查询客户当前阶段
     * 1. 如果以前存在流转中的阶段，则查询
     * 2. 没有流转阶段，则查询结束中的阶段
     * 3. 没有流转中和结束中的阶段，则创建一个第一个流转阶段的数据
     * @param contactBaseReqDto 微信id和微信用户账号
     * @return 阶段数据
     */
    ContactStageRespDto detail(ContactBaseReqDto contactBaseReqDto);

    /**
     * 调整当前阶段(流转阶段)
     * 先往follow表插入记录
     * 保存阶段数据
     */
    void modFlowing(ContactStageModReqDto reqDto);

    /**
     * 结束当前阶段(结束阶段)
     * 先往follow表插入记录
     * 保存阶段数据
     */
    void modEnd(ContactStageModEndReqDto reqDto);
}
