/*
 * Declares contact lookups and updates: contact lists by filter or name, the rooms a contact is
 * in, the staff linked to a contact, remark updates, a mobile-use check and lookup by contact ids.
 * Results are either WeworkContact entities or DTOs.
 */
package com.syrizo.scrm.wework.contact.service;

import com.syrizo.scrm.dal.wework.dto.ContactDto;
import com.syrizo.scrm.dal.wework.dto.WeworkRoomDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.wework.contact.dto.ContactListRespDto;
import com.syrizo.scrm.wework.contact.dto.ContactReqDto;
import com.syrizo.scrm.wework.contact.dto.RemarkMobileUseReq;
import com.syrizo.scrm.wework.contact.dto.UpdateContactRemarkReq;
import com.syrizo.scrm.wework.contact.dto.WeworkUserDto;

import java.util.Collection;
import java.util.List;

public interface ContactService {
    /**
     * isScrm is an Integer flag, so null can be passed as well as a value.
     */
    List<WeworkContact> selectContactList(Integer isScrm, Long userId, String contactName, List<String> idKeys);

    /**
     * wxUserId and scrmWxid are both Strings next to contactName, so swapping arguments in a call
     * would still compile.
     */
    List<WeworkContact> queryByWeworkUserIdNameQuery(String contactName, Long userId, String wxUserId, String scrmWxid);

    List<ContactListRespDto> contactList(ContactReqDto contactWrapper);

    /**
     * Both keys are Strings, and contactId comes first.
     */
    List<WeworkRoomDto> queryContactAtRooms(String contactId, String wxUserId);

    /**
     * 查询客户管理的员工信息
     * @param contactId
     * @param wxUserId
     * @param bizId
     * @return
     */
    List<WeworkUserDto> queryContactOwnerWeworkUser(String contactId, String wxUserId, String bizId);

    /**
     * 更新客户备注
     * @param reqDto
     */
    void updateContactRemark(UpdateContactRemarkReq reqDto);


    /**
     * Returns a single ContactDto rather than a list.
     */
    ContactDto queryMobileUse(RemarkMobileUseReq reqDto);

    /**
     * 获取客户
     * @param wxUserId
     * @param contactIds
     * @return
     */
    List<WeworkContact> queryContactByContactIds(String wxUserId, Collection<String> contactIds);
}
