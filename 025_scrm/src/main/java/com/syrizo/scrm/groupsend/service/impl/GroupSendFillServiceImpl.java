/*
 * Resolves the ids in group-send search requests into display data for contacts, chat rooms and QR
 * codes. Each public fill method wraps the incoming request in its matching Ext object. A private
 * helper then reads ids from the original request, looks them up through the mappers and services,
 * and sets the resolved lists on the Ext. Ids include staff, org nodes, marketing plans, rooms,
 * customer stages, contacts and tags. Tag resolution gathers the ids from the include and exclude
 * lists into shared sets, queries each tag table once, and joins names back through a
 * "groupId$$tagId" key.
 */
package com.syrizo.scrm.groupsend.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.dal.marketing.dto.MarketingGroupInfo;
import com.syrizo.scrm.dal.marketing.dto.MarketingPlanInfo;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanGroupMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.wework.dto.ContactDto;
import com.syrizo.scrm.dal.wework.dto.ContactStageInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkRoomDto;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPairInfo;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupParams;
import com.syrizo.scrm.dal.weworkTag.dto.WeworkTagParams;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTagGroup;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagGroupMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchChatroomReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchChatroomReqExt;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchContactReqExt;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchQrCodeReq;
import com.syrizo.scrm.groupsend.dto.request.MultiSearchQrCodeReqExt;
import com.syrizo.scrm.groupsend.service.GroupSendFillService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Has no mutable fields beyond the injected collaborators, so each call works only on its
 * arguments and the mapper results.
 */
@Service
public class GroupSendFillServiceImpl implements GroupSendFillService {

    private static final Logger log = LoggerFactory.getLogger(GroupSendFillServiceImpl.class);

    @Autowired
    private WeworkUserService weworkUserService;
    @Autowired
    private CustomerStageMapper customerStageMapper;
    @Autowired
    private WeworkTagGroupMapper weworkTagGroupMapper;
    @Autowired
    private WeworkTagMapper weworkTagMapper;
    @Autowired
    private MarketingPlanMapper marketingPlanMapper;
    @Autowired
    private MarketingPlanGroupMapper marketingPlanGroupMapper;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;
    @Autowired
    private NodeService nodeService;

    /**
     * The result is the Ext instance returned through the base request type; contactReq is only
     * read for ids, and all resolved data is written to the Ext.
     */
    @Override
    public MultiSearchContactReq fillContact(Long bizId, String corpId, MultiSearchContactReq contactReq) {
        MultiSearchContactReqExt contactReqExt = new MultiSearchContactReqExt(contactReq);
        fillContactExtFields(bizId, corpId, contactReq, contactReqExt);
        return contactReqExt;
    }

    /**
     * Takes no bizId because both lookups here are keyed only by corpId or by staff numbers.
     */
    @Override
    public MultiSearchChatroomReq fillChatroom(String corpId, MultiSearchChatroomReq chatroomReq) {
        MultiSearchChatroomReqExt chatroomReqExt = new MultiSearchChatroomReqExt(chatroomReq);
        fillChatroomExtFields(corpId, chatroomReq, chatroomReqExt);
        return chatroomReqExt;
    }

    /**
     * Builds the Ext from qrCodeReq, then fills stages, marketing groups, excluded contacts, plan
     * name and tag names.
     */
    @Override
    public MultiSearchQrCodeReq fillQrCode(Long bizId, String corpId, MultiSearchQrCodeReq qrCodeReq) {
        MultiSearchQrCodeReqExt qrCodeReqExt = new MultiSearchQrCodeReqExt(qrCodeReq);
        fillQrCodeExtFields(bizId, corpId, qrCodeReq, qrCodeReqExt);
        return qrCodeReqExt;
    }

    /**
     * The stage, group, contact and plan lookups are independent of each other, so their order
     * does not matter; only the tag step is conditional.
     */
    private void fillQrCodeExtFields(Long bizId, String corpId, MultiSearchQrCodeReq qrCodeReq, MultiSearchQrCodeReqExt qrCodeReqExt) {
        List<ContactStageInfo> stageList = customerStageMapper.queryListById(bizId, corpId, qrCodeReq.getStageIds())
                .stream()
                .map(item -> new ContactStageInfo(item.getId(), item.getStageName(), item.getStageValue(), item.getType()))
                .collect(Collectors.toList());
        qrCodeReqExt.setStageList(stageList);

        // Marketing groups are looked up by their num and kept as num/name pairs.
        List<MarketingGroupInfo> groupInfos = marketingPlanGroupMapper.queryByNum(qrCodeReq.getGroupIds())
                .stream()
                .map(plan -> new MarketingGroupInfo(plan.getNum(), plan.getName()))
                .collect(Collectors.toList());
        qrCodeReqExt.setGroupInfos(groupInfos);

        List<ContactDto> notSelectContactInfos = weworkContactMapper.queryWeworkContactList(corpId, qrCodeReq.getNotSelect())
                .stream()
                .map(e -> new ContactDto(e.getContactId(), e.getName(), e.getAvatar()))
                .collect(Collectors.toList());
        qrCodeReqExt.setNotSelectContactInfos(notSelectContactInfos);

        // The single planId is wrapped in a list so the batch queryByNums can be reused; only the
        // first row is used, and if none matches the plan name stays unset.
        Optional<MarketingPlan> planOptional = marketingPlanMapper.queryByNums(Lists.newArrayList(qrCodeReq.getPlanId())).stream().findFirst();
        if (planOptional.isPresent()) {
            MarketingPlan marketingPlan = planOptional.get();
            qrCodeReqExt.setPlanName(marketingPlan.getName());
        }

        // Skips the tag queries entirely when both tag lists are empty.
        if (CollectionUtils.isNotEmpty(qrCodeReq.getIncludeTags()) || CollectionUtils.isNotEmpty(qrCodeReq.getNotIncludeTags())) {
            fillTagInfos(corpId, qrCodeReq);
        }
    }

    /**
     * Unlike the contact path, tag and group names are written into the TagGroupParams objects
     * held by qrCodeReq rather than set as new lists on the Ext.
     */
    private void fillTagInfos(String corpId, MultiSearchQrCodeReq qrCodeReq) {
        Set<String> allGroupIds = Sets.newHashSet();
        Set<TagGroupPair> allGroupTagIds = Sets.newHashSet();
        fillGroupAndGroupTag(allGroupIds, allGroupTagIds, qrCodeReq.getIncludeTags());
        fillGroupAndGroupTag(allGroupIds, allGroupTagIds, qrCodeReq.getNotIncludeTags());

        // Collectors.toMap throws IllegalStateException if two rows share a groupId and
        // NullPointerException if a group name is null.
        Map<String, String> groupId2Name = weworkTagGroupMapper.queryTagGroups(corpId, allGroupIds)
                .stream()
                .collect(Collectors.toMap(WeworkTagGroup::getGroupId, WeworkTagGroup::getGroupName));
        // key: groupId + "$$" + tagId
        Map<String, String> groupTagId2TagName = weworkTagMapper.queryByGroupTags(corpId, allGroupTagIds)
                .stream()
                .collect(Collectors.toMap(e -> e.getGroupId() + "$$" + e.getTagId(), WeworkTag::getName));
        // The include and exclude lists are resolved against the same two maps, so a tag appearing
        // in both gets the same name.
        fillSelectedTagInfos(qrCodeReq.getIncludeTags(), groupId2Name, groupTagId2TagName);
        fillSelectedTagInfos(qrCodeReq.getNotIncludeTags(), groupId2Name, groupTagId2TagName);
    }

    /**
     * Adds into the caller's sets so both tag lists share one pair of lookups; a null or empty
     * params list adds nothing, but each entry's getWeworkTags() is iterated without a null check.
     */
    private void fillGroupAndGroupTag(Set<String> allGroupIds, Set<TagGroupPair> allGroupTagIds, List<TagGroupParams> params) {
        if (CollectionUtils.isNotEmpty(params)) {
            for (TagGroupParams tagGroupParam : params) {
                allGroupIds.add(tagGroupParam.getGroupId());
                for (WeworkTagParams tagDto : tagGroupParam.getWeworkTags()) {
                    TagGroupPair item = new TagGroupPair();
                    item.setGroupId(tagGroupParam.getGroupId());
                    item.setTagId(tagDto.getId());
                    allGroupTagIds.add(item);
                }
            }
        }
    }

    /**
     * An id with no matching row gets a null name because Map.get returns null. Example: group
     * "g1" with tag "t2" is looked up under the key "g1$$t2".
     */
    private void fillSelectedTagInfos(List<TagGroupParams> tagInfos, Map<String, String> groupId2Name, Map<String, String> groupTagId2TagName) {
        if (CollectionUtils.isNotEmpty(tagInfos)) {
            for (TagGroupParams tagGroupItem : tagInfos) {
                String groupName = groupId2Name.get(tagGroupItem.getGroupId());
                tagGroupItem.setGroupName(groupName);
                for (WeworkTagParams tagDto : tagGroupItem.getWeworkTags()) {
                    String groupTagKey = tagGroupItem.getGroupId() + "$$" + tagDto.getId();
                    String tagName = groupTagId2TagName.get(groupTagKey);
                    tagDto.setName(tagName);
                }
            }
        }
    }

    /**
     * Resolves the excluded rooms into id/name pairs, and the staff numbers into staff info
     * through WeworkUserService.
     */
    private void fillChatroomExtFields(String corpId, MultiSearchChatroomReq chatroomReq, MultiSearchChatroomReqExt chatroomReqExt) {
        List<WeworkRoomDto> notSelectChatroomInfos = weworkChatRoomMapper.batchQueryChatRooms(corpId, chatroomReq.getNotSelect())
                .stream()
                .map(chatRoom -> new WeworkRoomDto(chatRoom.getWeworkRoomId(), chatRoom.getName()))
                .collect(Collectors.toList());
        chatroomReqExt.setNotSelectChatroomInfo(notSelectChatroomInfos);
        List<WeworkUserDto> weworkUserDtos = weworkUserService.queryWeworkUserInfoByNums(chatroomReq.getWeworkUserNumList());
        chatroomReqExt.setWeworkUserInfos(weworkUserDtos);
    }

    /**
     * Fills staff, org nodes, plans, rooms, stages, excluded contacts and, when tags are present,
     * tag names, all onto contactReqExt.
     */
    private void fillContactExtFields(Long bizId, String corpId, MultiSearchContactReq contactReq, MultiSearchContactReqExt contactReqExt) {
        List<WeworkUserDto> weworkUserDtos = weworkUserService.queryWeworkUserInfoByNums(contactReq.getWeworkUserNums());
        contactReqExt.setWeworkUserInfos(weworkUserDtos);

        // orgList is set even when nodeIds is empty, so the Ext always carries a non-null,
        // possibly empty list.
        List<IdAndNameDto> orgList = Lists.newArrayList();
        if (CollectionUtils.isNotEmpty(contactReq.getNodeIds())) {
            Map<Long, Node> nodeMap = nodeService.getNodeByIds(contactReq.getNodeIds(), bizId);
            // Iterates nodeIds rather than the map so the output keeps the request's order; ids
            // absent from the map are logged and dropped. Example: ids [1, 2, 3] with node 2
            // missing give an orgList of 1 and 3.
            for (Long nodeId : contactReq.getNodeIds()) {
                Node node = nodeMap.get(nodeId);
                if (node != null) {
                    orgList.add(new IdAndNameDto(Long.valueOf(node.getId()), node.getName()));
                } else {
                    log.info("buildMeetingDetailRespDto: node is null, nodeId:{}", nodeId);
                }
            }
        }
        contactReqExt.setOrgList(orgList);

        // Plans are looked up by num and mapped to name/num pairs; the rooms, stages and excluded
        // contacts below follow the same query-then-map pattern.
        List<MarketingPlanInfo> planInfos = marketingPlanMapper.queryByNums(contactReq.getMarketingPlanNums()).stream()
                .map(plan -> new MarketingPlanInfo(plan.getName(), plan.getNum())).collect(Collectors.toList());
        contactReqExt.setPlanInfos(planInfos);
        List<WeworkRoomDto> chatRoomList = weworkChatRoomMapper.batchQueryChatRooms(corpId, contactReq.getRoomIds())
                .stream()
                .map(chatRoom -> new WeworkRoomDto(chatRoom.getWeworkRoomId(), chatRoom.getName()))
                .collect(Collectors.toList());
        contactReqExt.setRoomInfos(chatRoomList);
        List<ContactStageInfo> stageList = customerStageMapper.queryListById(bizId, corpId, contactReq.getStageIds())
                .stream()
                .map(item -> new ContactStageInfo(item.getId(), item.getStageName(), item.getStageValue(), item.getType()))
                .collect(Collectors.toList());
        contactReqExt.setStageList(stageList);
        List<ContactDto> excludeContactInfos = weworkContactMapper.queryWeworkContactList(corpId, contactReq.getExcludeContactIds())
                .stream()
                .map(e -> new ContactDto(e.getContactId(), e.getName(), e.getAvatar()))
                .collect(Collectors.toList());
        contactReqExt.setExcludeContactInfos(excludeContactInfos);

        // Skips the tag queries when neither includeTags nor excludeTags has entries.
        if (CollectionUtils.isNotEmpty(contactReq.getIncludeTags()) || CollectionUtils.isNotEmpty(contactReq.getExcludeTags())) {
            fillGroupTagInfos(corpId, contactReq, contactReqExt);
        }
    }

    /**
     * Unions the group ids and group/tag pairs from both lists so the group and tag tables are
     * each queried once. It then splits the results back into separate include and exclude info
     * lists.
     */
    private void fillGroupTagInfos(String corpId, MultiSearchContactReq contactReq, MultiSearchContactReqExt contactReqExt) {
        Set<String> allGroupIds = Sets.newHashSet();
        Set<TagGroupPair> allGroupTagIds = Sets.newHashSet();

        if (CollectionUtils.isNotEmpty(contactReq.getIncludeTags())) {
            Set<String> includeGroupIds = contactReq.getIncludeTags().stream().map(TagGroupPair::getGroupId).collect(Collectors.toSet());
            allGroupIds.addAll(includeGroupIds);
            Set<TagGroupPair> includeGroupTagIds = contactReq.getIncludeTags().stream().map(tag -> new TagGroupPair(tag.getGroupId(), tag.getTagId())).collect(Collectors.toSet());
            allGroupTagIds.addAll(includeGroupTagIds);
        }
        if (CollectionUtils.isNotEmpty(contactReq.getExcludeTags())) {
            Set<String> excludeGroupIds = contactReq.getExcludeTags().stream().map(TagGroupPair::getGroupId).collect(Collectors.toSet());
            allGroupIds.addAll(excludeGroupIds);
            Set<TagGroupPair> excludeGroupTagIds = contactReq.getExcludeTags().stream().map(tag -> new TagGroupPair(tag.getGroupId(), tag.getTagId())).collect(Collectors.toSet());
            allGroupTagIds.addAll(excludeGroupTagIds);
        }

        // Collectors.toMap throws IllegalStateException on a repeated groupId or tag key and
        // NullPointerException on a null name.
        Map<String, String> groupId2Name = weworkTagGroupMapper.queryTagGroups(corpId, allGroupIds)
                .stream()
                .collect(Collectors.toMap(WeworkTagGroup::getGroupId, WeworkTagGroup::getGroupName));
        Map<String, String> groupTagId2TagName = weworkTagMapper.queryByGroupTags(corpId, allGroupTagIds)
                .stream()
                .collect(Collectors.toMap(e -> e.getGroupId() + "$$" + e.getTagId(), WeworkTag::getName));

        // Separate output lists keep include and exclude results apart even though the lookups
        // were shared.
        List<TagGroupPairInfo> includeTagInfos = Lists.newArrayList();
        collectTagGroupPairInfos(groupId2Name, groupTagId2TagName, includeTagInfos, contactReq.getIncludeTags());
        contactReqExt.setIncludeTagInfos(includeTagInfos);
        List<TagGroupPairInfo> excludeTagInfos = Lists.newArrayList();
        collectTagGroupPairInfos(groupId2Name, groupTagId2TagName, excludeTagInfos, contactReq.getExcludeTags());
        contactReqExt.setExcludeTagInfos(excludeTagInfos);
    }

    /**
     * Appends one TagGroupPairInfo per input pair, in input order and keeping duplicates. Names
     * not found in the maps are left null, and a null or empty input leaves the list unchanged.
     */
    private void collectTagGroupPairInfos(Map<String, String> groupId2Name, Map<String, String> groupTagId2TagName,
                                          List<TagGroupPairInfo> list, List<TagGroupPair> tagGroupPairs) {
        if (CollectionUtils.isNotEmpty(tagGroupPairs)) {
            for (TagGroupPair tagGroupPair : tagGroupPairs) {
                String groupName = groupId2Name.get(tagGroupPair.getGroupId());
                // The key must match the "groupId$$tagId" format used to build groupTagId2TagName,
                // or every tag name comes back null.
                String groupTagKey = tagGroupPair.getGroupId() + "$$" + tagGroupPair.getTagId();
                String tagName = groupTagId2TagName.get(groupTagKey);
                TagGroupPairInfo tagGroupPairInfo = new TagGroupPairInfo();
                tagGroupPairInfo.setGroupId(tagGroupPair.getGroupId());
                tagGroupPairInfo.setTagId(tagGroupPair.getTagId());
                tagGroupPairInfo.setGroupName(groupName);
                tagGroupPairInfo.setTagName(tagName);
                list.add(tagGroupPairInfo);
            }
        }
    }
}
