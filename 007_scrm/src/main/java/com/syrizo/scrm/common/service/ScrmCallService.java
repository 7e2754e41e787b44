/*
 * Declares the call service used by the SCRM module, with no implementation of its own. It covers
 * reading call records (by user ids with or without paging, by time window, by batch or by record
 * id), placing outbound calls, counting call results, managing voice materials, and
 * per-corporation settings and extensions. Results come back as DTOs, Strings, booleans or a
 * fastjson JSONArray.
 */
package com.syrizo.scrm.common.service;

import com.alibaba.fastjson.JSONArray;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.service.dto.AppCallRespDto;
import com.syrizo.scrm.common.service.dto.req.AppCalledReqDto;
import com.syrizo.scrm.common.service.dto.req.ScrmCallOutReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.AddVoiceMaterialReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.CreateVoiceCallReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.EditVoiceMaterialReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.VoiceMaterialIdReq;
import com.syrizo.scrm.common.service.dto.req.voicematerial.VoiceMaterialListReq;
import com.syrizo.scrm.common.service.dto.resp.AppCalledRespDto;
import com.syrizo.scrm.common.service.dto.resp.CallRecordDto;
import com.syrizo.scrm.common.service.dto.resp.call.AppConfigRespDto;
import com.syrizo.scrm.common.service.dto.resp.call.DubboCallRecordRespDto;
import com.syrizo.scrm.common.service.dto.resp.voicematerial.CreateVoiceCallResp;
import com.syrizo.scrm.common.service.dto.resp.voicematerial.VoiceMaterialDetailResp;
import com.syrizo.scrm.common.service.dto.resp.voicematerial.VoiceMaterialListResp;

import java.util.Collection;
import java.util.Date;
import java.util.List;

public interface ScrmCallService {


    /**
     * Paged lookup over several user ids; it returns the same AppCallRespDto type as the
     * single-user overload below.
     */
    AppCallRespDto recordList(List<String> userIds, PageDto pageDto);

    /**
     * 查询应用通话记录
     *
     * @param userId 微信号id
     * @param pageDto
     * @return
     */
    AppCallRespDto recordList(String userId, PageDto pageDto);

    /**
     * 获取微信号通话语料
     *
     * @param  userIds
     * @return
     */
    List<CallRecordDto> recordList(List<String> userIds);

    /**
     * 根据时间查询话语记录
     *
     * @param corpId
     * @param userIds
     * @param beginTime
     * @param endTime
     * @return
     */
    List<CallRecordDto> recordListByTime(Long corpId, Collection<String> userIds, Date beginTime, Date endTime);

    /**
     * 查询应用通话记录
     *
     * @param batchId 批次id
     * @return
     */
    AppCallRespDto queryRecordByBatchId(String batchId);

    /**
     * 查询微信号通话记录
     * @param appCalledReqDto
     * @return
     */
    List<AppCalledRespDto> called(AppCalledReqDto appCalledReqDto);


    /**
     * 外呼接口(支持文字、语音)
     *
     * @param scrmCallOutReq
     * @return
     */
    String callOut(ScrmCallOutReq scrmCallOutReq);

    /**
     * Takes a corporation id and a path and returns the voice URL as a String; how the two are
     * joined is left to the implementation.
     */
    String getFullVoiceUrl(Long corpId, String fullPath);

    /**
     * Both switches are checked per corporation id and return only a boolean.
     */
    boolean isOpen(Long corpId);

    boolean isOpenVoice(Long corpId);

    /**
     * Adds a voice material and returns a String, while the detail, edit and delete calls that
     * follow identify a material through their request DTOs.
     */
    String addVoiceMaterial(AddVoiceMaterialReq req);

    VoiceMaterialDetailResp voiceMaterialDetail(VoiceMaterialIdReq req);

    void editVoiceMaterial(EditVoiceMaterialReq req);

    void delVoiceMaterial(VoiceMaterialIdReq req);

    VoiceMaterialListResp voiceMaterialList(VoiceMaterialListReq req);

    CreateVoiceCallResp createVoiceCall(CreateVoiceCallReq req);

    /**
     * 查询批次的呼叫结果数量
     * @param appCalledReqDto
     * @return
     */
    List<AppCalledRespDto> callCount(AppCalledReqDto appCalledReqDto);

    /**
     * Takes the same request type and returns the same list type as callCount and called.
     */
    List<AppCalledRespDto> batchCallCount(AppCalledReqDto reqDto);

    /**
     * Config is looked up by both corporation id and kefuId.
     */
    AppConfigRespDto config(Long corpId, Long kefuId);

    DubboCallRecordRespDto detail(Long corpId, Long id);

    /**
     * Returns an untyped fastjson JSONArray instead of a DTO, so callers must read its fields by
     * name.
     */
    JSONArray freeExten(Long corpId, Long uid);

    String getCallSessionId(Long corpId, Long uid);

    /**
     * The meaning of the status values is not defined in this interface.
     */
    void signInOrOut(Long corpId, Long uid, Integer status);

    void register(Long corpId, Long uid, String corpName, String nickName);
}
