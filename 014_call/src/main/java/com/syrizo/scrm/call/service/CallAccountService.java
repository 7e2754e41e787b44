/*
 * Declares the operations on call accounts and their seats. Accounts can be added, modified,
 * listed, enabled and deleted through one request DTO. Seats can be imported from a stream, added
 * singly or listed.
 */
package com.syrizo.scrm.call.service;

import com.syrizo.scrm.call.dto.req.CallAccountReqDto;
import com.syrizo.scrm.call.dto.req.CallAccountSeatReqDto;
import com.syrizo.scrm.call.dto.resp.CallAccountRespDto;
import com.syrizo.scrm.call.dto.resp.CallAccountSeatRespDto;

import java.io.InputStream;
import java.util.List;

public interface CallAccountService {

    void add(CallAccountReqDto reqDto);

    void mod(CallAccountReqDto reqDto);

    List<CallAccountRespDto> list(CallAccountReqDto reqDto);

    void enable(CallAccountReqDto reqDto);

    void delete(CallAccountReqDto reqDto);

    /**
     * Reads seats from the given stream and returns them as response DTOs.
     */
    List<CallAccountSeatRespDto> importSeat(InputStream inputStream);

    void addSeat(CallAccountSeatReqDto reqDto);

    List<CallAccountSeatRespDto> seatList(CallAccountSeatReqDto reqDto);



}
