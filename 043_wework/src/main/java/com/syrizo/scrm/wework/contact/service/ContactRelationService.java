/*
 * Declares the contact-relation operations: listing and counting contacts, fetching one contact's
 * detail, reading user–contact relations and contact info, finding the remaining contact–user
 * pairs, starting an export, issuing phone batch ids and resolving them, and listing call records.
 * Most operations take a single params or DTO object; isExternalUserRelation and queryRemain take
 * plain ids instead. startExportTask turns list params into a ContactRelationParams, which is the
 * type ExportContactService.runExportTask consumes.
 */
package com.syrizo.scrm.wework.contact.service;

import com.syrizo.scrm.common.dto.CountResult;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.service.dto.resp.BatchPhoneDto;
import com.syrizo.scrm.dal.wework.dto.ContactRelationParams;
import com.syrizo.scrm.dal.wework.dto.ContactWeworkPair;
import com.syrizo.scrm.dal.wework.dto.UserContactInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkUserContactDto;
import com.syrizo.scrm.wework.contact.dto.ContactCallRecordRespDto;
import com.syrizo.scrm.wework.contact.dto.ContactPhoneIdParam;
import com.syrizo.scrm.wework.contact.dto.ContactQueryDto;
import com.syrizo.scrm.wework.contact.dto.ContactRelationDetailDto;
import com.syrizo.scrm.wework.contact.dto.ContactRelationDetailParams;
import com.syrizo.scrm.wework.contact.dto.ContactRelationListDto;
import com.syrizo.scrm.wework.contact.dto.ContactRelationListParams;
import com.syrizo.scrm.wework.contact.dto.PreviewDto;

import java.util.List;
import java.util.Set;

/**
 * contactPhoneBatchId and customerPhoneBatchId both return a BatchPhoneDto built from a
 * ContactPhoneIdParam. phoneByBatchId takes that same parameter type and returns CustomerDto
 * entries, so issuing batch ids and resolving them share one request shape.
 */
public interface ContactRelationService {

    /**
     * 客户列表
     * 
     */
    List<ContactRelationListDto> list(ContactRelationListParams wrapper);
    
    /**
     * 客户列表统计
     * 
     */
    CountResult countList(PreviewDto wrapper);
    
    /**
     * 客户详情
     * 
     */
    ContactRelationDetailDto detail(ContactRelationDetailParams wrapper);
    
    /**
     * 查询客户联系人关系
     * 
     */
    List<WeworkUserContactDto> queryWeworkContactRelationList(ContactRelationListParams wrapper);
    
    /**
     * 判断是否外部用户关系
     * 
     */
    boolean isExternalUserRelation(String wxUserId, String contactId, String skipId);
    
    /**
     * 查询用户联系人信息
     * 
     */
    List<UserContactInfo> queryContactInfo(ContactQueryDto wrapper);
    
    /**
     * 查询剩余联系人
     * @param isScrm 是否scrm
     */
    List<ContactWeworkPair> queryRemain(String contactId, Set<ContactWeworkPair> weworkPairs, Integer isScrm);
    
    /**
     * 开始导出任务
     * 
     */
    ContactRelationParams startExportTask(ContactRelationListParams wrapper);
    
    /**
     * 客户手机号
     * 
     */
    BatchPhoneDto contactPhoneBatchId(ContactPhoneIdParam wrapper);
    
    /**
     * 客户手机号
     * 
     */
    BatchPhoneDto customerPhoneBatchId(ContactPhoneIdParam wrapper);
    
    /**
     * 手机号码
     * 
     */
    List<CustomerDto> phoneByBatchId(ContactPhoneIdParam wrapper);
    
    /**
     * 通话记录
     * 
     */
    List<ContactCallRecordRespDto> callList(ContactRelationListParams wrapper);

}
