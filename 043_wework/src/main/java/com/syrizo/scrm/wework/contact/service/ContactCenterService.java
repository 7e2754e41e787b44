/*
 * Declares the customer-centre operations for a contact: detail lookup and push, stage, orders,
 * route events, change logs for basic info, tags, pool releases and inheritance, SMS and call
 * records, associations, mobile changes and CRM leads handling. Several lookups come in pairs: one
 * takes a staff user id plus a Long id, the other a String contact id. The six log and record
 * queries each take a CustomerInfoPageReq, which queryOrderInfo also uses. checkAndGetCrmLeads,
 * getCrmLeadsInfo and makeCrmLeads all take a Long bizId and a String key. makeCrmLeads also takes
 * a WeworkContact entity, a bound user id and the boolean isModBindMobile.
 */
package com.syrizo.scrm.wework.contact.service;

import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.req.CustomerInfoPageReq;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.req.QueryBindStatusReq;
import cn.mirevo.customer.center.dto.resp.CustomerBasicInfoLogResp;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.dto.resp.CustomerInheritLogResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderResp;
import cn.mirevo.customer.center.dto.resp.CustomerReleaselogResp;
import cn.mirevo.customer.center.dto.resp.CustomerStageInfoResp;
import cn.mirevo.customer.center.dto.resp.CustomerTagLogResp;
import cn.mirevo.customer.center.dto.resp.EventResp;

import com.syrizo.scrm.common.service.dto.resp.CallRecordDto;
import com.syrizo.scrm.common.service.dto.resp.SmsRecordDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.wework.contact.dto.ContactAssocaiteReqDto;
import com.syrizo.scrm.wework.contact.dto.ContactAssociateRespDto;
import com.syrizo.scrm.wework.contact.dto.CustomerBindInfoDto;
import com.syrizo.scrm.wework.contact.dto.CustomerDetailRespDto;
import com.syrizo.scrm.wework.contact.dto.CustomerRouteInfoReqDto;
import com.syrizo.scrm.wework.contact.dto.FollowListReqDto;
import com.syrizo.scrm.wework.contact.dto.FollowListRespDto;
import com.syrizo.scrm.wework.contact.dto.ModMobileReqDto;
import com.syrizo.scrm.wework.contact.dto.RemarkContactInfoResp;
import com.syrizo.scrm.wework.contact.dto.RemarkContactReq;

import java.util.List;

public interface ContactCenterService {
    /**
     * 查询客户详情
     *
     * @param weworkUserId
     * @param externalUserId
     * @return
     */
    CustomerDetailRespDto queryCustomerDetail(String weworkUserId, Long externalUserId);
    /**
     * Counterpart of queryCustomerDetail that is keyed by a String contact id alone instead of a
     * user id plus a Long id. It returns the same CustomerDetailRespDto type.
     */
    CustomerDetailRespDto queryCustomerDetailByContactId(String contactId);
    /**
     * 推送客户详情
     * @param contactId
     */
    void pushCustomerDetail(String  contactId);

    /**
     * 查询客户的阶段信息
     *
     * @param weworkUserId 客户经理userId
     * @param contactId    用户id
     * @return
     */
    CustomerStageInfoResp queryCustomerStage(String weworkUserId, Long contactId);

    /**
     * 查询客户的订单
     *
     * @param req
     * @param contactId
     * @return
     */
    CustomerOrderResp queryOrderInfo(CustomerInfoPageReq req, String contactId);

    /**
     * 查询客户的路径信息
     *
     * @param req
     * @return
     */
    List<EventResp> queryCustomerRouteInfo(CustomerRouteInfoReqDto req);
    /**
     * Returns the same event list type as queryCustomerRouteInfo, but takes a String contactId
     * alongside the request DTO.
     */
    List<EventResp> queryCustomerRouteInfoByContactId(CustomerRouteInfoReqDto req,String contactId);



    /**
     * 查询客户的基本信息变更记录
     *
     * @param reqDto
     * @return
     */
    List<CustomerBasicInfoLogResp> queryBasicLog(CustomerInfoPageReq reqDto);

    /**
     * 查询客户的标签变更记录
     *
     * @param reqDto
     * @return
     */
    List<CustomerTagLogResp> queryTagLog(CustomerInfoPageReq reqDto);

    /**
     * 查询客户的公池流转信息
     *
     * @param reqDto
     * @return
     */
    List<CustomerReleaselogResp> queryReleaseLog(CustomerInfoPageReq reqDto);

    /**
     * 查询客户的继承记录
     *
     * @param reqDto
     * @return
     */
    List<CustomerInheritLogResp> queryInheritLog(CustomerInfoPageReq reqDto);

    /**
     * 查询客户的短信信息
     *
     * @param reqDto
     * @return
     */
    List<SmsRecordDto> smsList(CustomerInfoPageReq reqDto);

    /**
     * 查询客户的通话记录
     *
     * @param reqDto
     * @return
     */
    List<CallRecordDto> callList(CustomerInfoPageReq reqDto);

    /***
     * 查询客户联系方式
     * @param reqDto
     * @return
     */
    List<ContactAssociateRespDto> queryContactAssociate(ContactAssocaiteReqDto reqDto);



    /**
     * 客户同步修改自己的手机号
     *
     * @param reqDto
     */
    void modContactMobile(ModMobileReqDto reqDto);

    /**
     * 判断并获取客户管家客户信息
     * @param bizId
     * @param wxUserId
     * @param customerDetailResp
     * @param key
     * @return
     */
    CrmLeadsInfoResp checkAndGetCrmLeads(Long bizId, String wxUserId, CustomerDetailResp customerDetailResp, String key);

    /**
     * Returns the same CrmLeadsInfoResp as checkAndGetCrmLeads, but without a CustomerDetailResp
     * argument, so the caller supplies no customer detail.
     */
    CrmLeadsInfoResp getCrmLeadsInfo(Long bizId, String wxUserId, String key);


    /**
     * 录入客户管家
     * @param key
     * @param bizId
     * @param reqDto
     * @param weworkContact
     * @param bindUserId
     * @param customerDetailResp
     * @param isModBindMobile
     */
    void makeCrmLeads(String key, Long bizId, ModMobileReq reqDto, WeworkContact weworkContact, Long bindUserId, CustomerDetailResp customerDetailResp, boolean isModBindMobile);
    /**
     * 查询备注信息通过手机号
     *
     * @param reqDto
     * @return
     */
    RemarkContactInfoResp queryRemarkContactInfo(RemarkContactReq reqDto);

    /**
     * Returns a primitive boolean, so callers always get a definite answer and never null.
     */
    boolean bindStatus(QueryBindStatusReq req);

    /**
     * Takes one request DTO and returns a list of follow entries; an empty list and null are both
     * possible as far as the signature shows.
     */
    List<FollowListRespDto> followList(FollowListReqDto reqDto);

    /**
     * Keyed by a single mobile string. CustomerBindInfoDto is returned by no other method in this
     * interface.
     */
    CustomerBindInfoDto getCustomerInfoByMobile(String mobile);
}
