/*
 * Serves marketing plan statistics: per-plan and per-channel PV, UV and add-friend counts taken
 * straight from mappers, a paged UV detail list, a paged add-friend list, and a flat add-friend
 * export across several plans. The two paged lists find the plan by its num within the logged-in
 * user's bizId and corpId and turn the channel num into a channel id. They then count first, so
 * the caller's page carries the total, and fetch one page of rows. Add-friend rows are joined with
 * lookup maps built by the three private helpers at the end. Apart from injected mappers and
 * services, no state is shared between calls.
 */
package com.syrizo.scrm.marketing.service.impl;

import cn.mirevo.customer.center.service.CcCustomerNumService;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.ChannelDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.StatisticType;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.marketing.dto.PlanAddFriendLogDto;
import com.syrizo.scrm.dal.marketing.dto.PlanAddFriendLogParams;
import com.syrizo.scrm.dal.marketing.dto.PlanUvDetailDto;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelReportMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.wework.dto.WeworkUserDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.marketing.dto.AddFriendDto;
import com.syrizo.scrm.marketing.dto.AddFriendQueryParams;
import com.syrizo.scrm.marketing.dto.IdsReq;
import com.syrizo.scrm.marketing.dto.MarketingAddFriendExportDto;
import com.syrizo.scrm.marketing.dto.UvDetailDto;
import com.syrizo.scrm.marketing.dto.UvQueryParams;
import com.syrizo.scrm.marketing.service.MarketingPlanStatisticService;
import com.syrizo.scrm.wework.contact.dto.WeworkContactDto;
import com.syrizo.scrm.wework.contact.service.ContactMobileService;
import com.syrizo.scrm.wework.contacttag.service.ContactTagService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MarketingPlanStatisticServiceImp implements MarketingPlanStatisticService {

    private static final Logger log = LoggerFactory.getLogger(MarketingPlanStatisticServiceImp.class);
    /**
     * Source of PV and UV aggregates and of the UV detail rows.
     */
    @Resource
    private MarketingChannelReportMapper marketingChannelReportMapper;
    @Resource
    private MarketingPlanMapper marketingPlanMapper;
    @Resource
    private WeworkContactLogMapper weworkContactLogMapper;
    @Resource
    private ChannelMapper channelMapper;
    @Resource
    private WeworkUserMapper weworkUserMapper;
    @Resource
    private WeworkContactMapper weworkContactMapper;
    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private ContactMobileService contactMobileService;
    @Autowired
    private ContactTagService contactTagService;
    @Autowired
    private SettingService settingService;
    @Autowired
    private WeworkUserService weworkUserService;
    /**
     * Used only to check whether a UV detail row's customer number is known to the customer
     * center.
     */
    @Resource
    private CcCustomerNumService customerNumService;

    /**
     * Passes the plan ids straight to the mapper with no checks; the plan and channel count
     * methods below work the same way.
     */
    @Override
    public Map<Long, Integer> getPlanPv(List<Long> planIds){
        return marketingChannelReportMapper.queryPlanPv(planIds);
    }

    @Override
    public Map<Long, Integer> getPlanUv(List<Long> planIds){
        return marketingChannelReportMapper.queryPlanUv(planIds);
    }

    @Override
    public Map<Long, Integer> getPlanAddFriends(List<Long> planIds, String corpId){
        return weworkContactLogMapper.queryPlanAddFriends(planIds, corpId);
    }

    /**
     * Narrows the add-friend count to one plan and the given channels within a corp.
     */
    @Override
    public Map<Long, Integer> getPlanChannelAddFriends(Long planId, List<Long> channelIds, String corpId){
        return weworkContactLogMapper.queryPlanChannelAddFriends(planId, channelIds, corpId);
    }

    @Override
    public Map<Long, Integer> getPlanChannelPv(Long planId, List<Long> channelIds){
        return marketingChannelReportMapper.queryPlanChannelPv(planId, channelIds);
    }

    @Override
    public Map<Long, Integer> getPlanChannelUv(Long planId, List<Long> channelIds){
        return marketingChannelReportMapper.queryPlanChannelUv(planId, channelIds);
    }

    @Override
    public List<UvDetailDto> queryPlanUvDetail(UvQueryParams params) {

        // The id in the params is the plan's public num, not its primary key; a blank value is
        // rejected before any database access.
        String num = params.getId();
        if (StringUtils.isBlank(num)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id不能是空");
        }

        // The plan lookup is scoped by the caller's bizId and corpId, so a num from another tenant
        // finds nothing and fails with the "wrong id" error.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();

        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(num);
        marketingPlan.setBizId(bizId);
        marketingPlan.setCorpId(corpId);
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id参数不对");
        }
        // Drafts and deleted plans are refused, and only plans whose statistic type is UV detail
        // pass the next check.
        if (marketingPlan.getIsDraft() == 1 || marketingPlan.getIsDeleted() == 1) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动是草稿或者删除");
        }

        if (marketingPlan.getStatsType() != StatisticType.STATISTIC_UV_DETAIL.getValue()) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动统计类型不是统计uv详情");
        }

        // 获取渠道, "-1" 表示不限渠道
        Long channelId = null;
        // Channel translation, for example: "-1" gives -1L; a num that matches a channel in this
        // corp gives that channel's id; an unknown num gives null, the same as a blank value, so
        // the mapper cannot tell those two apart.
        if (StringUtils.isNotBlank(params.getChannelId()) && !params.getChannelId().equals("-1")) {
            Channel channel = new Channel();
            channel.setNum(params.getChannelId());
            channel.setCorpId(corpId);
            channel = channelMapper.selectOne(channel);
            channelId = channel == null ? null : channel.getId();
        } else if (StringUtils.isNotBlank(params.getChannelId())) {
            channelId = -1L;
        }
        // The count uses the same plan, channel and time window as the page query, and it is
        // stored in the caller's PageDto before paging.
        int total = marketingChannelReportMapper.queryUvCount(marketingPlan.getId(), channelId, params.getStartTime(), params.getEndTime());
        PageDto pageDto = params.getPageDto();
        pageDto.setCount(total);
        // Returns one page of uniqId to visit count; its key set then limits the detail query to
        // exactly this page's visitors.
        Map<String, Integer> uniqCountMap = marketingChannelReportMapper.queryUv(marketingPlan.getId(), channelId, params.getStartTime(), params.getEndTime(), pageDto);
        // 为空直接返回
        if (uniqCountMap.isEmpty()) {
            return Lists.newArrayList();
        }
        List<UvDetailDto> result = Lists.newArrayList();
        // Output order follows the detail list, and each row's count is read from the page map by
        // uniqId, so a detail row whose uniqId is absent gets a null count.
        List<PlanUvDetailDto> planUvDetailDtoList = marketingChannelReportMapper.queryUvDetailList(marketingPlan.getId(), channelId, uniqCountMap.keySet());
        for (PlanUvDetailDto detailDto : planUvDetailDtoList) {
            String uniqId = detailDto.getUniqId();
            UvDetailDto uvDetailDto = new UvDetailDto();
            BeanUtils.copyProperties(detailDto, uvDetailDto);
            // A non-blank customer number with no match in the customer center is cleared to ""; a
            // matched one keeps the value copied from the detail row.
            if (StringUtils.isNotBlank(detailDto.getCustomerNum())) {
                List<String> customerNums = customerNumService.getCustomerNums(bizId, detailDto.getCustomerNum());
                if (CollectionUtils.isEmpty(customerNums)) {
                    uvDetailDto.setCustomerNum("");
                }
            }
            uvDetailDto.setCount(uniqCountMap.get(uniqId));
            result.add(uvDetailDto);
        }
        return result;
    }

    @Override
    public List<AddFriendDto> addFriendList(AddFriendQueryParams params) {
        // Same plan lookup as the UV detail method, but draft, deleted and statistic-type checks
        // are not applied here.
        String num = params.getId();
        if (StringUtils.isBlank(num)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id不能是空");
        }
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        MarketingPlan marketingPlan = new MarketingPlan();
        marketingPlan.setNum(num);
        marketingPlan.setBizId(bizId);
        marketingPlan.setCorpId(corpId);
        marketingPlan = marketingPlanMapper.selectOne(marketingPlan);
        if (marketingPlan == null) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id参数不对");
        }
        // Same channel translation as above: "-1" becomes -1L, and an unknown or blank num becomes
        // null.
        Long channelId = null;
        if (StringUtils.isNotBlank(params.getChannelId()) && !params.getChannelId().equals("-1")) {
            Channel channel = new Channel();
            channel.setNum(params.getChannelId());
            channel.setCorpId(corpId);
            channel = channelMapper.selectOne(channel);
            channelId = channel == null ? null : channel.getId();
        } else if (StringUtils.isNotBlank(params.getChannelId())) {
            channelId = -1L;
        }
        PageDto pageDto = params.getPageDto();
        // One params object carries tenant, plan, channel, time window, free-text query, staff num
        // and page, and both the count and list queries use it.
        PlanAddFriendLogParams queryParams = new PlanAddFriendLogParams();
        queryParams.setBizId(bizId);
        queryParams.setCorpId(corpId);
        queryParams.setPlanId(marketingPlan.getId());
        queryParams.setChannelId(channelId);
        queryParams.setStartTime(params.getStartTime());
        queryParams.setEndTime(params.getEndTime());
        queryParams.setQuery(params.getQuery());
        queryParams.setWeworkUserNum(params.getWeworkUserId());
        queryParams.setPageDto(pageDto);

        int total = weworkContactLogMapper.queryPlanAddFriendListCount(queryParams);
        // Paging is optional here; without a PageDto the count is computed but not recorded
        // anywhere.
        if (pageDto != null) {
            pageDto.setCount(total);
        }
        // 获取所有用户的数据
        List<PlanAddFriendLogDto> list = weworkContactLogMapper.queryPlanAddFriendList(queryParams);
        List<AddFriendDto> result = Lists.newArrayList();
        if (CollectionUtils.isEmpty(list)) {
            return result;
        }

        // These id lists keep duplicates and any nulls from the rows and are handed whole to the
        // batch lookups below.
        List<Long> channelIds = list.stream().map(item -> item.getChannelId()).collect(Collectors.toList());
        List<String> weworkUserNums = list.stream().map(item -> item.getWeworkUserNum()).collect(Collectors.toList());
        List<String> contactIds = list.stream().map(item -> item.getContactId()).collect(Collectors.toList());

        // Maps staff num to staff id, because relation, mobile and tag lookups key on the staff id
        // while the display map keys on the num.
        Map<String, String> weworkUserIdMap = weworkUserService.getWeworkUserIdMapByNums(weworkUserNums);
        Map<Long, ChannelDto> channelDtoMap = getChannelMap(bizId, channelIds);
        Map<String, WeworkUserDto> userDtoMap = getWeworkUserMap(weworkUserNums);
        Map<String, WeworkContactDto> contactDtoMap = getWeworkContactMap(corpId, contactIds);
        // The mobile masking setting is read once per call and applied to every row.
        boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);
        for (PlanAddFriendLogDto addFriendLogDto : list) {
            AddFriendDto addFriendDto = new AddFriendDto();
            String weworkUserId = weworkUserIdMap.get(addFriendLogDto.getWeworkUserNum());
            String contactId = addFriendLogDto.getContactId();
            addFriendDto.setId(addFriendLogDto.getId());
            addFriendDto.setAddFriendTime(addFriendLogDto.getAddTime());
            // Relation, remark mobiles and tags are each queried per row, so one page of N rows
            // costs 3N extra queries.
            WeworkContactRelation contactRelation = weworkContactRelationMapper.get(corpId, weworkUserId, contactId);
            // Remark stays "" when no relation exists; an existing relation passes its own remark
            // through, including a null one.
            String remark = "";
            if (contactRelation != null) {
                remark = contactRelation.getRemark();
            }
            addFriendDto.setRemarkName(remark);
            // The channel map is keyed by channel primary id, which matches the log's channelId;
            // an unmatched id leaves the channel null.
            addFriendDto.setChannel(channelDtoMap.get(addFriendLogDto.getChannelId()));
            // 查询备注手机号
            List<String> remarkMobiles = contactMobileService.getRemarkMobile(corpId, weworkUserId, contactId, 0);
            if (mobileEncrypt) {
                remarkMobiles = MobileUtils.encryptMobile(remarkMobiles);
            }
            addFriendDto.setRemarkMobiles(remarkMobiles);
            addFriendDto.setWeworkUser(userDtoMap.get(addFriendLogDto.getWeworkUserNum()));
            // 获取标签
            addFriendDto.setWeworkTagList(contactTagService.getWeworkTags(corpId, weworkUserId, contactId, 0));

            addFriendDto.setWeworkContact(contactDtoMap.get(addFriendLogDto.getContactId()));
            result.add(addFriendDto);
        }
        return result;
    }

    /**
     * Export variant with no paging: tenant ids come from the arguments rather than the login
     * context.
     */
    @Override
    public List<MarketingAddFriendExportDto> queryAddFriendListByPlanIds(String corpId, Long bizId, IdsReq idsReq){
        List<MarketingAddFriendExportDto> result = Lists.newArrayList();

        // An empty id list is rejected; plans are then loaded by num and filtered to the given
        // bizId and corpId, so nums from another tenant are dropped without error.
        if(CollectionUtils.isEmpty(idsReq.getIds())){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "活动id不能是空");
        }
        List<MarketingPlan> marketingPlans = marketingPlanMapper.queryByNums(idsReq.getIds()).stream()
                .filter(plan -> Objects.equals(plan.getBizId(), bizId) && Objects.equals(plan.getCorpId(), corpId))
                .collect(Collectors.toList());
        List<Long> marketingPlanIds = marketingPlans.stream().map(MarketingPlan::getId).collect(Collectors.toList());

        // Loads every add-friend row of the retained plans in one unpaged query.
        List<PlanAddFriendLogDto> addFriendLogDtos = weworkContactLogMapper.queryAddFriendsByPlanIds(marketingPlanIds, corpId);
        // Plan id to plan, used to put the plan name on each exported row.
        Map<Long, MarketingPlan> planId2PlanMap = marketingPlans.stream().collect(Collectors.toMap(MarketingPlan::getId, Function.identity()));
        List<Long> channelIds = addFriendLogDtos.stream().map(item -> item.getChannelId()).collect(Collectors.toList());
        List<String> weworkUserNums = addFriendLogDtos.stream().map(item -> item.getWeworkUserNum()).collect(Collectors.toList());
        List<String> contactIds = addFriendLogDtos.stream().map(item -> item.getContactId()).collect(Collectors.toList());

        Map<String, String> weworkUserIdMap = weworkUserService.getWeworkUserIdMapByNums(weworkUserNums);
        weworkUserService.getWeworkUserIdMapByNums(weworkUserNums);
        Map<Long, ChannelDto> channelDtoMap = getChannelMap(bizId, channelIds);
        Map<String, WeworkUserDto> userDtoMap = getWeworkUserMap(weworkUserNums);
        Map<String, WeworkContactDto> contactDtoMap = getWeworkContactMap(corpId, contactIds);
        // Relations for all contacts are loaded in one batch and keyed by staff id concatenated
        // with contact id; when two relations share a key the later one wins.
        List<WeworkContactRelation> contactRelationsList = weworkContactRelationMapper.queryByCorpIdAndAllContactIds(corpId, contactIds);
        Map<String, WeworkContactRelation> weworkUserIdAndContactId2ContactRelation =
                contactRelationsList.stream().collect(Collectors.toMap(item -> item.getWeworkUserId()+item.getContactId(), Function.identity(), (a, b) -> b));
        boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);
        for(PlanAddFriendLogDto addFriendLogDto : addFriendLogDtos){
            MarketingAddFriendExportDto resp = new MarketingAddFriendExportDto();
            String weworkUserId = weworkUserIdMap.get(addFriendLogDto.getWeworkUserNum());
            if(planId2PlanMap.get(addFriendLogDto.getPlanId()) != null){
                resp.setPlanName(planId2PlanMap.get(addFriendLogDto.getPlanId()).getName());
            }
            // Remark name starts as the contact's nickname and is replaced by a non-blank relation
            // remark; when the contact itself is not found, neither remark name nor status is set,
            // even if a relation exists.
            if(contactDtoMap.get(addFriendLogDto.getContactId()) != null) {
                resp.setRemarkName(contactDtoMap.get(addFriendLogDto.getContactId()).getNickname());
                // For example staff id "u1" and contact "c9" give the key "u1c9", the same form
                // used when building the relation map.
                String keyId = weworkUserId + addFriendLogDto.getContactId();
                if(weworkUserIdAndContactId2ContactRelation.get(keyId) != null){
                    //优先展示备注名
                    if (StringUtils.isNotBlank(weworkUserIdAndContactId2ContactRelation.get(keyId).getRemark())) {
                        resp.setRemarkName(weworkUserIdAndContactId2ContactRelation.get(keyId).getRemark());
                    }
                    // Status precedence: deleted is checked before zombie fan, and only a relation
                    // that is neither gets the normal status.
                    if(weworkUserIdAndContactId2ContactRelation.get(keyId).getIsDeleted() == 1){
                        resp.setFriendStatusDesc("已删除");
                    }else if(weworkUserIdAndContactId2ContactRelation.get(keyId).getIsZombieFans() == 1){
                        resp.setFriendStatusDesc("僵尸粉");
                    }else{
                        resp.setFriendStatusDesc("正常");
                    }
                }
            }
            if(userDtoMap.get(addFriendLogDto.getWeworkUserNum()) != null) {
                resp.setWeworkUser(userDtoMap.get(addFriendLogDto.getWeworkUserNum()).getNickname());
            }
            if(channelDtoMap.get(addFriendLogDto.getChannelId()) != null){
                resp.setChannel(channelDtoMap.get(addFriendLogDto.getChannelId()).getName());
            }

            // Mobiles and tags are still fetched per row; both lists are joined with commas, so
            // tags A and B become "A,B" and an empty list becomes "".
            List<String> remarkMobiles = contactMobileService.getRemarkMobile(corpId, weworkUserId, addFriendLogDto.getContactId(), 0);
            if (mobileEncrypt) {
                remarkMobiles = MobileUtils.encryptMobile(remarkMobiles);
            }
            resp.setWeworkTagList(contactTagService.getWeworkTags(corpId, weworkUserId, addFriendLogDto.getContactId(), 0)
                    .stream().map(item -> item.getName()).collect(Collectors.joining(",")));
            resp.setRemarkMobiles(remarkMobiles.stream().collect(Collectors.joining(",")));
            resp.setAddFriendTime(addFriendLogDto.getAddTime());
            // The uid column carries the contact id.
            resp.setUid(addFriendLogDto.getContactId());
            result.add(resp);
        }
        return result;
    }

    /**
     * Batch-loads staff by num and keys the map by num; the DTO id is the num, not the database
     * id, and a repeated num keeps the last entry.
     */
    private Map<String, WeworkUserDto> getWeworkUserMap(List<String> weworkUserNums) {
        List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(weworkUserNums);
        Map<String, WeworkUserDto> userDtoMap = Maps.newHashMap();
        for (WeworkUser weworkUser : weworkUsers) {
            WeworkUserDto weworkUserDto = new WeworkUserDto();
            weworkUserDto.setId(weworkUser.getNum());
            weworkUserDto.setNickname(weworkUser.getName());
            weworkUserDto.setAvatar(weworkUser.getAvatar());
            userDtoMap.put(weworkUser.getNum(), weworkUserDto);
        }
        return userDtoMap;
    }

    /**
     * Loads channels for the biz by primary id and keys the map by that id, while the DTO id
     * exposes the channel num.
     */
    private Map<Long, ChannelDto> getChannelMap(Long bizId, List<Long> channelIds) {
        List<Channel> channels = channelMapper.queryChannels(bizId, channelIds);
        Map<Long, ChannelDto> channelDtoMap = Maps.newHashMap();
        for (Channel channel : channels) {
            ChannelDto channelDto = new ChannelDto();
            channelDto.setId(channel.getNum());
            channelDto.setName(channel.getName());
            channelDtoMap.put(channel.getId(), channelDto);
        }
        return channelDtoMap;
    }

    /**
     * Loads contacts of the corp by contact id and keys the map by contact id; nickname comes from
     * the contact's name, and the customer number is copied as stored.
     */
    private Map<String, WeworkContactDto> getWeworkContactMap(String corpId, List<String> weworkContactIds) {
        List<WeworkContact> weworkContacts = weworkContactMapper.queryWeworkContactList(corpId, weworkContactIds);
        Map<String, WeworkContactDto> weworkContactDtoMap = Maps.newHashMap();
        for (WeworkContact weworkContact : weworkContacts) {
            WeworkContactDto weworkContactDto = new WeworkContactDto();
            weworkContactDto.setId(weworkContact.getContactId());
            weworkContactDto.setAvatar(weworkContact.getAvatar());
            weworkContactDto.setCorpName(weworkContact.getCorpName());
            weworkContactDto.setNickname(weworkContact.getName());
            weworkContactDto.setCustomerNum(weworkContact.getCustomerNum());
            weworkContactDtoMap.put(weworkContact.getContactId(), weworkContactDto);
        }
        return weworkContactDtoMap;
    }
}
