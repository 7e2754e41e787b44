/*
 * Serves a corp's contacts (WeworkContact) through mapper lookups, a paged contact list,
 * per-contact owner details and remark edits. contactList first counts the contacts visible to the
 * members the current user manages and stores that count in the request's page DTO. It fetches the
 * page only when the count is above zero, using agent or regular mapper queries chosen by the
 * corp's isNewDkf flag. updateContactRemark checks the relation, pushes the remark through
 * ContactOpService, then publishes a base_info_edit_callback message to Kafka once both the
 * contact and its customer detail are found. The listing, remark and mobile methods take corp and
 * biz ids from LoginUtils' current user; the other methods take them as arguments.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import cn.mirevo.crm.common.service.dto.ModBaseInfoDto;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.service.CcCustomerInfoService;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.lang.BeanUtil;
import com.syrizo.scrm.common.dto.CommonKafkaMsg;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.enums.AddWayType;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.dto.ChannelInfo;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.wework.dto.ContactDto;
import com.syrizo.scrm.dal.wework.dto.WeworkRoomDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.wework.contact.dto.ContactListRespDto;
import com.syrizo.scrm.wework.contact.dto.ContactReqDto;
import com.syrizo.scrm.wework.contact.dto.ModifyRemarkDto;
import com.syrizo.scrm.wework.contact.dto.RemarkMobileUseReq;
import com.syrizo.scrm.wework.contact.dto.UpdateContactRemarkReq;
import com.syrizo.scrm.wework.contact.dto.WeworkUserDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;
import com.syrizo.scrm.wework.contact.service.ContactService;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.kafka.core.KafkaTemplate;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ContactServiceImpl implements ContactService {
    private static final Logger log = LoggerFactory.getLogger(ContactServiceImpl.class);

    @Autowired
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private WeworkContactLogMapper weworkContactLogMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkUserService weworkUserService;

    @Autowired
    private WeworkContactMobileMapper weworkContactMobileMapper;

    @Autowired
    private ContactOpService contactOpService;

    @Autowired
    private WeworkCorpService weworkCorpService;

    @Autowired
    private CcCustomerInfoService ccCustomerInfoService;

    /**
     * Used only by updateContactRemark, with String keys and String values; the value sent is the
     * JSON of a CommonKafkaMsg.
     */
    @Autowired
    private KafkaTemplate<String, String> kafkaTemplate;

    /**
     * Topic name read from the kafka.topic.scrm_common_msg property; every message this class
     * sends goes to it.
     */
    @Value("${kafka.topic.scrm_common_msg}")
    private String topic;

    @Autowired
    private ChannelMapper channelMapper;

    /**
     * A null or empty contactIds returns a new empty list without calling the mapper; otherwise
     * the mapper result is returned as is.
     */
    @Override
    public List<WeworkContact> selectContactList(Integer useAgent, Long bizId, String weworkUserId, List<String> contactIds) {
        if (CollectionUtils.isEmpty(contactIds)) {
            return Lists.newArrayList();
        }
        return weworkContactMapper.queryWeworkContactByUser(useAgent, bizId, weworkUserId, contactIds);
    }

    /**
     * A null, empty or whitespace-only query gives an empty list with no mapper call, so a name
     * search needs real text.
     */
    @Override
    public List<WeworkContact> queryByWeworkUserIdNameQuery(String corpId, Long bizId, String weworkUserId, String query) {
        if (StringUtils.isBlank(query)) {
            return Lists.newArrayList();
        }
        return weworkContactMapper.queryByWeworkUserIdNameQuery(corpId,bizId,weworkUserId,query);
    }

    /**
     * Order matters: validate the request, resolve managed members and agent mode, count, then
     * fetch a page. The count is written into req.getPageDto() before the zero check, so callers
     * read the total from the page DTO even when the returned list is empty.
     */
    @Override
    public List<ContactListRespDto> contactList(ContactReqDto req) {
        log.info("contactList req:{}",JSON.toJSONString(req));
        req.validate();
        StopWatchDto timer = new StopWatchDto("contactListSearch", true, log);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Long bizId = currentUser.getBizId();
        String corpId = currentUser.getCorpId();
        //获取当前坐席管理的成员列表
        timer.start("queryCurManagerWeworkUser");
        Set<String> weworkUserIdList = weworkUserService.queryCurManagerWeworkUser();
        timer.stop();
        log.info("contactList 管理权限下的成员为：{}",weworkUserIdList);

        WeworkCorp weworkCorp = weworkCorpService.getByCorpId(corpId);
        boolean isAgent = false;
        String decryptCorpId = null;
        // Agent mode is on only when the corp's isNewDkf equals YnEnum.YES's value; otherwise
        // decryptCorpId stays null and the regular mapper queries are used.
        if (YnEnum.YES.getValue().equals(weworkCorp.getIsNewDkf())) {
            isAgent = true;
            decryptCorpId = weworkCorpService.getDecryptCorpId(corpId, YnEnum.YES.getValue(), bizId);
        }
        timer.start("contactListCount");
        Integer count = contactListCount(corpId, bizId, req.getQuery(),weworkUserIdList, isAgent, decryptCorpId);
        timer.stop();
        log.info("contactListCount={}",count);
        // The count is stored even when null or zero, so the page DTO reflects the query that was
        // actually run.
        req.getPageDto().setCount(count);
        // Returning early on a null or zero count skips the page query; the timer is printed here
        // because the normal print near the end is never reached.
        if(Objects.isNull(count) || count == 0){
            timer.print();
            return Lists.newArrayList();
        }
        timer.start("contactList");
        List<WeworkContact> contactList = contactList(corpId, bizId, req.getQuery(), decryptCorpId,
                weworkUserIdList, isAgent, req.getPageDto());
        timer.stop();
        // Pre-sizing to the page size avoids regrowth, since exactly one DTO is added per contact.
        List<ContactListRespDto> result = Lists.newArrayListWithExpectedSize(contactList.size());
        for (WeworkContact contact : contactList) {
            // BeanUtil.convert fills the DTO from the entity's fields, and contactName is then
            // copied from name by hand.
            ContactListRespDto respDto = BeanUtil.convert(contact, ContactListRespDto.class);
            respDto.setContactName(contact.getName());
            result.add(respDto);
        }
        timer.print();
        return result;
    }

    /**
     * Picks the agent query, which also takes decryptCorpId, or the regular query; both are scoped
     * by corp, biz, query, managed members and the page DTO.
     */
    private List<WeworkContact> contactList(
            String corpId, Long bizId,
            String query, String decryptCorpId, Set<String> weworkUserIdList,
            boolean isAgent, PageDto pageDto) {
        log.info("contactList param:corpId{};bizId:{}; query:{}; decryptCorpId:{};weworkUserId:{};isAgent:{};pageDto:{};",corpId,bizId,decryptCorpId,query,JSON.toJSONString(weworkUserIdList),isAgent,JSON.toJSONString(pageDto));
        if (isAgent) {
            return weworkContactMapper.agentContactList(corpId, decryptCorpId, bizId, query, weworkUserIdList, pageDto);
        }
        return weworkContactMapper.contactList(corpId, bizId, query, weworkUserIdList, pageDto);
    }

    /**
     * Must branch on isAgent the same way as the page query, or the stored total would not match
     * the rows returned.
     */
    private Integer contactListCount(String corpId, Long bizId, String query, Set<String> weworkUserIdList,
                                      boolean isAgent, String decryptCorpId) {
        if (isAgent) {
            return weworkContactMapper.agentContactListCount(corpId, decryptCorpId, bizId, query, weworkUserIdList);
        }
        return weworkContactMapper.contactListCount(corpId, bizId, query, weworkUserIdList);
    }

    @Override
    public List<WeworkRoomDto> queryContactAtRooms(String corpId, String contactId) {
        return weworkChatRoomRelationMapper.queryContactAtRooms(corpId, contactId);
    }

    /**
     * Lists the members linked to a contact. A deleted relation is skipped unless it belongs to
     * the given weworkUserId, so the caller's own relation still shows after removal. The same
     * filter runs twice: once to collect ids for one batch user query, once to build DTOs in
     * relation order.
     */
    @Override
    public List<WeworkUserDto> queryContactOwnerWeworkUser(String corpId, String contactId, String weworkUserId) {
        List<WeworkContactRelation> list = weworkContactRelationMapper.queryContactOfWeworkUsers(corpId, contactId);
        List<String> weworkUserIds = Lists.newArrayList();
        for (WeworkContactRelation contactRelation : list) {
            if (contactRelation.getIsDeleted() == 1 && !contactRelation.getWeworkUserId().equals(weworkUserId)) {
                continue;
            }
            weworkUserIds.add(contactRelation.getWeworkUserId());
        }

        List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUserInfoList(corpId, weworkUserIds);
        // Collectors.toMap throws IllegalStateException if two users share a weworkUserId, so the
        // batch result must hold at most one user per id.
        Map<String, WeworkUser> weworkUserMap = weworkUsers.stream()
                .collect(Collectors.toMap(WeworkUser::getWeworkUserId, Function.identity()));

        List<WeworkUserDto> result = Lists.newArrayList();
        for (WeworkContactRelation contactRelation : list) {
            if (contactRelation.getIsDeleted() == 1 && !contactRelation.getWeworkUserId().equals(weworkUserId)) {
                continue;
            }
            WeworkUser weworkUser = weworkUserMap.get(contactRelation.getWeworkUserId());
            // A relation whose member is absent from the batch query adds no entry, so the result
            // can be shorter than the filtered relations.
            if (weworkUser != null) {
                WeworkUserDto weworkUserDto = new WeworkUserDto();
                // The DTO's weworkUserId carries the user's num, not its weworkUserId; the channel
                // query below uses num as well.
                weworkUserDto.setWeworkUserId(weworkUser.getNum());
                weworkUserDto.setAddTime(contactRelation.getAddTime());
                Integer addWay = contactRelation.getAddWay();
                // Starts from UNKNOWN's description and replaces it only when AddWayType.getType
                // maps the stored addWay. For example, a null or unmapped code keeps the UNKNOWN
                // text.
                String addWayDesc = AddWayType.UNKNOWN.getDesc();
                if (AddWayType.getType(addWay) != null) {
                    addWayDesc = AddWayType.getType(addWay).getDesc();
                }
                weworkUserDto.setAddWayDesc(addWayDesc);
                weworkUserDto.setAvatar(weworkUser.getAvatar());
                weworkUserDto.setNickname(weworkUser.getName());
                // One channel query runs per listed member, keyed by corp, member num and contact;
                // with no match, channelName is left unset.
                ChannelInfo channelInfo = weworkContactLogMapper.queryChannelInfo(corpId, weworkUser.getNum(), contactId);
                if (channelInfo != null) {
                    weworkUserDto.setChannelName(channelInfo.getChannelName());
                }
                result.add(weworkUserDto);
            }
        }

        return result;
    }

    /**
     * Runs in a transaction that rolls back on any Exception. Null params return silently; the
     * remote remark change must succeed before the Kafka message is built.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void updateContactRemark(UpdateContactRemarkReq params) {
        log.info("updateContactRemark params: {}", params);
        if (params == null) {
            return;
        }
        params.checkParams();
        if (StringUtils.isBlank(params.getId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "id不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();

        // The request id is matched against the relation's num within the current corp, not
        // against a contact id.
        WeworkContactRelation exist = new WeworkContactRelation();
        exist.setCorpId(corpId);
        exist.setNum(params.getId());
        exist = weworkContactRelationMapper.selectOne(exist);
        if (exist == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "id参数错误");
        }
        // A deleted relation means the member left or the friendship ended, so no remote call is
        // made.
        if (exist.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "成员已经离职或者成员和客户的好友关系已解除，不能修改");
        }

        // contactOpService.modifyRemark gets the remark, description, remark mobiles and region
        // for this member and contact pair.
        try {
            ModifyRemarkDto modifyRemarkDto = new ModifyRemarkDto();
            modifyRemarkDto.setBizId(bizId);
            modifyRemarkDto.setCorpId(corpId);
            modifyRemarkDto.setWeworkUserId(exist.getWeworkUserId());
            modifyRemarkDto.setContactId(exist.getContactId());
            modifyRemarkDto.setRemark(params.getRemark());
            modifyRemarkDto.setDescription(params.getDescription());
            modifyRemarkDto.setRemarkMobiles(params.getRemarkMobiles());
            modifyRemarkDto.setRegion(params.getRegion());
            contactOpService.modifyRemark(modifyRemarkDto);
        } catch (WeworkException e) {
            // Error code 40003 is turned into a BusinessException with a readable message; any
            // other WeworkException propagates unchanged.
            if (e.getErrorCode() == 40003) {
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "成员已经离职或成员id错误");
            } else {
                throw e;
            }
        }

        // The remark is already applied when either lookup below returns null; in that case the
        // method ends and no message is sent.
        WeworkContact contact = weworkContactMapper.queryContactByContactId(corpId, exist.getContactId());
        log.info("updateContactRemark contact : {}", contact);
        if (contact == null) {
            return;
        }
        CustomerDetailResp detailResp = ccCustomerInfoService.queryCustomerDetail(bizId, contact.getCustomerNum());
        log.info("updateContactRemark detailResp : {}", detailResp);
        if (detailResp == null) {
            return;
        }
        CommonKafkaMsg msg = new CommonKafkaMsg();
        msg.setSys("scrm");
        msg.setType("base_info_edit_callback");
        msg.setBizId(bizId);
        msg.setCorpId(corpId);
        // The message key is the relation num from the request.
        msg.setKey(params.getId());
        // The customer's channel id is resolved to a name in one batch lookup, and a missing entry
        // falls back to an empty string.
        Map<String, String> channelMap = channelMapper.selectNameByNums(bizId, Lists.newArrayList(detailResp.getChannelId()));
        // The old and new mobile fields both take the customer's current mobiles, and the fields
        // copied from the customer detail stay unchanged. Only remarkName carries the edited
        // value, and the request's remark mobiles are not part of this message.
        ModBaseInfoDto modBaseInfoDto = ModBaseInfoDto.builder()
                .contactId(detailResp.getContactId())
                .unionId(detailResp.getUnionId())
                .oldMobile1(detailResp.getMobile1())
                .oldMobile2(detailResp.getMobile2())
                .mobile1(detailResp.getMobile1())
                .mobile2(detailResp.getMobile2())
                .channel(channelMap.getOrDefault(detailResp.getChannelId(), ""))
                .name(detailResp.getName())
                .gender(detailResp.getGender())
                .remarkName(params.getRemark())
                .updateTime(new Date()).build();
        // The payload is serialized into a string and then nested inside the serialized envelope,
        // so consumers parse JSON twice.
        msg.setData(JacksonUtil.obj2Str(modBaseInfoDto));
        kafkaTemplate.send(topic, JacksonUtil.obj2Str(msg));
    }

    /**
     * Null params return null. A blank contactId or mobile raises a BusinessException, and the
     * mobile check is scoped to the current user's corp.
     */
    @Override
    public ContactDto queryMobileUse(RemarkMobileUseReq params) {
        if (params == null) {
            return null;
        }
        if (StringUtils.isBlank(params.getContactId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "客户id不能为空");
        }
        if (StringUtils.isBlank(params.getMobile())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "校验的手机号不能为空");
        }

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();

        return weworkContactMobileMapper.queryRemarkMobileUse(corpId, params.getContactId(), params.getMobile());
    }

    /**
     * A null or empty collection returns an empty list without a mapper call.
     */
    @Override
    public List<WeworkContact> queryContactByContactIds(String corpId, Collection<String> contactIds) {
        if (CollectionUtils.isEmpty(contactIds)) {
            return Lists.newArrayList();
        }
        return weworkContactMapper.queryWeworkContactList(corpId, contactIds);
    }

}
