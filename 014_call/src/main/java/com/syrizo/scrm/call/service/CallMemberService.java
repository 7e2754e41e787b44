/*
 * Declares management of call members: listing and listing users, adding, modifying, deleting,
 * enabling, a code step and validation. Every operation takes one request DTO except extenCount,
 * which takes no arguments.
 */
package com.syrizo.scrm.call.service;

import com.syrizo.scrm.call.dto.CallExtenCountRespDto;
import com.syrizo.scrm.call.dto.req.CallMemberReqDto;
import com.syrizo.scrm.call.dto.resp.CallMemberRespDto;

import java.util.List;

public interface CallMemberService {
    List<CallMemberRespDto> list(CallMemberReqDto reqDto);

    void mod(CallMemberReqDto reqDto);

    void add(CallMemberReqDto reqDto);

    void del(CallMemberReqDto reqDto);

    void enable(CallMemberReqDto reqDto);

    void code(CallMemberReqDto reqDto);

    void validate(CallMemberReqDto reqDto);

    List<CallMemberRespDto> getUserList(CallMemberReqDto reqDto);

    /**
     * Returns a count summary of extensions as a dedicated response DTO.
     */
    CallExtenCountRespDto extenCount();
}
