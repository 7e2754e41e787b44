/*
 * Builds the customer-centre views for a contact and applies contact edits. It combines a remote
 * customer-centre service (details, stage, orders, event route, change logs and follow records)
 * with local contact, relation, mobile, tag, channel and user tables and with the CRM leads
 * service. Most reads take the business id from the request or the logged-in user, map it to a
 * corpId, call the remote service, then fill in local names, channels or remarks. Methods keyed by
 * contact id first map it to a customer number and then call their customer-number twin.
 * modContactMobile saves new mobiles, checks names and syncs CRM leads if the business has CRM on,
 * updates the remote customer, saves a follow record, pushes remark mobiles to members and
 * publishes a Kafka event. Paged reads write the returned page info back into the caller's request
 * object.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.crm.common.enums.SourceType;
import cn.mirevo.crm.common.service.CrmConfigService;
import cn.mirevo.crm.common.service.CrmLeadsService;
import cn.mirevo.crm.common.service.CrmProductLineService;
import cn.mirevo.crm.common.service.dto.ModBaseInfoDto;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsInfoReq;
import cn.mirevo.crm.common.service.dto.req.CrmLeadsReq;
import cn.mirevo.crm.common.service.dto.req.CrmModMobileReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsInfoResp;
import cn.mirevo.customer.center.dto.req.CustomerInfoPageReq;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.req.QueryBindStatusReq;
import cn.mirevo.customer.center.dto.req.event.EventListQueryParams;
import cn.mirevo.customer.center.dto.req.event.EventQueryParams;
import cn.mirevo.customer.center.dto.req.follow.CsStage;
import cn.mirevo.customer.center.dto.req.follow.FollowInfoDto;
import cn.mirevo.customer.center.dto.req.follow.FollowQueryParams;
import cn.mirevo.customer.center.dto.req.follow.JsonContentDto;
import cn.mirevo.customer.center.dto.req.follow.StageInfoDto;
import cn.mirevo.customer.center.dto.resp.CustomerBasicInfoLog;
import cn.mirevo.customer.center.dto.resp.CustomerBasicInfoLogResp;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.dto.resp.CustomerInheritLog;
import cn.mirevo.customer.center.dto.resp.CustomerInheritLogResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderInfoResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderResp;
import cn.mirevo.customer.center.dto.resp.CustomerReleaselog;
import cn.mirevo.customer.center.dto.resp.CustomerReleaselogResp;
import cn.mirevo.customer.center.dto.resp.CustomerStageInfoResp;
import cn.mirevo.customer.center.dto.resp.CustomerTagLog;
import cn.mirevo.customer.center.dto.resp.CustomerTagLogResp;
import cn.mirevo.customer.center.dto.resp.EventListResp;
import cn.mirevo.customer.center.dto.resp.EventResp;
import cn.mirevo.customer.center.dto.resp.FollowListResp;
import cn.mirevo.customer.center.dto.resp.FollowResp;
import cn.mirevo.customer.center.enums.CustomerFollowType;
import cn.mirevo.customer.center.enums.CustomerRouteType;
import cn.mirevo.customer.center.enums.EventType;
import cn.mirevo.customer.center.enums.ModuleType;
import cn.mirevo.customer.center.service.CcCustomerDetailService;
import cn.mirevo.customer.center.service.CcCustomerEventService;
import cn.mirevo.customer.center.service.CcCustomerFollowRecordService;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.wework.sdk.api.external.ExternalContactClient;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CommonKafkaMsg;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.AddWayType;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.enums.SysChannelEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.service.AreaService;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.service.ExternalContactModService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.ScrmCallService;
import com.syrizo.scrm.common.service.ScrmSmsService;
import com.syrizo.scrm.common.service.ScrmUserService;
import com.syrizo.scrm.common.service.dto.AppCallRespDto;
import com.syrizo.scrm.common.service.dto.AppSmsRespDto;
import com.syrizo.scrm.common.service.dto.resp.BizSimpleDto;
import com.syrizo.scrm.common.service.dto.resp.CallRecordDto;
import com.syrizo.scrm.common.service.dto.resp.SmsRecordDto;
import com.syrizo.scrm.common.service.dto.resp.UserSimpleInfo;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.dto.ChannelInfo;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccount;
import com.syrizo.scrm.dal.official.base.mapper.OfficialAccountMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.shop.entity.AppletInfo;
import com.syrizo.scrm.dal.shop.mapper.AppletInfoMapper;
import com.syrizo.scrm.dal.wework.dto.ContactRelationDto;
import com.syrizo.scrm.dal.wework.dto.ContactRelationParams;
import com.syrizo.scrm.dal.wework.dto.WeworkRoomDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.follow.dto.CustomerBaseInfo;
import com.syrizo.scrm.follow.dto.FollowReqDto;
import com.syrizo.scrm.follow.service.FollowService;
import com.syrizo.scrm.wework.contact.dto.ContactAssocaiteReqDto;
import com.syrizo.scrm.wework.contact.dto.ContactAssociateRespDto;
import com.syrizo.scrm.wework.contact.dto.CustomerAreaRespDto;
import com.syrizo.scrm.wework.contact.dto.CustomerBindInfoDto;
import com.syrizo.scrm.wework.contact.dto.CustomerDetailRespDto;
import com.syrizo.scrm.wework.contact.dto.CustomerRouteInfoReqDto;
import com.syrizo.scrm.wework.contact.dto.FollowListReqDto;
import com.syrizo.scrm.wework.contact.dto.FollowListRespDto;
import com.syrizo.scrm.wework.contact.dto.ModMobileReqDto;
import com.syrizo.scrm.wework.contact.dto.ModifyMobileReq;
import com.syrizo.scrm.wework.contact.dto.ModifyRemarkDto;
import com.syrizo.scrm.wework.contact.dto.RemarkContactInfoResp;
import com.syrizo.scrm.wework.contact.dto.RemarkContactReq;
import com.syrizo.scrm.wework.contact.dto.StageDto;
import com.syrizo.scrm.wework.contact.dto.WeworkAppRespDto;
import com.syrizo.scrm.wework.contact.dto.WeworkContactRespDto;
import com.syrizo.scrm.wework.contact.dto.WeworkUserDto;
import com.syrizo.scrm.wework.contact.service.ContactCenterService;
import com.syrizo.scrm.wework.contact.service.ContactService;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.util.ObjectUtils;

/**
 * 客户中心
 */
@Service
public class ContactCenterServiceImpl implements ContactCenterService {

    private static final Logger log = LoggerFactory.getLogger(ContactCenterServiceImpl.class);

    @Resource
    private CcCustomerNumService ccCustomerNumService;

    @Autowired
    private CcCustomerInfoService ccCustomerInfoService;

    @Autowired
    private CrmLeadsService crmLeadsService;

    @Autowired
    private ScrmSmsService scrmSmsService;

    @Autowired
    private ScrmCallService scrmCallService;

    @Autowired
    private ScrmBizService scrmBizService;

    @Resource
    private ScrmUserService scrmUserService;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private WeworkContactMobileMapper weworkContactMobileMapper;

    @Autowired
    private WeworkContactTagMapper contactTagMapper;

    @Autowired
    private WeworkTagMapper tagMapper;

    @Autowired
    private ContactService contactService;

    @Autowired
    private CustomerCenterService customerCenterService;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkContactLogMapper weworkContactLogMapper;

    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private FollowService followService;

    @Autowired
    private ChannelMapper channelMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;

    @Autowired
    private AreaService areaService;

    @Autowired
    private ExternalContactClient externalContactClient;

    @Autowired
    private ExternalContactModService externalContactModService;

    @Autowired
    private CcCustomerFollowRecordService ccCustomerFollowRecordService;

    @Resource
    private CcCustomerEventService ccCustomerEventService;

    @Autowired
    private CrmConfigService crmConfigService;

    @Autowired
    private OfficialAccountMapper officialAccountMapper;

    @Autowired
    private AppletInfoMapper appletInfoMapper;

    @Autowired
    private CcCustomerDetailService ccCustomerDetailService;

    /**
     * Concrete operations bean rather than an interface. It is used to push remark mobiles to
     * every member of a contact and to change a single member's remark.
     */
    @Autowired
    private ContactOpServiceImpl contactOpService;

    @Resource
    private CcCustomerInfoService customerInfoService;

    @Autowired
    private KafkaTemplate<String,String> kafkaTemplate;

    @Autowired
    private CrmProductLineService productLineService;

    /**
     * Topic for the base_info_edit_callback message that modContactMobile sends as its last step.
     */
    @Value("${kafka.topic.scrm_common_msg}")
    private String topic;

    @Autowired
    private NodeService nodeService;

    /**
     * Maps a business id to its corpId. Several reads scope their channel, user and relation
     * lookups by this corpId instead of the logged-in user's corpId.
     */
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;


    /**
     * Returns the detail of a customer number, and never null: when the remote service finds
     * nothing, an empty DTO comes back. smsList and callList read mobiles from it without a null
     * check for this reason. The remark is chosen in this order. First, the current member's own
     * relation remark. Next, the only remark that is not blank and differs from the customer name.
     * Last, the contact name of the first active relation.
     */
    @Override
    public CustomerDetailRespDto queryCustomerDetail(String customerNum, Long bizId) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        if(Objects.isNull(bizId)){
            bizId = currentUser.getBizId();
        }
        // corpId is derived from the effective bizId, so a caller passing another bizId also gets
        // that business's channels and relations.
        String corpId = businessCustomerMapper.getCorpIdById(bizId);

        log.info("get customer detail, bizId:{}, customerNum:{}", bizId, customerNum);
        CustomerDetailResp resp = ccCustomerInfoService.queryCustomerDetail(bizId, customerNum);
        log.info("get customer detail resp: {}", resp);
        CustomerDetailRespDto respDto = new CustomerDetailRespDto();
        if (Objects.isNull(resp)) {
            return respDto;
        }
        BeanUtils.copyProperties(resp, respDto);
        String channelNum = resp.getChannelId();
        // Stays an empty string when the customer has no channel number or the number matches no
        // channel row, so the response never carries a null channel name.
        String channelName = "";
        if (StringUtils.isNotBlank(channelNum)) {
            Channel channel = channelMapper.selectByNum(channelNum, bizId, corpId);
            if (channel != null) {
                channelName = channel.getName();
            }
        }
        respDto.setChannelName(channelName);

        // The area DTO is always attached, even with empty id and name, so callers can read
        // getAreaDto() without a null check.
        CustomerAreaRespDto dto = new CustomerAreaRespDto();
        if (StringUtils.isNotBlank(resp.getArea())) {
            String areaName = areaService.getFullName(resp.getArea());
            dto.setId(resp.getArea());
            dto.setName(areaName);
        }
        respDto.setAreaDto(dto);

        // Without an id type the remark step is skipped and the response keeps whatever remark the
        // copied properties held.
        if(Objects.isNull(respDto.getIdType())) {
            return respDto;
        }
        // Both the customer's own number and its main number are searched. Relations stored under
        // either number count toward the remark choice.
        ArrayList<String> customers = Lists.newArrayList();
        if(StringUtils.isNotBlank(respDto.getCustomerNum())) {
            customers.add(resp.getCustomerNum());
        }
        if(StringUtils.isNotBlank(respDto.getMainNum())) {
            customers.add(resp.getMainNum());
        }
        if(CollectionUtils.isEmpty(customers)){
            return respDto;
        }
        ContactRelationParams params = new ContactRelationParams();
        params.setCustomerNums(customers);
        params.setBizId(bizId);
        params.setCorpId(corpId);
        params.setIsDeleted(YnEnum.NO.getValue());
        params.setNotQueryUserId(YnEnum.YES.getValue());
        // Active relations only (isDeleted NO). The NotQueryUserId flag is set to YES and passed
        // to the mapper as it stands.
        List<ContactRelationDto> contactRelationDtos = weworkContactRelationMapper.queryContactRelationList(params);
        if(CollectionUtils.isEmpty(contactRelationDtos)){
            return respDto;
        }
        // A member looking at their own customer sees their own remark first, even when it is
        // blank, and the later rules are not tried.
        if (StringUtils.isNotBlank(currentUser.getWeworkUserId())){
            List<ContactRelationDto> currentUserRemark = contactRelationDtos.stream()
                    .filter(item -> currentUser.getWeworkUserId().equals(item.getWeworkUserId()))
                    .collect(Collectors.toList());
            if(CollectionUtils.isNotEmpty(currentUserRemark)){
                respDto.setRemark(currentUserRemark.get(0).getRemark());
                return respDto;
            }
        }
        // Example: remarks "Amy", "Bob" and "" with customer name "Amy" keep only "Bob", which
        // becomes the remark. Remarks "Bob" and "Carl" keep two entries, so the code falls through
        // to the contact name below.
        List<ContactRelationDto> relationDtos = contactRelationDtos.stream()
                .filter(item -> StringUtils.isNotBlank(item.getRemark()) && !StringUtils.equals(item.getRemark(), respDto.getName()))
                .collect(Collectors.toList());
        if(CollectionUtils.isNotEmpty(relationDtos)
        && relationDtos.size() == 1){
            respDto.setRemark(relationDtos.get(0).getRemark());
            return respDto;
        }
        // Last fallback: the contact id of the first relation in mapper order picks the contact
        // whose name is used as the remark.
        WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(bizId, corpId, contactRelationDtos.get(0).getContactId());
        if(Objects.nonNull(weworkContact)){
            respDto.setRemark(weworkContact.getName());
        }

        return respDto;
    }

    /**
     * 根据联系人id查询详情
     *
     * @param contactId
     * @return
     */
    @Override
    public CustomerDetailRespDto queryCustomerDetailByContactId(String contactId) {
        // Unlike queryCustomerDetail, returns null when the contact id maps to no customer number
        // under the current business.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(bizId, contactId, null);
        log.info("query customerNum :{} , bizId: {}, contactId: {}", customerNum,bizId,contactId);
        if (StringUtils.isBlank(customerNum)) {
            return null;
        }
        return queryCustomerDetail(customerNum, bizId);
    }

    /**
     * Looks up the contact by the current user's corpId and customer number and passes it to
     * customerCenterService.pushContactDetail. The contact is passed even when the query found
     * nothing. A blank customer number does nothing.
     */
    @Override
    public void pushCustomerDetail(String customerNum) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        String corpId = currentUser.getCorpId();
        log.info("push customer detail, bizId:{}, customerNum:{}", bizId, customerNum);
        if (StringUtils.isNotBlank(customerNum)){
            WeworkContact contact = weworkContactMapper.queryContact(corpId,customerNum);
            log.info("pushCustomerDetail contact: {}", contact);
            customerCenterService.pushContactDetail(contact);
        }
    }

    /**
     * A null bizId falls back to the logged-in user's business; a given one is passed through as
     * it is.
     */
    @Override
    public CustomerStageInfoResp queryCustomerStage(String customerNum, Long bizId) {
        log.info("get customer stage, bizId:{}, customerNum:{}", bizId, customerNum);
        if(bizId == null){
            bizId = LoginUtils.getCurrentUser().getBizId();
        }
        return ccCustomerInfoService.queryCustomerStage(bizId, customerNum);
    }

    /**
     * Returns a page of orders for the customer, or null when no customer number can be found. A
     * non-blank contactId replaces pageReq's customer number when the contact exists. Creator and
     * owner ids are then turned into display names.
     */
    @Override
    public CustomerOrderResp queryOrderInfo(CustomerInfoPageReq pageReq, String contactId) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = pageReq.getBizId();
        String corpId = currentUser.getCorpId();
        if(Objects.isNull(bizId)){
            bizId = LoginUtils.getCurrentUserBizId();
        }
        // The corpId taken from the current user is always replaced here by the corpId of the
        // effective bizId.
        corpId = businessCustomerMapper.getCorpIdById(bizId);

        //id转换为customerNum
        if(StringUtils.isNotBlank(contactId)){
            // When the contact id matches no contact, any customer number already in pageReq is
            // kept.
            WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, contactId);
            if(Objects.nonNull(contact)){
                pageReq.setCustomerNum(contact.getCustomerNum());
            }
        }
        if(StringUtils.isEmpty(pageReq.getCustomerNum())){
            log.info("queryOrderInfo get customerNum is null , contactId: {}", contactId);
            return null;
        }
        pageReq.setBizId(bizId);
        // The admin flag and excluded-business list depend on the logged-in user's business, not
        // on the bizId the query runs with.
        if (scrmBizService.isMainBiz(currentUser.getBizId())) {
            pageReq.setIsSystemAdmin(true);
            pageReq.setExcludeBizIds(scrmBizService.excludeBizIds());
        }
        log.info("get customer order list, bizId:{}, customerNum:{}", bizId, pageReq.getCustomerNum());
        CustomerOrderResp orderResp = null;
        // A failing remote call is logged with the request JSON and treated like an empty result,
        // so the method returns null.
        try{
            orderResp = ccCustomerInfoService.queryOrderInfo(pageReq);
        }catch (Exception e){
            log.error("ccCustomerInfoService.queryOrderInfo: req: {}", JSON.toJSONString(pageReq),e);
        }

        if (orderResp != null) {
            List<CustomerOrderInfoResp> orderInfoResps = orderResp.getOrderInfoResps();
            if (CollectionUtils.isNotEmpty(orderInfoResps)) {
                //交易信息转换UserName和CreateName
                List<Long> createByIds = orderInfoResps.stream().map(CustomerOrderInfoResp::getCreateBy).collect(Collectors.toList());
                // Two batched lookups, one for creators and one for owners. Ids with no user row,
                // or a null map, leave createName or userName null.
                Map<Long, String> idNameMap = userMapper.selectUserIdAndNameByIds(bizId, corpId, createByIds);
                List<Long> userIds = orderInfoResps.stream().map(CustomerOrderInfoResp::getUserId).collect(Collectors.toList());
                Map<Long, String> userIdNameMap = userMapper.selectUserIdAndNameByIds(bizId, corpId, userIds);
                orderInfoResps.forEach(a-> {
                    if (idNameMap != null) {
                        String createName = idNameMap.get(a.getCreateBy());
                        a.setCreateName(createName);
                    }
                    if (userIdNameMap != null) {
                        String userName = userIdNameMap.get(a.getUserId());
                        a.setUserName(userName);
                    }
                });
            }
            orderResp.setOrderInfoResps(orderInfoResps);
        }

        return orderResp;
    }

    /**
     * Returns one page of event-route entries for a customer. An empty routeTypes list means every
     * CustomerRouteType value; that list is written back into routeInfoReq. Each route type is
     * turned into event/module filter pairs for the remote event service.
     */
    @Override
    public List<EventResp> queryCustomerRouteInfo(CustomerRouteInfoReqDto routeInfoReq) {
        log.info("queryCustomerRouteInfo routeInfoReq:{}", routeInfoReq);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = routeInfoReq.getBizId();
        if(bizId == null){
            bizId = currentUser.getBizId();
        }

        EventQueryParams params = new EventQueryParams();
        params.setBizId(bizId);
        params.setPageDto(routeInfoReq.getPageDto());
        params.setStartTime(routeInfoReq.getStartTime());
        params.setEndTime(routeInfoReq.getEndTime());
        params.setCustomerNum(routeInfoReq.getCustomerNum());
        if (CollectionUtils.isEmpty(routeInfoReq.getRouteTypes())) {
            List<Integer> allTypes = EnumUtils.getEnumList(CustomerRouteType.class).stream().map(CustomerRouteType::getValue)
                    .collect(Collectors.toList());
            routeInfoReq.setRouteTypes(allTypes);
        }
        List<EventListQueryParams> eventListQueryParams = buildEventListQueryParams(routeInfoReq.getRouteTypes());
        params.setTypeParams(eventListQueryParams);
        log.info("get customer route, bizId:{}, customerNum:{}, req:{}", bizId, routeInfoReq.getCustomerNum(), params);
        EventListResp eventListResp = ccCustomerEventService.list(params);
        // The service's page info is copied back into routeInfoReq. A null response yields an
        // empty list, and the request's page stays as it was sent.
        if (Objects.nonNull(eventListResp)) {
            routeInfoReq.setPageDto(eventListResp.getPageDto());
            return eventListResp.getList();
        }
        return Collections.emptyList();
    }

    /**
     * Converts route type values into event filters, one or two per type. Example: [PAY_ORDER,
     * LIVE] gives three entries in this order: PURCHASE_ORDER, PAY_ORDER, LIVE. Extra entries are
     * appended before the main one for that type. Types that fall to the default branch add a
     * filter with no event type or modules set.
     */
    private List<EventListQueryParams> buildEventListQueryParams(List<Integer> routeTypes) {
        List<EventListQueryParams> eventParams = new ArrayList<>();
        for (Integer type : routeTypes) {
            CustomerRouteType customerRouteType = CustomerRouteType.getType(type);
            // Any value CustomerRouteType.getType cannot resolve throws IllegalArgumentException,
            // which stops the whole route query.
            Preconditions.checkArgument(customerRouteType != null, "未知的动态轨迹类型");
            EventListQueryParams event = new EventListQueryParams();
            switch (customerRouteType) {
                case RADAR:
                    event.setEventType(EventType.VISIT_PAGE.getCode());
                    event.setModuleTypes(Collections.singletonList(ModuleType.RADAR.getCode()));
                    break;
                case PAY_ORDER:
                    event.setEventType(EventType.PAY_ORDER.getCode());
                    event.setModuleTypes(Arrays.asList(ModuleType.TRADE.getCode(), ModuleType.SHOP.getCode(),
                            ModuleType.BJY_WX.getCode(), ModuleType.API.getCode()));

                    // PAY_ORDER also matches PURCHASE_ORDER events over the same four module
                    // codes, so both kinds appear under one route type.
                    EventListQueryParams payOtherEvent = new EventListQueryParams();
                    payOtherEvent.setEventType(EventType.PURCHASE_ORDER.getCode());
                    payOtherEvent.setModuleTypes(Arrays.asList(ModuleType.TRADE.getCode(), ModuleType.SHOP.getCode(),
                            ModuleType.BJY_WX.getCode(), ModuleType.API.getCode()));
                    eventParams.add(payOtherEvent);
                    break;
                case DYNAMIC_FORM:
                    event.setEventType(EventType.VISIT_PAGE.getCode());
                    event.setModuleTypes(Collections.singletonList(ModuleType.DYNAMIC_FORM.getCode()));
                    break;
                case REFRESH_LEADS:
                    event.setEventType(EventType.ADD_CONTACT.getCode());
                    event.setModuleTypes(Arrays.asList(ModuleType.WEWORK_CONTACT.getCode(), ModuleType.BATCH_ADD_FRIEND.getCode()));
                    // REFRESH_LEADS covers contact additions from two modules plus ADD_MOBILE
                    // events that came through the API module.
                    EventListQueryParams otherEvent = new EventListQueryParams();
                    otherEvent.setEventType(EventType.ADD_MOBILE.getCode());
                    otherEvent.setModuleTypes(Lists.newArrayList(ModuleType.API.getCode()));
                    eventParams.add(otherEvent);
                    break;
                case DATA_RELATION:
                    event.setEventType(EventType.BIND_RELATIONS.getCode());
                    // These module values are fixed literal strings, not ModuleType codes, and are
                    // sent to the event service as they are.
                    event.setModuleTypes(Arrays.asList("0,1", "0,2", "0,3", "2,3", "2,1", "1,2"));
                    break;
                case LIVE:
                    event.setEventType(EventType.LIVE.getCode());
                    event.setModuleTypes(Collections.singletonList(ModuleType.LIVE.getCode()));
                    break;
                case AD:
                    event.setEventType(EventType.VISIT_PAGE.getCode());
                    event.setModuleTypes(Collections.singletonList(ModuleType.AD.getCode()));
                    break;
                case MARKETING_PLAN:
                    event.setEventType(EventType.VISIT_PAGE.getCode());
                    event.setModuleTypes(Collections.singletonList(ModuleType.MARKETING_PLAN.getCode()));
                    // MARKETING_PLAN matches both page visits and contact additions tagged with
                    // the marketing-plan module.
                    EventListQueryParams otherMarkingPlanEvent = new EventListQueryParams();
                    otherMarkingPlanEvent.setEventType(EventType.ADD_CONTACT.getCode());
                    otherMarkingPlanEvent.setModuleTypes(Collections.singletonList(ModuleType.MARKETING_PLAN.getCode()));
                    eventParams.add(otherMarkingPlanEvent);
                    break;
                case MEETING_GOODS_CLICK:
                    event.setEventType(EventType.VISIT_PAGE.getCode());
                    event.setModuleTypes(Collections.singletonList(ModuleType.MEETING_GOODS.getCode()));
                    break;
                default:
                    break;
            }
            eventParams.add(event);
        }

        return eventParams;
    }



    @Override
    public List<EventResp> queryCustomerRouteInfoByContactId(CustomerRouteInfoReqDto routeInfoReq, String contactId) {
        // The customer number is resolved under the logged-in user's business and written into
        // routeInfoReq. A bizId already in the request is still honoured by
        // queryCustomerRouteInfo. Returns null, not an empty list, when no customer number is
        // found.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        String customerNum = ccCustomerNumService.getCustomerNumByWeworkContactId(bizId, contactId, null);
        log.info("queryCustomerRoute customerNum :{} , bizId: {}, contactId: {}", customerNum,bizId,contactId);
        if (StringUtils.isBlank(customerNum)) {
            return null;
        }
        routeInfoReq.setCustomerNum(customerNum);
        return queryCustomerRouteInfo(routeInfoReq);
    }

    /**
     * Pages the basic-info change log. pageReq's bizId is always overwritten with the logged-in
     * user's business. The returned page info is copied back into pageReq. Returns null when the
     * service returns nothing.
     */
    @Override
    public List<CustomerBasicInfoLogResp> queryBasicLog(CustomerInfoPageReq pageReq) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        log.info("get customer basic log, bizId:{}, customerNum:{}", bizId, pageReq.getCustomerNum());
        pageReq.setBizId(bizId);

        CustomerBasicInfoLog infoLog = ccCustomerInfoService.queryBasicLog(pageReq);
        if (Objects.nonNull(infoLog)) {
            pageReq.setPageDto(infoLog.getPageDto());
            log.info("queryBasicLog pageDto: {}", pageReq.getPageDto());
            return infoLog.getInfoLogResps();
        }

        return null;
    }


    /**
     * Same pattern as queryBasicLog, for tag changes. pageReq's bizId is overwritten with the
     * current business, the page info is copied back, and null comes back for a null service
     * result.
     */
    @Override
    public List<CustomerTagLogResp> queryTagLog(CustomerInfoPageReq pageReq) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        log.info("get customer tag list, bizId:{}, customerNum:{}", bizId, pageReq.getCustomerNum());
        pageReq.setBizId(bizId);

        CustomerTagLog tagLog = ccCustomerInfoService.queryTagLog(pageReq);
        if (Objects.nonNull(tagLog)) {
            pageReq.setPageDto(tagLog.getPageDto());
            log.info("queryTagLog pageDto: {}", pageReq.getPageDto());
            return tagLog.getRespList();
        }

        return null;
    }

    /**
     * Same pattern as queryBasicLog, for release records. The bizId comes from the logged-in user
     * and the page info is written back into pageReq.
     */
    @Override
    public List<CustomerReleaselogResp> queryReleaseLog(CustomerInfoPageReq pageReq) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        log.info("get customer release log, bizId:{}, customerNum:{}", bizId, pageReq.getCustomerNum());
        pageReq.setBizId(bizId);

        CustomerReleaselog releaselog = ccCustomerInfoService.queryReleaseLog(pageReq);
        if (Objects.nonNull(releaselog)) {
            pageReq.setPageDto(releaselog.getPageDto());
            log.info("queryReleaseLog pageDto: {}", pageReq.getPageDto());
            return releaselog.getRespList();
        }

        return null;
    }

    /**
     * Same pattern as queryBasicLog, for inherit records. The bizId comes from the logged-in user
     * and a null service result gives null.
     */
    @Override
    public List<CustomerInheritLogResp> queryInheritLog(CustomerInfoPageReq pageReq) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        log.info("get customer inherit log, bizId:{}, customerNum:{}", bizId, pageReq.getCustomerNum());
        pageReq.setBizId(bizId);

        CustomerInheritLog inheritLog = ccCustomerInfoService.queryInheritLog(pageReq);
        if (Objects.nonNull(inheritLog)) {
            pageReq.setPageDto(inheritLog.getPageDto());
            log.info("queryInheritLog pageDto: {}", pageReq.getPageDto());
            return inheritLog.getLogResps();
        }

        return null;
    }

    /**
     * Lists SMS records for the customer's mobile1 and mobile2. A blank customer number throws
     * IllegalArgumentException. A missing bizId is filled from the current user and stays set on
     * params.
     */
    @Override
    public List<SmsRecordDto> smsList(CustomerInfoPageReq params) {
        log.info("get sms list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());

        String customerNum = params.getCustomerNum();
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "customerNum is null!");
        if (Objects.isNull(params.getBizId())) {
            params.setBizId(LoginUtils.getCurrentUser().getBizId());
        }
        // queryCustomerDetail never returns null, so the mobile checks below are safe when the
        // customer is unknown. The mobile list then stays empty and an empty result comes back.
        CustomerDetailResp customerDetailResp = queryCustomerDetail(customerNum, params.getBizId());
        List<String> mobiles = Lists.newArrayList();
        if (StringUtils.isNotBlank(customerDetailResp.getMobile1())) {
            mobiles.add(customerDetailResp.getMobile1());
        }
        if (StringUtils.isNotBlank(customerDetailResp.getMobile2())) {
            mobiles.add(customerDetailResp.getMobile2());
        }
        if (CollectionUtils.isEmpty(mobiles)) {
            return Collections.emptyList();
        }

        // Example: mobile1 "A" and blank mobile2 query records for ["A"] only. The SMS service's
        // page info replaces the page in params.
        AppSmsRespDto resp = scrmSmsService.recordList(mobiles, params.getPageDto());
        if (resp == null) {
            return Collections.emptyList();
        }
        params.setPageDto(resp.getPageDto());
        return resp.getSmsRecordDtoList();
    }

    /**
     * Same flow as smsList but for call records. Here the defaulted bizId is kept in a local and
     * not written back into params.
     */
    @Override
    public List<CallRecordDto> callList(CustomerInfoPageReq params) {
        log.info("get call list, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());

        Long bizId = params.getBizId();
        if(Objects.isNull(bizId)){
            bizId = LoginUtils.getCurrentUser().getBizId();
        }
        String customerNum = params.getCustomerNum();
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "customerNum is null!");
        CustomerDetailResp customerDetailResp = queryCustomerDetail(customerNum, bizId);
        List<String> mobiles = Lists.newArrayList();
        if (StringUtils.isNotBlank(customerDetailResp.getMobile1())) {
            mobiles.add(customerDetailResp.getMobile1());
        }
        if (StringUtils.isNotBlank(customerDetailResp.getMobile2())) {
            mobiles.add(customerDetailResp.getMobile2());
        }
        if (CollectionUtils.isEmpty(mobiles)) {
            return Collections.emptyList();
        }

        AppCallRespDto resp = scrmCallService.recordList(mobiles, params.getPageDto());
        if (resp == null) {
            return Collections.emptyList();
        }
        params.setPageDto(resp.getPageDto());
        return resp.getCallRecordDtoList();
    }

    /**
     * Gathers what a customer is linked to: official accounts, mini programs, unionIds, the
     * contact, its group chats and owning members. The result is a list with at most one entry.
     * The entry is included when the contact exists, or, with no contact, only when an official
     * account or mini program was found. A blank customer number throws IllegalArgumentException.
     */
    @Override
    public List<ContactAssociateRespDto> queryContactAssociate(ContactAssocaiteReqDto reqDto) {
        log.info("queryContactAssociate reqDto: {}", reqDto);
        String customerNum = reqDto.getCustomerNum();
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "客户ID不能为空");
        String corpId = reqDto.getCorpId();
        Long bizId = reqDto.getBizId();
        if (Objects.isNull(bizId)){
            bizId = LoginUtils.getCurrentUserBizId();
        }
        if(StringUtils.isBlank(corpId)){
            corpId = businessCustomerMapper.getCorpIdById(bizId);
        }
        List<ContactAssociateRespDto> respDtoList = Lists.newArrayList();

        if (StringUtils.isNotBlank(customerNum)) {
            // Set only when official accounts or mini programs resolve to local rows. It decides
            // inclusion only on the branch where no contact exists.
            boolean hasData = false;
            ContactAssociateRespDto associateRespDto = new ContactAssociateRespDto();

            List<String> officialAppId = null;
            // A failing official-account lookup is logged and treated as none, so the rest of the
            // association still loads.
            try {
                officialAppId = ccCustomerNumService.getOfficialAppId(bizId, customerNum);
            }catch (Exception e){
                log.error(" ccCustomerNumService.getOfficialAppId 异常：param:{}",customerNum,e);
            }
            if (CollectionUtils.isNotEmpty(officialAppId)){
                List<OfficialAccount> officialAccounts = officialAccountMapper.getByAppIds(officialAppId);
                if(CollectionUtils.isNotEmpty(officialAccounts)){
                    List<WeworkAppRespDto> officials = Lists.newArrayList();
                    for (OfficialAccount officialAccount : officialAccounts) {
                        WeworkAppRespDto appRespDto = new WeworkAppRespDto();
                        appRespDto.setAppId(officialAccount.getAppId());
                        appRespDto.setAppName(officialAccount.getNickName());
                        officials.add(appRespDto);
                    }
                    associateRespDto.setOfficials(officials);
                    hasData = true;
                }
            }

            List<String> miniAppId = null;
            try {
                // Same tolerance as the official-account lookup: a failure leaves mini programs
                // out.
                miniAppId = ccCustomerNumService.getMiniAppId(bizId, customerNum);
            }catch (Exception e){
                log.error(" ccCustomerNumService.getMiniAppId 异常：param:{}",customerNum,e);
            }
            if (CollectionUtils.isNotEmpty(miniAppId)){
                List<AppletInfo> appletInfos = appletInfoMapper.queryAppletInfoListByAppIds(miniAppId);
                if (CollectionUtils.isNotEmpty(appletInfos)){
                    List<WeworkAppRespDto> minis = Lists.newArrayList();
                    for (AppletInfo appletInfo : appletInfos) {
                        WeworkAppRespDto appRespDto = new WeworkAppRespDto();
                        appRespDto.setAppId(appletInfo.getAppId());
                        appRespDto.setAppName(appletInfo.getStoreName());
                        minis.add(appRespDto);
                    }
                    associateRespDto.setMinis(minis);
                    hasData = true;
                }
            }
            // Not wrapped like the lookups above, so an exception here propagates to the caller.
            List<String> unionIds = ccCustomerNumService.getUnionIds(bizId, customerNum);
            associateRespDto.setUnionIds(unionIds);

            String contactId = ccCustomerNumService.getWeworkContactId(bizId, customerNum);
            log.info("queryContactAssociate contactId: {} officialAppId: {} miniAppId: {}, customerNum: {}", contactId,officialAppId,miniAppId,customerNum);
            // Example: no contact id but one official account gives one entry without contact
            // data. No contact id and no apps gives an empty list.
            if (StringUtils.isNotBlank(contactId)) {
                WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, contactId);
                if (Objects.nonNull(contact)) {
                    respDtoList.add(associateRespDto);
                    WeworkContactRespDto contactRespDto = newWeworkContactResp(contact);
                    associateRespDto.setContactRespDto(contactRespDto);

                    List<WeworkRoomDto> roomDtoList = contactService.queryContactAtRooms(corpId, contact.getContactId());
                    associateRespDto.setWeworkRooms(roomDtoList);

                    List<WeworkUserDto> weworkUserDtoList = Lists.newArrayList();
                    List<WeworkContactRelation> contactRelationList = weworkContactRelationMapper.queryContactOfWeworkUsers(corpId, contact.getContactId());
                    log.info("queryContactAssociate contactRelationList: {}", contactRelationList);
                    if (CollectionUtils.isNotEmpty(contactRelationList)) {
                        //有效的所属成员
                        List<String> weworkUserIds = Lists.newArrayList();
                        // Collects distinct member ids from active relations (isDeleted 1 is
                        // skipped), keeping the first-seen order, for one batched member lookup.
                        for (WeworkContactRelation contactRelation : contactRelationList) {
                            if (contactRelation.getIsDeleted().intValue() == 1) continue;
                            if (weworkUserIds.contains(contactRelation.getWeworkUserId())) continue;
                            weworkUserIds.add(contactRelation.getWeworkUserId());
                        }
                        log.info("queryContactAssociate weworkUserIds: {}， corpId: {}", weworkUserIds,corpId);
                        if (CollectionUtils.isNotEmpty(weworkUserIds)) {
                            List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUserInfoList(corpId, weworkUserIds);
                            Map<String, WeworkUser> weworkUserMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getWeworkUserId, Function.identity()));

                            //联系人手机号
                            List<WeworkContactMobile> weworkContactMobileList = weworkContactMobileMapper.queryByCorpIdAndContactIds(corpId, Collections.singletonList(contactId));
                            // Remark mobiles grouped by member id, so each member shows only the
                            // numbers that member stored for this contact.
                            Map<String, List<String>> weworkUserRemarkMobileMap;
                            if(CollectionUtils.isNotEmpty(weworkContactMobileList)) {
                                weworkUserRemarkMobileMap = weworkContactMobileList.stream().collect(Collectors.groupingBy(WeworkContactMobile::getWeworkUserId,
                                        Collectors.mapping(WeworkContactMobile::getRemarkMobile, Collectors.toList())));
                            } else {
                                weworkUserRemarkMobileMap = Collections.emptyMap();
                            }

                            // One DTO is built per active relation, not per distinct member, so a
                            // member with two active relations appears twice.
                            contactRelationList = contactRelationList.stream().filter(a-> a.getIsDeleted().intValue() == 0).collect(Collectors.toList());
                            for (WeworkContactRelation contactRelation : contactRelationList) {
                                String weworkUserId = contactRelation.getWeworkUserId();
                                WeworkUserDto weworkUserDto = new WeworkUserDto();
                                weworkUserDto.setWeworkUserId(weworkUserId);
                                weworkUserDto.setAddTime(contactRelation.getAddTime());
                                Integer addWay = contactRelation.getAddWay();
                                // Add-way values unknown to AddWayType are shown with the UNKNOWN
                                // description.
                                String addWayDesc = AddWayType.UNKNOWN.getDesc();
                                if (AddWayType.getType(addWay) != null){
                                    addWayDesc = AddWayType.getType(addWay).getDesc();
                                }
                                weworkUserDto.setAddWayDesc(addWayDesc);
                                WeworkUser weworkUser = weworkUserMap.get(weworkUserId);
                                // Relations whose member row is missing are dropped from the
                                // output and logged.
                                if(weworkUser == null){
                                    log.info("query contact info is empty, contactRelation: {}", contactRelation);
                                    continue;
                                }
                                weworkUserDto.setAvatar(weworkUser.getAvatar());
                                weworkUserDto.setNickname(weworkUser.getName());

                                // The channel is looked up per member number and contact, so each
                                // member can show the channel the contact came through for them.
                                ChannelInfo channelInfo = weworkContactLogMapper.queryChannelInfo(corpId, weworkUser.getNum(), contact.getContactId());
                                if (channelInfo != null) {
                                    weworkUserDto.setChannelName(channelInfo.getChannelName());
                                }
                                List<String> mobiles = weworkUserRemarkMobileMap.get(weworkUserId);
                                if (CollectionUtils.isNotEmpty(mobiles)) {
                                    weworkUserDto.setMobiles(mobiles);
                                }

                                weworkUserDtoList.add(weworkUserDto);
                            }
                        }
                        associateRespDto.setWeworkUsers(weworkUserDtoList);
                    }
                }
            } else {
                if (hasData) {
                    respDtoList.add(associateRespDto);
                }
            }
        }

        return respDtoList;
    }

    /**
     * 修改客户手机号及基本信息
     * @param reqDto
     */
    @Override
    public void modContactMobile(ModMobileReqDto reqDto) {
        // Member and contact can each be given by either of two ids and are resolved to both
        // forms. At least one of each pair is required, otherwise a BusinessException is thrown.
        // Steps run in a fixed order: CRM name check, new-mobile save, optional lead sync, remote
        // update, follow record, member sync, Kafka event. An exception thrown up to and including
        // the lead sync stops all later writes.
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        String corpId = currentUser.getCorpId();
        Long operatorId = currentUser.getId();
        log.info("modContactMobile bizId:{}, modMobileReq: {}", bizId, reqDto);

        String weworkUserId = reqDto.getWeworkUserId();
        String weworkUserNum = reqDto.getWeworkUserNum();
        log.info("modContactMobile weworkUserId: {}, weworkUserNum: {}", weworkUserId, weworkUserNum);
        if (StringUtils.isBlank(weworkUserId) && StringUtils.isBlank(weworkUserNum)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "参数错误");
        }
        WeworkUser weworkUser = null;
        // A lookup runs only when exactly one of the two member ids is given. When both are given
        // they are used as they stand and are not checked against each other.
        if (StringUtils.isNotBlank(weworkUserId) && StringUtils.isBlank(weworkUserNum)){
            weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        }
        if (StringUtils.isNotBlank(weworkUserNum) && StringUtils.isBlank(weworkUserId)){
            weworkUser = weworkUserMapper.queryWeworkUserByNum(weworkUserNum);
        }
        log.info("modContactMobile get weworkUser: {}", weworkUser);
        if (weworkUser != null){
            weworkUserId = weworkUser.getWeworkUserId();
            weworkUserNum = weworkUser.getNum();
        }
        Long userId = userMapper.getUserIdByWeworkUserId(bizId,weworkUserId);

        log.info("modContactMobile bizId:{}, weworkUserId: {}, weworkUserNum: {}", bizId, weworkUserId, weworkUserNum);
        String customerNum = reqDto.getCustomerNum();
        String contactId = reqDto.getContactId();
        log.info("modContactMobile contactId: {}, customerNum: {}", contactId, customerNum);
        if (StringUtils.isBlank(customerNum) && StringUtils.isBlank(contactId)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "参数错误");
        }
        WeworkContact contact = null;
        // The contact id wins over the customer number. When a contact is found, both ids are
        // taken from it, which also fixes a customer number that does not match the contact.
        if (StringUtils.isNotBlank(contactId)){
            contact = weworkContactMapper.queryContactByContactId(corpId, contactId);
        } else if (StringUtils.isNotBlank(customerNum)){
            contact = weworkContactMapper.queryContact(corpId, customerNum);
        }
        log.info("modContactMobile get contact: {}", contact);
        if (contact != null){
            contactId = contact.getContactId();
            customerNum = contact.getCustomerNum();
        }
        log.info("modContactMobile bizId:{},  customerNum: {}, contactId: {}", bizId, customerNum, contactId);
        reqDto.setBizId(bizId);
        reqDto.setCustomerNum(customerNum);
        // A missing remote record is replaced by an empty one, so every old value below is null
        // and every new mobile counts as added.
        CustomerDetailResp detailResp = ccCustomerInfoService.queryCustomerDetail(bizId, customerNum);
        log.info("modContactMobile detailResp : {}", detailResp);
        if (detailResp == null) {
            detailResp = new CustomerDetailResp();
        }

        // Sets drop duplicates: mobile1 and mobile2 both "A" give the single entry {"A"}.
        Set<String> existMobiles = new HashSet<>();
        if (StringUtils.isNotBlank(detailResp.getMobile1())){
            existMobiles.add(detailResp.getMobile1());
        }
        if (StringUtils.isNotBlank(detailResp.getMobile2())){
            existMobiles.add(detailResp.getMobile2());
        }

        //新手机号
        Set<String> newMobiles = new HashSet<>();
        if (StringUtils.isNotBlank(reqDto.getMobile1())){
            newMobiles.add(reqDto.getMobile1());
        }
        if (StringUtils.isNotBlank(reqDto.getMobile2())){
            newMobiles.add(reqDto.getMobile2());
        }
        // The name check runs before anything is written, so a duplicate name rejects the whole
        // edit with IllegalArgumentException.
        BizSimpleDto biz = scrmBizService.getById(bizId);
        if (biz.getIsOpenCrm() != 0) {
            checkNameRepeat(corpId, existMobiles, reqDto);
        }

        // Only mobiles not already on the customer are saved. Example: existing {A, B} and new {B,
        // C} saves only C. Mobiles that were removed are not handled in this loop.
        Collection<String> addMobiles = CollectionUtils.subtract(newMobiles, existMobiles);
        for (String addMobile : addMobiles) {
            customerCenterService.saveAddMobile(bizId, customerNum, addMobile, ModuleType.WEWORK_CONTACT.getCode(), null, null);
        }
        log.info("modContactMobile get exist mobiles: {}", existMobiles);

        // The follow record logs the edit under the member's number and, when known, the contact
        // id.
        FollowReqDto follow = new FollowReqDto();
        follow.setBizId(bizId);
        follow.setCorpId(corpId);
        follow.setOperatorId(operatorId);
        follow.setType(FollowRecordType.EDIT_CONTACT_INFO.getValue());
        follow.setWeworkUserNum(weworkUserNum);
        if (StringUtils.isNotBlank(contactId)){
            follow.setContactId(contactId);
        }

        CustomerBaseInfo baseInfo = new CustomerBaseInfo();
        follow.setCustomerBaseInfo(baseInfo);

        // Sidebar edits record only mobile changes. Any other value records old and new gender,
        // remark name and region as well.
        if (reqDto.getIsSideBar() != 1) {
            baseInfo.setNewGender(reqDto.getGender());
            baseInfo.setOldGender(detailResp.getGender());
            baseInfo.setNewRemarkName(reqDto.getName());
            baseInfo.setOldRemarkName(detailResp.getName());
            baseInfo.setOldRegion(detailResp.getArea());
            baseInfo.setNewRegion(reqDto.getArea());
        }
        baseInfo.setNewRemarkMobiles(newMobiles);
        baseInfo.setOldRemarkMobiles(existMobiles);

        log.info("modContactMobile follow record: {}", follow);
        // Module type and source are set on the request before it is sent to modCustomerMobiles
        // below.
        reqDto.setModuleType(ModuleType.REMARK_MOBILE.getCode());
        reqDto.setSource("scrm");
        if (biz.getIsOpenCrm() != 0) {
            // With CRM on, leads are synced only when a new mobile1 is given. A BusinessException
            // from makeCrmLeads, such as the new mobile belonging to another lead, aborts before
            // the remote update.
            if (StringUtils.isBlank(reqDto.getMobile1())) {
                log.info("new mobiles are empty");
            } else {
                // 构建crm线索，已经存在就修改手机号
                makeCrmLeads(corpId, bizId, reqDto, contact, userId, detailResp, true);
            }
        }

        ccCustomerInfoService.modCustomerMobiles(reqDto);
        followService.saveFollowRecord(follow, currentUser);

        //更新成员的手机号
        try {
            // Pushes the change to every member holding this contact. A failure is logged and
            // swallowed, since the customer record and follow record are already saved.
            ModifyMobileReq dto = new ModifyMobileReq();
            dto.setCorpId(corpId);
            dto.setContactId(contactId);
            dto.setBizId(bizId);
            dto.setExistMobiles(existMobiles);
            dto.setNewMobiles(newMobiles);
            contactOpService.modMobileByAllWeworkUserIds(dto);
        } catch (Exception e) {
            log.error("modContactMobile error", e);
        }

        //基本信息修改事件
        CommonKafkaMsg msg = new CommonKafkaMsg();
        // The event is keyed by contactId and carries old and new mobiles. For sidebar edits it
        // carries the stored name and gender instead of the request's.
        msg.setSys("scrm");
        msg.setType("base_info_edit_callback");
        msg.setBizId(bizId);
        msg.setCorpId(corpId);
        msg.setKey(contactId);
        // The channel name is looked up by the customer's channel number. getOrDefault gives ""
        // when the channel is unknown or the number is null.
        Map<String, String> channelMap = channelMapper.selectNameByNums(bizId, Lists.newArrayList(detailResp.getChannelId()));
        ModBaseInfoDto modBaseInfoDto = ModBaseInfoDto.builder()
                .contactId(detailResp.getContactId())
                .unionId(detailResp.getUnionId())
                .oldMobile1(detailResp.getMobile1())
                .oldMobile2(detailResp.getMobile2())
                .mobile1(reqDto.getMobile1())
                .mobile2(reqDto.getMobile2())
                .name(reqDto.getIsSideBar() == 1 ? detailResp.getName() : reqDto.getName())
                .gender(reqDto.getIsSideBar() == 1 ? detailResp.getGender() : reqDto.getGender())
                .channel(channelMap.getOrDefault(detailResp.getChannelId(), ""))
                .updateTime(new Date())
                .birthday(null)
                .build();
        msg.setData(JacksonUtil.obj2Str(modBaseInfoDto));
        kafkaTemplate.send(topic,JacksonUtil.obj2Str(msg));
    }

    /**
     * Sets one member's remark mobiles for a contact through contactOpService.modifyRemark with
     * mod set to true. The set's iteration order becomes the list order sent.
     */
    private void modWeworkMobile(String corpId, String weworkUserId, String contactId, Set<String> newMobiles) throws IOException {
        log.info("modWeworkMobile corpId: {}, contactId: {}, newMobile: {}", corpId, contactId, newMobiles);
        // An empty set is only logged. The request still goes out, with an empty remark-mobile
        // list.
        if(CollectionUtils.isEmpty(newMobiles)){
            log.info("modWeworkMobile newMobiles is empty,set remarkMobiles empty");
        }

        List<String> addMobiles = Lists.newArrayList();
        addMobiles.addAll(newMobiles);

        //微信最多5个
        if (addMobiles.size() > 5) {
            addMobiles = addMobiles.subList(0, 4);
        }
        log.info("modWeworkMobile addMobile: {}", addMobiles);

        ModifyRemarkDto remarkDto = new ModifyRemarkDto();
        remarkDto.setWeworkUserId(weworkUserId);
        remarkDto.setContactId(contactId);
        remarkDto.setRemarkMobiles(addMobiles);
        remarkDto.setCorpId(corpId);
        remarkDto.setMod(true);
        // The error is logged with the mobiles tried and rethrown, so the caller sees the failure.
        try {
            log.info("modWeworkMobile remark req: {}", remarkDto);
            contactOpService.modifyRemark(remarkDto);
        } catch (Exception e) {
            log.error("修改客户备注信息失败, {}, params:{}", e.getMessage(), newMobiles);
            throw e;
        }
    }

    /**
     * Finds the CRM lead behind a customer's stored mobiles. One lead, or two mobiles on the same
     * lead, is returned directly. When mobile1 and mobile2 point to different leads,
     * expectedMobile decides. Example: mobile1 on lead 7, mobile2 on lead 9, expected equal to
     * mobile2 returns lead 9. An expected mobile matching neither throws BusinessException. No
     * lead at all returns null.
     */
    @Override
    public CrmLeadsInfoResp checkAndGetCrmLeads(Long bizId, String corpId, CustomerDetailResp detailResp, String expectedMobile) {
        log.info("getCrmLeadsByCustomerDetail, bizId:{}, detail:{}", bizId, detailResp);
        CrmLeadsInfoResp resp1 = null;
        CrmLeadsInfoResp resp2 = null;

        // One request object is reused: its mobile is overwritten before the second lookup, and
        // each response is kept in its own variable.
        CrmLeadsInfoReq req = new CrmLeadsInfoReq();
        req.setCorpId(corpId);
        if (StringUtils.isNotBlank(detailResp.getMobile1())) {
            req.setMobile(detailResp.getMobile1());
            resp1 = crmLeadsService.getLeads(req);
        }
        if (StringUtils.isNotBlank(detailResp.getMobile2())) {
            req.setMobile(detailResp.getMobile2());
            resp2 = crmLeadsService.getLeads(req);
        }

        if (resp1 == null && resp2 == null) {
            log.info("找不到线索, bizId:{}, mobile1:{}, mobile2:{}", bizId, detailResp.getMobile1(), detailResp.getMobile2());
            return null;
        } else if (resp1 != null && resp2 == null) {
            log.info("found leads bizId:{}, mobile1:{}, leadsId:{}", bizId, detailResp.getMobile1(), resp1.getId());
            return resp1;
        } else if (resp1 == null) {
            log.info("found leads bizId:{}, mobile2:{}, leadsId:{}", bizId, detailResp.getMobile2(), resp2.getId());
            return resp2;
        } else if (Objects.equals(resp1.getId(), resp2.getId())) {
            log.error("两个手机号对应同一条线索!! mobile1:{}, mobile2:{}, leadsId:{}", detailResp.getMobile1(), detailResp.getMobile2(), resp1.getId());
            return resp1;
        } else {
            // 两个手机号对应的线索不是同一个
            log.warn("查询到两条不同的线索, mobile1:{}, mobile2:{}, leadsId1:{}, leadsId2:{}",
                    detailResp.getMobile1(), detailResp.getMobile2(), resp1.getId(), resp2.getId());
            if (Objects.equals(expectedMobile, detailResp.getMobile1())) {
                log.info("命中客户中心mobile1, 返回线索。 bizId:{}, mobile1:{}, leadsId:{}", bizId, detailResp.getMobile1(), resp1.getId());
                return resp1;
            } else if (Objects.equals(expectedMobile, detailResp.getMobile2())) {
                log.info("命中客户中心mobile2, 返回线索。 bizId:{}, mobile2:{}, leadsId:{}", bizId, detailResp.getMobile2(), resp2.getId());
                return resp2;
            } else {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "手机号对应多个线索，无法绑定到一个微信客户。手机号:"
                        + detailResp.getMobile1() + ", " + detailResp.getMobile2());
            }
        }
    }

    /**
     * Looks up the lead for a single mobile within the corp. Any lead found for that number is
     * returned.
     */
    @Override
    public CrmLeadsInfoResp getCrmLeadsInfo(Long bizId, String corpId, String mobile) {
        log.info("get crm leads, bizId:{}, mobile:{}", bizId, mobile);

        CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
        crmLeadsInfoReq.setCorpId(corpId);
        crmLeadsInfoReq.setMobile(mobile);

        return crmLeadsService.getLeads(crmLeadsInfoReq);
    }

    /**
     * Syncs CRM leads with a mobile change. The old lead is found from the stored mobiles, with
     * the new mobile1 as tie-break. The new lead is the one already holding the new mobile1. If
     * both exist and differ, a BusinessException is thrown. Otherwise the one lead found gets the
     * new mobiles, and with modLeads also name, gender and area. addCrmLeads is then called in
     * every case, including when an existing lead was just updated.
     */
    @Override
    public void makeCrmLeads(String corpId, Long bizId, ModMobileReq params,
                             WeworkContact contact, Long userId, CustomerDetailResp detailResp, boolean modLeads) {
        log.info("make crm leads, corpId:{}, params:{}, detailResp:{}", corpId, params, detailResp);
        // 根据旧的手机号，查询线索
        CrmLeadsInfoResp existsLeads = checkAndGetCrmLeads(bizId, corpId, detailResp, params.getMobile1());
        // A null or blank new mobile1 is passed to the lead lookup as it is.
        CrmLeadsInfoResp newLeads = getCrmLeadsInfo(bizId, corpId, params.getMobile1());
        // Example: stored mobile A is lead 5 and new mobile B is lead 8, so the change is refused.
        // Both on lead 5 means the same lead just gets its mobiles updated.
        if (existsLeads != null && newLeads != null) {
            // 新旧手机号的线索都存在,但不是一条。
            if (!Objects.equals(existsLeads.getId(), newLeads.getId())) {
                log.warn("手机号线索已存在，不允许修改手机号。bizId:{}, mobile:{}", bizId, params.getMobile1());
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                        "手机号[" + params.getMobile1() + "]线索已存在，不允许修改手机号。");
            }
            modCrmLeadsMobile(corpId, existsLeads.getNum(), params, modLeads);
        } else if (existsLeads != null) {
            // 修改原手机号线索手机号
            modCrmLeadsMobile(corpId, existsLeads.getNum(), params, modLeads);
        } else if (newLeads != null) {
            // 修改新手机号线索手机号
            modCrmLeadsMobile(corpId, newLeads.getNum(), params, modLeads);
        }

        // An explicit channel in the request is turned into a system channel id. When none is
        // given, addCrmLeads picks the default channel itself.
        Long channelId = null;
        if (StringUtils.isNotBlank(params.getChannelId())) {
            channelId = channelMapper.querySysChannelId(params.getChannelId());
        }

        // 新增线索
        addCrmLeads(corpId, params, contact, userId, channelId);
    }

    /**
     * When the corp has name no-repeat on, rejects a name already used by a CRM lead, by throwing
     * IllegalArgumentException. The check uses the new mobile1, else the first existing mobile.
     * HashSet order decides which one is "first". If no mobile or no name is available, nothing is
     * checked.
     */
    private void checkNameRepeat(String corpId, Set<String> existMobiles, ModMobileReq params) {
        log.info("checkNameRepeat, corpId:{}, existMobiles:{} ", corpId, existMobiles);
        boolean openNameNoRepeat = crmConfigService.openNoRepeat(corpId, null);
        if (!openNameNoRepeat) {
            log.info("checkNameRepeat not open, corpId:{}", corpId);
            return;
        }
        if (StringUtils.isBlank(params.getMobile1()) && CollectionUtils.isEmpty(existMobiles)) {
            log.info("mobile is null, return");
            return;
        }
        String mobile = StringUtils.isNotBlank(params.getMobile1()) ? params.getMobile1() : existMobiles.stream().findFirst().get();
        if (StringUtils.isBlank(mobile) || StringUtils.isBlank(params.getName())) {
            log.info("mobile is null, return");
            return;
        }
        CrmLeadsInfoReq req = new CrmLeadsInfoReq();
        req.setCorpId(corpId);
        req.setMobile(mobile);

        // A lead exists for the chosen mobile. The name check runs against that lead's number. A
        // duplicate name is still allowed when existing mobiles are known and do not include the
        // new mobile1. Example: existing {A}, new mobile1 B, name taken passes; existing {A}, new
        // mobile1 A, name taken fails.
        CrmLeadsInfoResp resp = crmLeadsService.getLeads(req);
        if (resp != null) {
            CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
            crmLeadsInfoReq.setCorpId(corpId);
            crmLeadsInfoReq.setLeadsNum(resp.getNum());
            crmLeadsInfoReq.setName(params.getName());
            boolean existName = crmLeadsService.existMobileOrNameByLeadsNum(crmLeadsInfoReq);
            log.info("checkNameRepeat, corpId:{}, existName:{} ", corpId, existName);
            Preconditions.checkArgument(!existName || (CollectionUtils.isNotEmpty(existMobiles) && !existMobiles.contains(params.getMobile1())), "客户名称\"" + params.getName() + "\"已存在");
        } else {
            // No lead for the chosen mobile: the first existing mobile is tried instead, and a
            // lead found for it makes any duplicate name fail.
            Optional<String> first = existMobiles.stream().findFirst();
            mobile = first.orElse("");
            if (StringUtils.isNotBlank(mobile)) {
                req = new CrmLeadsInfoReq();
                req.setCorpId(corpId);
                req.setMobile(mobile);

                resp = crmLeadsService.getLeads(req);
                if (resp!=null) {
                    CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
                    crmLeadsInfoReq.setCorpId(corpId);
                    crmLeadsInfoReq.setLeadsNum(resp.getNum());
                    crmLeadsInfoReq.setName(params.getName());
                    boolean existName = crmLeadsService.existMobileOrNameByLeadsNum(crmLeadsInfoReq);
                    log.info("checkNameRepeat, corpId:{}, existName:{} ", corpId, existName);
                    Preconditions.checkArgument(!existName, "客户名称\"" + params.getName() + "\"已存在");

                }
            } else {
                // No existing mobile: the name is checked on its own, with no lead number, so any
                // lead in the corp already using the name rejects the edit.
                CrmLeadsInfoReq crmLeadsInfoReq = new CrmLeadsInfoReq();
                crmLeadsInfoReq.setCorpId(corpId);
                crmLeadsInfoReq.setName(params.getName());
                boolean existName = crmLeadsService.existMobileOrNameByLeadsNum(crmLeadsInfoReq);
                log.info("checkNameRepeat, corpId:{}, existName:{} ", corpId, existName);
                Preconditions.checkArgument(!existName, "客户名称\"" + params.getName() + "\"已存在");
            }
        }
    }

    /**
     * Creates a CRM lead from the edited values. With no channel id, the system QY_WEIXIN channel
     * is used, unless the new mobile1 maps to a customer whose stored channel resolves to a local
     * id. The lead carries the contact's non-blank tag ids, the creator (current user) and the
     * member's user as the allocated user. Failures are logged and not thrown.
     */
    private void addCrmLeads(String corpId, ModMobileReq params, WeworkContact contact, Long userId, Long channelId) {
        List<String> tagIds = Collections.emptyList();
        if (Objects.isNull(channelId)) {
            channelId = channelMapper.querySysChannelId(SysChannelEnum.QY_WEIXIN.getCode());
            // Without a contact no business id is known, so the customer-centre channel override
            // is skipped and the default channel stays.
            String customerNum = contact == null ? null : ccCustomerNumService.getCustomerNumByMobile(contact.getBizId(), params.getMobile1());
            if(StringUtils.isNotBlank(customerNum)) {
                CustomerDetailResp detailResp = ccCustomerDetailService.queryCustomerDetail(contact.getBizId(), customerNum);
                if (detailResp != null && StringUtils.isNotBlank(detailResp.getChannelId())) {
                    Long centerChannelId = channelMapper.getIdByNum(contact.getBizId(), detailResp.getChannelId());
                    if (centerChannelId != null) {
                        channelId = centerChannelId;
                    }
                }
            }
        }

        if (contact != null) {
            List<WeworkContactTag> tags = weworkContactTagMapper.queryByCorpIdAndContactIds(corpId, Collections.singletonList(contact.getContactId()));
            if (CollectionUtils.isNotEmpty(tags)) {
                // Tag rows with blank tag ids are dropped. A contact with no tags gives an empty
                // list, never null.
                tagIds = tags.stream().map(WeworkContactTag::getTagId)
                        .filter(StringUtils::isNotBlank).collect(Collectors.toList());
            }
        }

        log.info("add crm leads, corpId:{}, params:{}, tagIds:{}", corpId, params, tagIds);
        CrmLeadsReq crmLeadsReq = new CrmLeadsReq();
        crmLeadsReq.setCorpId(corpId);
        // Request mobile1 goes into the lead's mobile field and request mobile2 into its mobile1
        // field.
        crmLeadsReq.setMobile(params.getMobile1());
        crmLeadsReq.setMobile1(params.getMobile2());
        crmLeadsReq.setName(params.getName());
        crmLeadsReq.setGender(params.getGender());
        crmLeadsReq.setAreaId(params.getArea());
        crmLeadsReq.setTagIds(tagIds);
        crmLeadsReq.setCreatorId(LoginUtils.getCurrentUserId());
        crmLeadsReq.setSourceType(SourceType.SCRM_SYNC.getValue());
        crmLeadsReq.setAllocUserId(userId);
        crmLeadsReq.setChannelId(channelId);

        try {
            crmLeadsService.addLeads(crmLeadsReq);
        } catch (Exception e) {
            log.error("addCrmLeads,crmLeadsReq:{}发生异常", crmLeadsReq, e);
        }
    }

    /**
     * Replaces a lead's mobiles with the request's mobile1 and mobile2, mapped the same way as in
     * addCrmLeads. With mod set, name, gender and area are overwritten as well. Errors are logged
     * and swallowed, so callers carry on as if the update succeeded.
     */
    private void modCrmLeadsMobile(String corpId, String leadsNum, ModMobileReq params, boolean mod) {
        log.info("mod crm leads mobile, corpId:{}, leadsNum:{}, params:{}, mod:{}", corpId, leadsNum, params, mod);
        CrmModMobileReq req = new CrmModMobileReq();
        req.setCorpId(corpId);
        req.setLeadsNum(leadsNum);
        req.setMobile(params.getMobile1());
        req.setMobile1(params.getMobile2());

        if (mod) {
            req.setName(params.getName());
            req.setGender(params.getGender());
            req.setAreaId(params.getArea());
        }

        try {
            crmLeadsService.modMobiles(req);
        } catch (Exception e) {
            log.error("modCrmLeadsMobile,req:{}发生异常", req, e);
        }
    }

    /**
     * Copies the contact's display fields into the associate response. The argument must not be
     * null.
     */
    private WeworkContactRespDto newWeworkContactResp(WeworkContact weworkContact) {
        WeworkContactRespDto resp = new WeworkContactRespDto();
        resp.setCorpId(weworkContact.getCorpId());
        resp.setContactId(weworkContact.getContactId());
        resp.setName(weworkContact.getName());
        resp.setAvatar(weworkContact.getAvatar());
        resp.setMobile(weworkContact.getMobile());
        resp.setGender(weworkContact.getGender());
        resp.setType(weworkContact.getType());
        resp.setCorpName(weworkContact.getCorpName());
        return resp;
    }

    /**
     * Returns what one member stored about a customer: the contact's avatar and name, plus that
     * member's remark, description, remark mobiles and tags. Customer number and member id are
     * required, otherwise IllegalArgumentException. When the customer has no contact id, the
     * response is empty, not null.
     */
    @Override
    public RemarkContactInfoResp queryRemarkContactInfo(RemarkContactReq req) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = req.getBizId();
        if(Objects.isNull(bizId)){
            bizId = currentUser.getBizId();
        }

        String corpId = businessCustomerMapper.getCorpIdById(bizId);
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getCustomerNum()), "客户ID不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getWeworkUserId()), "成员ID不能为空");
        log.info("queryRemarkContactInfo bizId: {}, weworkUserId: {}, customerNum: {}", bizId, req.getWeworkUserId(), req.getCustomerNum());

        RemarkContactInfoResp infoResp = new RemarkContactInfoResp();
        String contactId = ccCustomerNumService.getWeworkContactId(bizId, req.getCustomerNum());
        log.info("queryRemarkContactInfo contactId: {}, customerNum: {}", contactId, req.getCustomerNum());
        if(StringUtils.isNotBlank(contactId)) {
            WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, contactId);
            if(Objects.nonNull(contact)){
                contactId = contact.getContactId();
                infoResp.setAvatar(contact.getAvatar());
                infoResp.setName(contact.getName());
            }
            // This runs even when no contact row was found, using the contact id from the
            // customer-number mapping.
            if(StringUtils.isNotBlank(contactId)) {
                // Only the active relation (isDeleted NO) between this member and contact supplies
                // the remark and description.
                WeworkContactRelation contactRelation = weworkContactRelationMapper.queryWeworkContactDetail(corpId,req.getWeworkUserId(),contactId, YnEnum.NO.getValue());
                if(Objects.nonNull(contactRelation)){
                    infoResp.setRemark(contactRelation.getRemark());
                    infoResp.setDesc(contactRelation.getDescription());
                }
                List<WeworkContactMobile> contactMobiles = weworkContactMobileMapper.queryContactMobiles(corpId, req.getWeworkUserId(), contactId);
                if(CollectionUtils.isNotEmpty(contactMobiles)) { //手机号
                    List<String> mobiles = Lists.newArrayList();
                    contactMobiles.forEach(a->{
                        if(StringUtils.isNotBlank(a.getRemarkMobile())) {
                            mobiles.add(a.getRemarkMobile());
                        }
                    });
                    infoResp.setMobiles(mobiles);
                }
                // In each tag entry, the id is the contact-tag row's own id, not the tag id. The
                // name is looked up by tag id and stays null when the tag has no name entry.
                List<WeworkContactTag> weworkContactTags = contactTagMapper.queryContactTags(corpId, req.getWeworkUserId(), contactId, 0);
                List<String> tagIds = weworkContactTags.stream()
                        .map(WeworkContactTag::getTagId).collect(Collectors.toList());
                log.info("queryRemarkContactInfo weworkUserId: {}, contactId: {}, tagIds: {}",req.getWeworkUserId(),contactId, tagIds);
                if(CollectionUtils.isNotEmpty(tagIds)){
                    List<IdAndNameDto> tagList = Lists.newArrayList();
                    Map<String, String> tagMaps = tagMapper.queryTagIdAndName(corpId, tagIds);
                    weworkContactTags.forEach(a->{
                        IdAndNameDto dto = new IdAndNameDto();
                        dto.setId(a.getId());
                        if(Objects.nonNull(tagMaps) && tagMaps.containsKey(a.getTagId())){
                            String tagName = tagMaps.get(a.getTagId());
                            dto.setName(tagName);
                        }
                        tagList.add(dto);
                    });
                    infoResp.setTagList(tagList);
                }
            }
        }

        return infoResp;
    }


    /**
     * Always runs under the logged-in user's business, overwriting any bizId in the request, and
     * returns the remote service's answer as it is.
     */
    @Override
    public boolean bindStatus(QueryBindStatusReq reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        log.info("queryBindStatus mobile: {}, customerNum: {}", reqDto.getMobile(), reqDto.getCustomerNum());
        reqDto.setBizId(bizId);
        return ccCustomerInfoService.queryBindStatus(reqDto);
    }

    /**
     * Returns a page of follow records for a contact. Only user follow-ups and module follow-ups
     * are included. Returns null when the contact id matches no contact under the current corp.
     * Returns an empty list when the page holds no records. The page info from the service is
     * always copied back into req.
     */
    @Override
    public List<FollowListRespDto> followList(FollowListReqDto req) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        String corpId = currentUser.getCorpId();

        WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, req.getContactId());
        if (contact == null){
            return null;
        }
        String customerNum = contact.getCustomerNum();

        log.info("followList corpId: {}, bizId: {}, customerNum: {}", corpId, bizId, customerNum);
        // A contact that has no customer number throws IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(customerNum), "customerNum 不能为空");

        FollowQueryParams queryParams = new FollowQueryParams();
        queryParams.setPageDto(req.getPageDto());
        queryParams.setBizId(bizId);
        queryParams.setCustomerNum(customerNum);
        queryParams.setFollowTypes(Lists.newArrayList(CustomerFollowType.USER_FOLLOW.getValue(),
                CustomerFollowType.MOD_FOLLOW.getValue()));
        FollowListResp resp = ccCustomerFollowRecordService.list(queryParams);
        req.setPageDto(resp.getPageDto());
        List<FollowResp> list = resp.getList();
        if(CollectionUtils.isEmpty(list)){
            return Lists.newArrayList();
        }
        List<String> callRecordIds = Lists.newArrayList();
        Set<Long> userIds = Sets.newHashSet();
        // A first pass gathers call-record ids and creator ids, so each is fetched in one batch
        // instead of per record.
        list.forEach(followResp -> {
            JsonContentDto jsonContent = followResp.getJsonContent();
            FollowInfoDto followInfo = jsonContent.getFollowInfo();

            if(StringUtils.isNotBlank(followInfo.getCallRecordId())){
                callRecordIds.add(followInfo.getCallRecordId());
            }

            userIds.add(followInfo.getCreateBy());
        });

        //通话记录
        List<CallRecordDto> callRecords = scrmCallService.recordList(callRecordIds);
        // Call records are indexed by their number, which is the value follow records store as
        // callRecordId.
        Map<String, CallRecordDto> relationDtoMap = callRecords.stream()
                .collect(Collectors.toMap(CallRecordDto::getNum, Function.identity()));

        //跟进人用户
        Map<Long, String> userMap = scrmUserService.getNameByIds(userIds);

        // Each follow record becomes one response row, in service order. Stage fields are set only
        // when stage info is present.
        List<FollowListRespDto> result = Lists.newArrayList();

        for (FollowResp followResp : list) {
            FollowListRespDto respDto = new FollowListRespDto();
            JsonContentDto jsonContent = followResp.getJsonContent();
            StageInfoDto stageInfo = jsonContent.getStageInfo();
            FollowInfoDto followInfo = jsonContent.getFollowInfo();
            if(!ObjectUtils.isEmpty(stageInfo)){
                respDto.setStageBefore(toStageDto(stageInfo.getOldStage()));
                respDto.setStageAfter(toStageDto(stageInfo.getNewStage()));
            }

            String source = followResp.getSource();
            // Records with source "crm" show the creator's user name from the batch lookup. All
            // others show the member name stored on the record.
            respDto.setFollowUser("crm".equals(source) ? userMap.get(followInfo.getCreateBy()) : followResp.getWeworkUserName());
            respDto.setFollowType(followInfo.getType());
            respDto.setCreateTime(followResp.getFollowTime());
            respDto.setFollowContent(followInfo.getRemark());

            respDto.setAppointmentTime(followInfo.getAppointmentTime());

            // The call's voice URL and duration are copied into the video fields. Ids with no
            // matching call record leave them unset.
            if(StringUtils.isNotBlank(followInfo.getCallRecordId())){
                CallRecordDto callRecordDto = relationDtoMap.get(followInfo.getCallRecordId());
                if(!ObjectUtils.isEmpty(callRecordDto)){
                    respDto.setVideoUrl(callRecordDto.getVoiceUrl());
                    respDto.setVideoDuration(callRecordDto.getCallDuration());
                }
            }

            result.add(respDto);
        }

        return result;
    }

    /**
     * Returns null for an empty stage, so a record with only one side of a stage change yields a
     * null before or after value.
     */
    private StageDto toStageDto(CsStage csStage){
        if(ObjectUtils.isEmpty(csStage)){
            return null;
        }
        StageDto stageDto = new StageDto();
        stageDto.setStageName(csStage.getStageName());
        stageDto.setStageValue(csStage.getStageValue());
        stageDto.setId(csStage.getStageId());
        stageDto.setType(csStage.getType());
        return stageDto;
    }

    /**
     * Returns binding info for a mobile in the current corp, never null. A failing or empty lead
     * lookup gives an empty DTO. The lead name is always filled when a lead exists. Bound user and
     * department are filled only when the lead has exactly one bound user; for example, a count of
     * 2 returns only the name. Unknown user or department ids leave the matching name null.
     */
    @Override
    public CustomerBindInfoDto getCustomerInfoByMobile(String mobile) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        CrmLeadsInfoReq req = new CrmLeadsInfoReq();
        req.setMobile(mobile);
        req.setCorpId(userInfo.getCorpId());
        CustomerBindInfoDto result = new CustomerBindInfoDto();
        CrmLeadsInfoResp resp = null;
        try {
            resp = crmLeadsService.getLeads(req);
        }catch (Exception e){
            log.error("getCustomerInfoByMobile, get leads error: ",e);
        }

        if(resp != null) {
            result.setName(resp.getName());

            if (resp.getBindUserCount() != null && resp.getBindUserCount() == 1) {
                result.setBindUserId(resp.getBindingUserId());
                if (result.getBindUserId() != null) {
                    UserSimpleInfo info = scrmUserService.getById(result.getBindUserId());
                    if(info != null){
                        result.setBindUserName(info.getName());
                    }
                }
                result.setDepartId(resp.getBindingDeptId());
                if (result.getDepartId() != null){
                    Node node = nodeService.getNode(result.getDepartId(), userInfo.getBizId());
                    if(node != null){
                        result.setDepartName(node.getName());
                    }
                }
            }
        }
        return result;
    }

}
