/*
 * Declares call record operations. These cover listing records and called records, placing calls,
 * resolving voice playback URLs, and handling the call, voice and voice-broadcast callbacks. They
 * also cover extension state: switching type, signing in or out, registering and finding a free
 * extension. Per-business call configuration and call session ids are looked up by bizId.
 */
package com.syrizo.scrm.call.service;

import com.syrizo.scrm.call.dto.CallConfig;
import com.syrizo.scrm.call.dto.req.CallBackReqDto;
import com.syrizo.scrm.call.dto.req.CallRecordReqDto;
import com.syrizo.scrm.call.dto.req.CallReqDto;
import com.syrizo.scrm.call.dto.resp.CallRecordRespDto;

import java.util.List;

public interface CallRecordService {

    List<CallRecordRespDto> list(CallRecordReqDto reqDto);

    CallRecordRespDto detail();

    CallRecordRespDto call(CallRecordReqDto reqDto);

    /**
     * Overload that places a call from src to dst on the given extension for a business and
     * returns a String result instead of a record DTO.
     */
    String call(Long bizId, String src, String dst, String extenNo);

    String playVoice(CallRecordReqDto reqDto);

    /**
     * Builds a full voice URL from a business id and a stored voice path.
     */
    String getFullVoiceUrl(Long bizId, String voicePath);

    void callback(CallBackReqDto reqDto);

    void voiceCallback(CallBackReqDto reqDto);

    void voiceBroadcastCallback(CallBackReqDto reqDto);

    List<CallRecordRespDto> called(CallRecordReqDto reqDto);

    void cancel();

    void switchExtenType(CallReqDto reqDto);

    /**
     * Both signInOrOut and inRegister take explicit agent and extension ids next to the request.
     */
    void signInOrOut(CallReqDto reqDto, Long agentId, Long extenId);

    Object freeExten();

    void inRegister(CallReqDto reqDto, Long agentId, Long extenId);

    CallConfig callConfig(Long bizId);

    String getCallSessionId(Long bizId, Long extenId);

}
