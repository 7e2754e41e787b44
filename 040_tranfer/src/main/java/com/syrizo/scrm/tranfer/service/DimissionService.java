/*
 * Contract for moving a departed employee's customers and group chats to a successor. Callers can
 * list departed users still waiting for allocation, and, per employee, the customers and chats
 * that are waiting, already allocated or recorded. They can also count pending contacts and chats
 * and perform the reassignment for contacts, chats or both. Customer queries share CustomerReqDto
 * and CustomerRespDto, while chat queries share RoomReqDto and RoomRespDto.
 */
package com.syrizo.scrm.tranfer.service;

import com.syrizo.scrm.tranfer.dto.request.AllocateContactReqDto;
import com.syrizo.scrm.tranfer.dto.request.AllocateCountReqDto;
import com.syrizo.scrm.tranfer.dto.request.AllocateReqDto;
import com.syrizo.scrm.tranfer.dto.request.AllocateRoomReqDto;
import com.syrizo.scrm.tranfer.dto.request.CustomerReqDto;
import com.syrizo.scrm.tranfer.dto.request.DimissionWeworkUserListReqDto;
import com.syrizo.scrm.tranfer.dto.request.RoomReqDto;
import com.syrizo.scrm.tranfer.dto.response.AllocateCountRespDto;
import com.syrizo.scrm.tranfer.dto.response.AllocateResultRespDto;
import com.syrizo.scrm.tranfer.dto.response.CustomerRespDto;
import com.syrizo.scrm.tranfer.dto.response.DimissionWeworkUserRespDto;
import com.syrizo.scrm.tranfer.dto.response.RoomRespDto;

import java.util.List;

/**
 * Implementations must provide all eleven methods. The three customer lists take the same request
 * type, as do the three chat lists, so only the method chosen separates waiting, allocated and
 * record views. All three reassignment methods return AllocateResultRespDto, whether the move
 * covers contacts, chats or both together. Chat rows carry takeoverUserId, takeoverUserName and
 * allocateTime to report the successor.
 */
public interface DimissionService {

    /**
     * 离职待分配员工列表
     * @param dimissionWeworkUserListReqDto
     * @return
     */
    List<DimissionWeworkUserRespDto> weworkUserList(DimissionWeworkUserListReqDto dimissionWeworkUserListReqDto);

    /**
     * 员工-待分配客户列表
     * @param customerReqDto
     * @return
     */
    List<CustomerRespDto> waitAllocateCustomerList(CustomerReqDto customerReqDto);

    /**
     * 员工-已分配客户列表
     * @param customerReqDto
     * @return
     */
    List<CustomerRespDto> allocatedCustomerList(CustomerReqDto customerReqDto);

    /**
     * 员工-分配客户记录
     * @param customerReqDto
     * @return
     */
    List<CustomerRespDto> allocateCustomerRecords(CustomerReqDto customerReqDto);

    /**
     * 员工-待分配群聊列表
     * @param roomReqDto
     * @return
     */
    List<RoomRespDto> waitAllocateRoomList(RoomReqDto roomReqDto);

    /**
     * 员工-已分配群聊列表
     * @param roomReqDto
     * @return
     */
    List<RoomRespDto> allocatedRoomList(RoomReqDto roomReqDto);

    /**
     * 员工-分配群聊记录
     * @param roomReqDto
     * @return
     */
    List<RoomRespDto> allocatedRoomRecords(RoomReqDto roomReqDto);

    /**
     * 获取待分配的(联系人数量、群数量)
     * @param allocateCountReqDto
     * @return
     */
    AllocateCountRespDto getWaitAllocateCount(AllocateCountReqDto allocateCountReqDto);

    /**
     * 联系人变更接替人
     * @param allocateContactReqDto
     * @return
     */
    AllocateResultRespDto allocateContact(AllocateContactReqDto allocateContactReqDto);

    /**
     * 群变更接替人
     * @param allocateRoomReqDto
     * @return
     */
    AllocateResultRespDto allocateRoom(AllocateRoomReqDto allocateRoomReqDto);

    /**
     * 联系人、群变更接替人
     * @param allocateReqDto
     * @return
     */
    AllocateResultRespDto allocateCustomerAndRoom(AllocateReqDto allocateReqDto);
}
