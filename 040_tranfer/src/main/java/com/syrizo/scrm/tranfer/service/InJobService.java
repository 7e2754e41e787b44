/*
 * Contract for reassigning customers of employees still in service: list contacts, perform an
 * allocation and list past allocation records.
 */
package com.syrizo.scrm.tranfer.service;

import com.syrizo.scrm.tranfer.dto.request.ContactReqDto;
import com.syrizo.scrm.tranfer.dto.request.InJobAllocateRecordReqDto;
import com.syrizo.scrm.tranfer.dto.request.InJobAllocateReqDto;
import com.syrizo.scrm.tranfer.dto.response.AllocateResultRespDto;
import com.syrizo.scrm.tranfer.dto.response.ContactRespDto;
import com.syrizo.scrm.tranfer.dto.response.InJobAllocateRecordRespDto;

import java.util.List;

/**
 * Each of its three methods takes its own request type. The allocate method returns
 * AllocateResultRespDto, the same result type used by the departure-side reassignments.
 */
public interface InJobService {

    /**
     * 在职分配 联系人列表
     * @param contactReqDto
     * @return
     */
    List<ContactRespDto> contactList(ContactReqDto contactReqDto);

    /**
     * 在职分配客户
     * @param inJobAllocateReqDto
     * @return
     */
    AllocateResultRespDto allocate(InJobAllocateReqDto inJobAllocateReqDto);

    /**
     * 在职分配-分配记录 列表
     * @param inJobAllocateRecordReqDto
     * @return
     */
    List<InJobAllocateRecordRespDto> allocateRecords(InJobAllocateRecordReqDto inJobAllocateRecordReqDto);

}
