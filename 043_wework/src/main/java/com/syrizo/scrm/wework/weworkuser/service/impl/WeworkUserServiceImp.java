/*
 * Serves corporate chat members to the rest of the program: permission-scoped member searches for
 * the chat screen, member detail, listings, contact and group statistics, and member role records.
 * Most entry points first call queryCurManagerWeworkUser to get the set of member ids the
 * logged-in operator may manage, then narrow it with request filters. For corps flagged isNewDkf,
 * ids are kept in stored and decrypted forms, and conversations are read from the message index
 * through getChatUserIdFromEs and adapterWeworkUserFromEs rather than from local tables.
 * Statistics read daily log tables and fall back to live relation or log counts for today. Role
 * changes replace a member's role and its managed-member rows inside one transaction.
 */
package com.syrizo.scrm.wework.weworkuser.service.impl;

import cn.mirevo.link.common_dto.dto.BaseResponse;
import cn.mirevo.link.service.OperateService;
import cn.mirevo.link.service.response.WeworkStatusInfo;
import cn.mirevo.wework.sdk.api.external.ExternalStatisticClient;
import cn.mirevo.wework.sdk.entity.external.statistic.BehaviorData;
import cn.mirevo.wework.sdk.entity.external.statistic.UserBehaviorParams;
import cn.mirevo.wework.sdk.enums.TalkerType;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.google.common.base.Joiner;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.dto.TalkerMsgCountDto;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.enums.EnumDto;
import com.syrizo.scrm.common.enums.LicenseStatusEnum;
import com.syrizo.scrm.common.enums.SystemRoleType;
import com.syrizo.scrm.common.enums.WeworkActiveStatusEnum;
import com.syrizo.scrm.common.enums.WeworkRoleTypeEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.MessageCommonService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.common.service.dto.req.ChatEsReq;
import com.syrizo.scrm.common.service.dto.resp.AggChatUserFromEsResp;
import com.syrizo.scrm.common.service.dto.resp.OrgListRespDto;
import com.syrizo.scrm.common.utils.ChatCommonUtil;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkContactIdMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentDecryptWeworkUserIdMapper;
import com.syrizo.scrm.dal.agent.mapper.AgentWeworkUserMapper;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.chat.entity.WeworkUserChatConfig;
import com.syrizo.scrm.dal.chat.mapper.WeworkConversationMapper;
import com.syrizo.scrm.dal.chat.mapper.WeworkUserChatConfigMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactChangeLogMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactLogMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkContactNumLogMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkRoomJoinQuitLogMapper;
import com.syrizo.scrm.dal.contactAnalyse.mapper.WeworkRoomNumLogMapper;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.transfer.entity.DimissionAllocateRecord;
import com.syrizo.scrm.dal.transfer.mapper.DimissionAllocateRecordMapper;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkAuthorizeAccountMapper;
import com.syrizo.scrm.dal.wework.dto.QueryWeworkUserListDto;
import com.syrizo.scrm.dal.wework.dto.SearchWeworkUserDto;
import com.syrizo.scrm.dal.wework.dto.WeworkUserBaseReq;
import com.syrizo.scrm.dal.wework.dto.WeworkUserInfo;
import com.syrizo.scrm.dal.wework.dto.WeworkUserListReq;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUserRole;
import com.syrizo.scrm.dal.wework.entity.WeworkUserRoleManageUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserRoleManageUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserRoleMapper;
import com.syrizo.scrm.wework.corp.service.WeworkCorpService;
import com.syrizo.scrm.wework.department.service.DepartmentService;
import com.syrizo.scrm.wework.weworkuser.dto.ChatWeworkUserReq;
import com.syrizo.scrm.wework.weworkuser.dto.ContactStatisticDto;
import com.syrizo.scrm.wework.weworkuser.dto.ContactStatisticParams;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalRoomStatisticDto;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalStatisticMutilParams;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalStatisticParams;
import com.syrizo.scrm.wework.weworkuser.dto.ExternalUserStatisticDto;
import com.syrizo.scrm.wework.weworkuser.dto.StatisticResult;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkRoleDetailReqDto;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkRoleReqDto;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkUserListDto;
import com.syrizo.scrm.wework.weworkuser.dto.WeworkUserReq;
import com.syrizo.scrm.wework.weworkuser.dto.response.DeptNameDto;
import com.syrizo.scrm.wework.weworkuser.dto.response.SearchChatUserFromEsResp;
import com.syrizo.scrm.wework.weworkuser.dto.response.SearchWeworkUserResp;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkRoleDetailRespDto;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkUserDetailRespDto;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkUserNameRespDto;
import com.syrizo.scrm.wework.weworkuser.dto.response.WeworkUserNumAndNameDto;
import com.syrizo.scrm.wework.weworkuser.service.AgentWeworkUserService;
import com.syrizo.scrm.wework.weworkuser.service.WeworkUserService;

import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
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
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring-managed singleton whose collaborators are all field-injected. Most methods read the
 * corp, biz and user from LoginUtils, so they expect to run inside a logged-in request.
 */
@Service
public class WeworkUserServiceImp implements WeworkUserService {

    private static final Logger log = LoggerFactory.getLogger(WeworkUserServiceImp.class);

    @Resource
    private WeworkUserMapper weworkUserMapper;

    @Resource
    private UserMapper userMapper;

    @Resource
    private WeworkContactLogMapper weworkContactLogMapper;

    @Resource
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Resource
    private WeworkContactNumLogMapper weworkContactNumLogMapper;

    @Resource
    private WeworkContactChangeLogMapper weworkContactChangeLogMapper;

    @Resource
    private WeworkRoomNumLogMapper weworkRoomNumLogMapper;

    @Resource
    private WeworkRoomJoinQuitLogMapper weworkRoomJoinQuitLogMapper;

    @Resource
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    @Resource
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;

    @Autowired
    private DepartmentService departmentService;

    @Resource
    private WeworkDepartmentMapper weworkDepartmentMapper;

    @Autowired
    private ExternalStatisticClient externalStatisticClient;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private OrgService orgService;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    @Autowired
    private WeworkUserRoleMapper weworkUserRoleMapper;

    @Autowired
    private WeworkUserRoleManageUserMapper weworkUserRoleManageUserMapper;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Resource
    private OrganizationMapper organizationMapper;

    @Resource
    private DimissionAllocateRecordMapper dimissionAllocateRecordMapper;

    @Resource
    private VipWeworkAuthorizeAccountMapper vipWeworkAuthorizeAccountMapper;

    @Autowired
    private OperateService operateService;

    @Resource
    private AgentWeworkUserMapper agentWeworkUserMapper;

    @Resource
    private AgentDecryptWeworkUserIdMapper agentDecryptWeworkUserIdMapper;

    @Autowired
    private AgentDecryptWeworkContactIdMapper agentDecryptWeworkContactIdMapper;

    @Autowired
    private MessageCommonService messageCommonService;

    @Autowired
    private WeworkCorpService weworkCorpService;

    @Autowired
    private AgentWeworkUserService agentWeworkUserService;

    @Autowired
    private AddFriendConfigMapper addFriendConfigMapper;

    @Resource
    private WeworkUserChatConfigMapper weworkUserChatConfigMapper ;

    @Resource
    private WeworkDepartmentMapper departmentMapper;

    @Autowired
    private WeworkConversationMapper weworkConversationMapper;

    @Resource
    private NodeService nodeService;

    @Autowired
    private RoleMapper roleMapper;


    /**
     * 搜索成员列表，用于聊天界面过滤
     */
    @Override
    public List<SearchWeworkUserDto> searchWeworkUserList(WeworkUserListReq req){
        log.info("searchWeworkUserList req:{}",req);
        req.validate();
        List<SearchWeworkUserDto> result = Lists.newArrayList();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();

        // This is the operator's permission scope as stored member ids. The same set is later
        // narrowed with retainAll and widened with dimission members, so it is modified in place.
        Set<String> weworkUserIdList = queryCurManagerWeworkUser();
        log.info("searchWeworkUserList 管理权限下的成员为：{}",weworkUserIdList);

        List<Integer> queryNodeIds = Lists.newArrayList();
        //将筛选的组织转换为企微部分树
        if(CollectionUtils.isNotEmpty(req.getNodeIds())){
            // Request node ids are organization numbers. They are resolved to organizations and
            // then flattened with their descendants into the department ids that every member
            // query below receives.
            List<OrgListRespDto> orgListRespDtos = orgService.selectOrgByNums(req.getNodeIds(),currentUserInfo.getBizId(),currentUserInfo.getCorpId());
            // 递归判断获取子集
            List<OrgListRespDto> flatOrgListResps = orgService.getWeworkOrgId(orgListRespDtos);
            queryNodeIds = flatOrgListResps.stream().map(item -> item.getWeworkOrgId()).collect(Collectors.toList());
            log.info("queryNodeIds:{}",queryNodeIds);
        }

        // operate becomes 1 only when both a node filter and explicit member numbers are present,
        // and stays 0 when either is missing. It is passed unchanged to each mapper query together
        // with both filters.
        Integer operate = NumberUtils.INTEGER_ZERO;
        if(CollectionUtils.isNotEmpty(queryNodeIds) && CollectionUtils.isNotEmpty(req.getWeworkUserNums())){
            operate = NumberUtils.INTEGER_ONE;
        }
        //新版代开发企业走代开发的会话查询
        WeworkCorp weworkCorp = weworkCorpService.getByCorpId(currentUserInfo.getCorpId());
        // Corps with isNewDkf YES keep member ids in encrypted form. They take the agent path,
        // which maps ids and reads conversations from the message index instead of continuing
        // here.
        if(YnEnum.YES.getValue().equals(weworkCorp.getIsNewDkf())){
            return agentWeworkConversation(weworkCorp,currentUserInfo,queryNodeIds,operate,req,weworkUserIdList);
        }

        List<WeworkUserChatConfig> weworkUserChatConfigs = null;
        //过滤条件为空语句查询当前操作人配置会话存档的所有成员
        if(!StringUtils.isNotBlank(req.getQuery()) && !CollectionUtils.isNotEmpty(queryNodeIds) && !CollectionUtils.isNotEmpty(req.getWeworkUserNums())){
            weworkUserChatConfigs = weworkUserChatConfigMapper.queryByCorpId(currentUserInfo.getCorpId());
        } else {
            weworkUserChatConfigs = weworkUserChatConfigMapper.queryByCorpIdAndUserName(currentUserInfo.getBizId(),req.getQuery(),weworkCorp.getIsNewDkf(),queryNodeIds,req.getWeworkUserNums(),operate);
        }

        if(CollectionUtils.isEmpty(weworkUserChatConfigs)){
            return result;
        }
        List<String> chatConfigWeworkUserIds = weworkUserChatConfigs.stream().map(WeworkUserChatConfig::getWeworkUserId).collect(Collectors.toList());
        log.info("开通会话存档成员有:{}",JSON.toJSONString(chatConfigWeworkUserIds));
        // Keeps only managed members that have a chat-archive config. Example: configs for [u1,
        // u2] and managed {u2, u3} leave {u2}.
        weworkUserIdList.retainAll(chatConfigWeworkUserIds);
        //查询出当前开通存档成员中离职的员工
        Set<String> dimissionWeworkUserIds = selectDimissionWeworkUserIds(currentUserInfo.getCorpId(),chatConfigWeworkUserIds);
        log.info("当前会话存档中离职成员:{}",dimissionWeworkUserIds);
        // Dimission members are added after the intersection so that they survive it.
        // selectDimissionWeworkUserIds returns a non-empty set only for operators whose role has
        // the system admin type.
        weworkUserIdList.addAll(dimissionWeworkUserIds);
        //根据条件获取weworkUserIdList
        Integer count = weworkUserMapper.searchWeworkUserListCount(weworkUserIdList,currentUserInfo.getBizId(),
                currentUserInfo.getCorpId(),YnEnum.YES.getValue(),req.getQuery(),queryNodeIds,req.getWeworkUserNums(),operate);

        // A null or zero count ends the search before the paged query runs, returning the empty
        // result.
        if (Objects.isNull(count) || count == 0) {
            return result;
        }

        // The total is written back into the caller's page object so that the response can report
        // it.
        req.getPageDto().setCount(count);
        //根据条件获取成员
        List<SearchWeworkUserDto> searchWeworkUserDtos = weworkUserMapper.searchWeworkUserList(weworkUserIdList,currentUserInfo.getBizId(),
                currentUserInfo.getCorpId(),YnEnum.YES.getValue(),req.getPageDto(),req.getQuery(),queryNodeIds,req.getWeworkUserNums(),operate);
        // Configs whose isDeleted equals NO belong to members whose archive is currently open.
        // Configs with a null isDeleted are left out.
        List<String> currentOpenWeworkUserIds = weworkUserChatConfigs.stream()
                .filter(item -> item.getIsDeleted() != null && YnEnum.NO.getValue() == item.getIsDeleted())
                .map(WeworkUserChatConfig::getWeworkUserId)
                .collect(Collectors.toList());
        Set<String> noChatAndOpenedUserIds = Sets.newHashSet();
        //处理没有发起会话，但是添加成功后打开的会话
        if(Objects.isNull(req.getPageDto()) || CollectionUtils.size(searchWeworkUserDtos) < req.getPageDto().getPageSize()){
            List<String> openChatUserIds = Optional.ofNullable(currentOpenWeworkUserIds).orElse(Lists.newArrayList());
            if(CollectionUtils.isNotEmpty(openChatUserIds)){
                // These are the member ids that already have a conversation for this biz. An open
                // member missing from this list has an open archive but no chat yet.
                List<String> hasChatWeworkUserId = weworkConversationMapper.queryWeworkUserList(currentUserInfo.getBizId());
                for(String openChatUserId:openChatUserIds){
                    if(!hasChatWeworkUserId.contains(openChatUserId)) {
                        noChatAndOpenedUserIds.add(openChatUserId);
                    }
                }
            }
        }
        if(CollectionUtils.isNotEmpty(noChatAndOpenedUserIds)){
            // Runs the same query with the flag switched from YES to NO to fetch members without a
            // conversation, and appends their rows to the page.
            List<SearchWeworkUserDto> noChatUser = weworkUserMapper.searchWeworkUserList(weworkUserIdList, currentUserInfo.getBizId(),
                    currentUserInfo.getCorpId(), YnEnum.NO.getValue(), req.getPageDto(),req.getQuery(),queryNodeIds,req.getWeworkUserNums(),operate);
            searchWeworkUserDtos.addAll(noChatUser);
        }
        return convertToVo(searchWeworkUserDtos);
    }

    /**
     * 数据转化
     */
    private List<SearchWeworkUserDto> convertToVo(List<SearchWeworkUserDto> entitys){
        // Copies the member number into weworkUserId so that clients receive the number as the
        // identifier. The list is changed in place and returned; a null or empty input gives a new
        // empty list.
        if(CollectionUtils.isEmpty(entitys)){
            return Lists.newArrayList();
        }
        for(SearchWeworkUserDto entity:entitys){
            entity.setWeworkUserId(entity.getWeworkUserNum());
        }
        return entitys;
    }

    /**
     * This is the agent-corp branch of searchWeworkUserList. It loads the chat configs by the
     * decrypted corp id, translates between stored and decrypted member ids, and adds dimission
     * members. It then selects the members that match the filters and lets adapterWeworkUserFromEs
     * fetch their conversations from the message index. The member rows it returns are keyed and
     * ordered by that index data.
     */
    private List<SearchWeworkUserDto> agentWeworkConversation(WeworkCorp weworkCorp,CurrentUserInfo currentUserInfo,List<Integer> queryNodeIds,Integer operate,WeworkUserListReq req,Set<String> weworkUserIdList){
        // Chat-archive configs of agent corps are keyed by the decrypted corp id, so that id is
        // resolved first.
        String corpId = weworkCorpService.getDecryptCorpId(weworkCorp.getCorpId(),YnEnum.YES.getValue(),currentUserInfo.getBizId());
        List<WeworkUserChatConfig> weworkUserChatConfigs = null;
        //过滤条件为空语句查询当前操作人配置会话存档的所有成员
        if(!StringUtils.isNotBlank(req.getQuery()) && !CollectionUtils.isNotEmpty(queryNodeIds) && !CollectionUtils.isNotEmpty(req.getWeworkUserNums())){
            weworkUserChatConfigs = weworkUserChatConfigMapper.queryByCorpId(corpId);
        } else {
            log.info("bizId:{}; query:{}; weworkUserNum:{}; ope:{}; queryNodeIds:{}",
                    currentUserInfo.getBizId(),req.getQuery(),req.getWeworkUserNums(),operate,queryNodeIds);
            weworkUserChatConfigs = weworkUserChatConfigMapper.queryByCorpIdAndUserName(currentUserInfo.getBizId(),req.getQuery(),weworkCorp.getIsNewDkf(),queryNodeIds,req.getWeworkUserNums(),operate);
        }
        if(CollectionUtils.isEmpty(weworkUserChatConfigs)){
            return Lists.newArrayList();
        }
        List<String> chatConfigWeworkUserIds = weworkUserChatConfigs.stream().map(WeworkUserChatConfig::getWeworkUserId).collect(Collectors.toList());
        log.info("开通过会话存档成员：{}",JSON.toJSONString(chatConfigWeworkUserIds));
        // Maps stored member ids to the decrypted ids held in the configs. The key set, made of
        // stored ids, is the form that the dimission lookup and the member tables work with.
        Map<String,String> decryptUserIds = agentDecryptWeworkUserIdMapper.queryMapByDecryptUserIds(currentUserInfo.getBizId(),chatConfigWeworkUserIds);

        //查询出当前开通存档成员中离职的员工
        Set<String> dimissionWeworkUserIds = selectDimissionWeworkUserIds(currentUserInfo.getCorpId(),decryptUserIds.keySet());
        log.info("当前会话存档中离职成员:{}",dimissionWeworkUserIds);
        weworkUserIdList.addAll(dimissionWeworkUserIds);

        // Turns the permission set, now including dimission members, into stored-to-decrypted
        // pairs. The values of this map, the decrypted ids, drive the agent member query.
        Map<String,String> encryptUserIds = agentDecryptWeworkUserIdMapper.queryMapByEncryptUserIds(currentUserInfo.getBizId(),weworkUserIdList);

        //根据条件获取成员
        List<SearchWeworkUserDto> searchWeworkUserDtos = weworkUserMapper.searchAgentWeworkUserList(encryptUserIds.values(),currentUserInfo.getBizId(),
                currentUserInfo.getCorpId(),YnEnum.YES.getValue(),req.getPageDto(),req.getQuery(),queryNodeIds,req.getWeworkUserNums(),operate);
        // From here on, weworkUserIdList holds the ids of members the filters actually matched,
        // and it is only used for logging.
        weworkUserIdList = searchWeworkUserDtos.stream().map(SearchWeworkUserDto::getWeworkUserId)
                .collect(Collectors.toSet());

        // These are the decrypted ids of the matched members. Open members not among them are
        // handed to the index step as extra candidates.
        List<String> conversationDecryptUserIds = searchWeworkUserDtos.stream().filter(item -> StringUtils.isNotBlank(item.getDecryptUserId())).map(SearchWeworkUserDto::getDecryptUserId).collect(Collectors.toList());

        log.info("通过条件过滤后，weworkUserIdList：{}",JSON.toJSONString(weworkUserIdList));

        String decryptCorpId = weworkCorpService.getDecryptCorpId(weworkCorp.getCorpId(),YnEnum.YES.getValue(),currentUserInfo.getBizId());

        List<String> currentOpenWeworkUserIds = weworkUserChatConfigs.stream()
                .filter(item -> item.getIsDeleted() != null &&  YnEnum.NO.getValue() == item.getIsDeleted())
                .map(WeworkUserChatConfig::getWeworkUserId)
                .collect(Collectors.toList());
        // An open member is added only when some matched member carries a decrypted id and this
        // member is not one of them. If no matched member carries one, the list stays empty and
        // nothing extra is appended.
        List<String> manageOpenWeworkUserIds = Lists.newArrayList();
        for(String currentOpenWeworkUserId:currentOpenWeworkUserIds){
            if(CollectionUtils.isNotEmpty(conversationDecryptUserIds) && !conversationDecryptUserIds.contains(currentOpenWeworkUserId)){
                manageOpenWeworkUserIds.add(currentOpenWeworkUserId);
            }
        }

        ChatWeworkUserReq weworkUserReq = new ChatWeworkUserReq();
        // values() is a live view of encryptUserIds, so retainAll also removes the dropped entries
        // from that map. Afterwards the view holds only decrypted ids that have a chat-archive
        // config.
        Collection<String> manageDecryptUserIds = encryptUserIds.values();
        manageDecryptUserIds.retainAll(chatConfigWeworkUserIds);
        weworkUserReq.setWeworkUserIdList(manageDecryptUserIds);
        weworkUserReq.setUserAgent(YnEnum.YES.getValue());

        weworkUserReq.setCorpId(weworkCorp.getCorpId());
        weworkUserReq.setDecryptCorpId(decryptCorpId);
        weworkUserReq.setBizId(currentUserInfo.getBizId());
        // Only members that have a conversation in the index are shown, aggregated by the sender
        // field. The open members passed through setCurrentOpenChatUserId are added to them.
        weworkUserReq.setOnlyShowChatUser(YnEnum.YES.getValue());
        weworkUserReq.setAggField("from");
        weworkUserReq.setCurrentOpenChatUserId(manageOpenWeworkUserIds);
        // Creates a default page object when there is none, so that the count from the index can
        // be written back to the caller.
        if(Objects.isNull(req.getPageDto())){
            PageDto pageDto = new PageDto();
            req.setPageDto(pageDto);
        }
        weworkUserReq.setPageDto(req.getPageDto());
        SearchChatUserFromEsResp resp = adapterWeworkUserFromEs(weworkUserReq);
        // The count comes from the page object of the first, sender-side index query made in
        // getChatUserIdFromEs.
        if(Objects.nonNull(resp)) {
            if(Objects.nonNull(resp.getPageDto())){
                req.getPageDto().setCount(resp.getPageDto().getCount());
            }
        }
        return convertToVo(resp.getSearchWeworkUserDtos());
    }

    @Override
    public WeworkUser selectByWeworkUserId(String corpId, Long bizId, String weworkUserId) {
        // Looks up by example, matching corp, biz and member id together.
        WeworkUser weworkUser = new WeworkUser();
        weworkUser.setCorpId(corpId);
        weworkUser.setBizId(bizId);
        weworkUser.setWeworkUserId(weworkUserId);
        return weworkUserMapper.selectOne(weworkUser);
    }

    @Override
    public List<SearchWeworkUserResp> selectWeworkUserByContactId(WeworkUserListReq req) {
        log.info("weworkUserList req:{}",JSON.toJSONString(req));
        // A blank contactId fails here with IllegalArgumentException.
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getContactId()), "contactId 不能为空");
        Set<String> weworkUserIdList = queryCurManagerWeworkUser();
        String contactId = req.getContactId();
        Long bizId = req.getBizId();
        // Uses the logged-in user's biz when the request does not carry one.
        if (Objects.isNull(bizId)) {
            bizId = LoginUtils.getCurrentUserBizId();
        }

        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(bizId);
        String corpId = weworkCorp.getCorpId();
        int useAgent = 0;

        Map<String,String> weworkUserMap = Maps.newHashMap();
        String deContactId = contactId;
        // For isNewDkf corps, useAgent becomes 1, the managed ids are mapped to their decrypted
        // form and the contact id is decrypted. Conversation ids and the message index both use
        // decrypted ids.
        if(weworkCorp != null && weworkCorp.getIsNewDkf() == 1){
            useAgent = 1;
            //将用户id转换为解密后的id
            weworkUserMap = agentDecryptWeworkUserIdMapper.queryMapByEncryptUserIds(bizId,weworkUserIdList);
            deContactId = agentDecryptWeworkContactIdMapper.queryByEncryptContactId(bizId,contactId);
        }

        List<SearchWeworkUserDto> list;
        // The index path needs an agent corp and a non-empty managed set. In every other case,
        // members come from the local relation query for the raw contact id.
        if (YnEnum.YES.getValue().equals(useAgent) && CollectionUtils.isNotEmpty(weworkUserIdList)) {
            ChatWeworkUserReq weworkUserReq = new ChatWeworkUserReq();
            if (YnEnum.YES.getValue().equals(weworkCorp.getIsNewDkf())) {
                weworkUserReq.setWeworkUserIdList(weworkUserMap.values());
            } else {
                weworkUserReq.setWeworkUserIdList(weworkUserIdList);
            }


            weworkUserReq.setUserAgent(useAgent);
            weworkUserReq.setCorpId(corpId);
            weworkUserReq.setDecryptContactId(deContactId);
            weworkUserReq.setBizId(bizId);
            weworkUserReq.setOnlyShowChatUser(req.getOnlyShowChatUser());
            weworkUserReq.setPageDto(req.getPageDto());
            weworkUserReq.setAggField("from");
            SearchChatUserFromEsResp resp = adapterWeworkUserFromEs(weworkUserReq);
            list = resp.getSearchWeworkUserDtos();
            if (Objects.nonNull(req.getPageDto())) {
                // The page count is copied from the index response only when the caller supplied a
                // page object.
                req.getPageDto().setCount(resp.getPageDto().getCount());
            }
        }else{
            list = weworkUserMapper.selectWeworkUserByContactId(corpId, bizId, contactId, weworkUserIdList,req.getOnlyShowChatUser());
        }

        List<SearchWeworkUserResp> result = Lists.newArrayListWithCapacity(list.size());
        for (SearchWeworkUserDto it : list) {
            SearchWeworkUserResp dto = new SearchWeworkUserResp();
            dto.setUserId(it.getUserId());
            dto.setUserName(it.getUserName());
            dto.setWeworkUserId(it.getWeworkUserNum());
            dto.setWeworkUserAlias(it.getWeworkUserAlias());
            dto.setWeworkUserNickName(it.getWeworkUserNickName());
            dto.setQrcode(it.getQrcode());
            dto.setAvatar(it.getAvatar());
            dto.setLastMsgTime(it.getLastMsgTime());
            dto.setDigest(it.getDigest());
            dto.setIsDimission(0);
            //数据库中存的是原始id
            String weworkUserId = it.getWeworkUserId();
            if(useAgent == 1){
                // A stored id with no decrypted mapping is kept as it is.
                weworkUserId = weworkUserMap.getOrDefault(weworkUserId,weworkUserId);
            }
            // A conversation id is built only when both ids are non-blank. The two ids are sorted
            // lexicographically and joined by "$$", so member "u2" and contact "c7" give "c7$$u2"
            // whatever order they were given in.
            if(StringUtils.isNoneBlank(weworkUserId,deContactId)){
                String conversationId = Lists.newArrayList(weworkUserId, deContactId).stream()
                        // 按字典顺序排序
                        .sorted()
                        .collect(Collectors.joining("$$"));
                dto.setConversationId(conversationId);
            }

            result.add(dto);
        }
        // Dimission members whose contacts were allocated to the current operator are appended
        // before sorting, with isDimission set to 1.
        this.addDimissionUser(useAgent,result, contactId,deContactId, req.getOnlyShowChatUser());
        // nullsFirst(...).reversed() orders lastMsgTime strings from newest to oldest and puts
        // rows without a time last. Because these are string comparisons, times order correctly
        // only while they share one fixed-width format.
        result = result.stream().sorted(Comparator.comparing(SearchWeworkUserResp::getLastMsgTime, Comparator.nullsFirst(String::compareTo).reversed()))
                .collect(Collectors.toList());
        return result;
    }

    /**
     * Turns index aggregates into full member rows. It decides which member ids are candidates,
     * loads those members from the agent member table for the decrypted corp and contact, and
     * overlays the last-message time from the index. The returned response keeps the paging of the
     * index query.
     */
    private SearchChatUserFromEsResp adapterWeworkUserFromEs(ChatWeworkUserReq req) {
        SearchChatUserFromEsResp chatUserIdFromEs = getChatUserIdFromEs(req);
        List<SearchWeworkUserDto> userDtos = chatUserIdFromEs.getSearchWeworkUserDtos();
        if(Objects.isNull(chatUserIdFromEs)){
            return  chatUserIdFromEs;
        }
        //根据绑定的成员id过滤
        Map<String, SearchWeworkUserDto> groupByWeworkUserId = Maps.newHashMap();
        if(CollectionUtils.isNotEmpty(userDtos)){
            // When the same member id appears twice, the later entry is kept.
            groupByWeworkUserId = userDtos.stream().collect(Collectors.toMap(SearchWeworkUserDto::getWeworkUserId,Function.identity(),(u,v)->v));
        }
        Set<String> weworkUserIdList = null;
        // With onlyShowChatUser YES, the candidates are only the members found in the index;
        // otherwise they are every requested id, whether or not it has chatted.
        if(YnEnum.YES.getValue().equals(req.getOnlyShowChatUser())){
            weworkUserIdList = Sets.newHashSet(groupByWeworkUserId.keySet());
        }else{
            weworkUserIdList = Sets.newHashSet(req.getWeworkUserIdList());
        }
        // Only a short page, or no page at all, adds open members that have no conversation yet,
        // as in searchWeworkUserList.
        if(Objects.isNull(req.getPageDto()) || CollectionUtils.size(userDtos) < req.getPageDto().getPageSize()){
            List<String> openChatUserIds = Optional.ofNullable(req.getCurrentOpenChatUserId()).orElse(Lists.newArrayList());
            if(CollectionUtils.isNotEmpty(openChatUserIds)){
                List<String> hasChatWeworkUserId = weworkConversationMapper.queryWeworkUserList(req.getBizId());
                Set<String> noChatAndOpenedUserIds = Sets.newHashSet();
                for(String openChatUserId:openChatUserIds){
                    if(!hasChatWeworkUserId.contains(openChatUserId)) {
                        noChatAndOpenedUserIds.add(openChatUserId);
                    }
                }
                weworkUserIdList.addAll(noChatAndOpenedUserIds);
            }
        }

        // Rows come from the agent member table using the decrypted corp and contact ids; the NO
        // flag and the null last argument are passed as given.
        List<SearchWeworkUserDto> weworkUserDtos = agentWeworkUserMapper.selectWeworkUserByContactId(req.getDecryptCorpId(), req.getBizId(), YnEnum.NO.getValue(),
                req.getDecryptContactId(), weworkUserIdList, null);
        for(SearchWeworkUserDto dto:weworkUserDtos){
            SearchWeworkUserDto userDto = groupByWeworkUserId.get(dto.getWeworkUserId());
            // The index time wins when it is non-blank; otherwise the row keeps the time the table
            // returned.
            String lastChatTimeStr = Optional.ofNullable(userDto).filter(item -> StringUtils.isNotBlank(item.getLastMsgTime())).map(SearchWeworkUserDto::getLastMsgTime).orElse(dto.getLastMsgTime());
            dto.setLastMsgTime(lastChatTimeStr);
        }
        chatUserIdFromEs.setSearchWeworkUserDtos(weworkUserDtos);
        return chatUserIdFromEs;
    }

    /**
     * Queries the message index twice for one set of members: first with the members as senders,
     * then with the members as receivers. Both are limited to contact talkers and, when a contact
     * is given, to that contact. The results are grouped by conversation into one row per member
     * holding the latest message time.
     */
    public SearchChatUserFromEsResp getChatUserIdFromEs(ChatWeworkUserReq req){
        log.info("adapterWeworkUserFromEs: param:{}", JSON.toJSONString(req));
        SearchChatUserFromEsResp resp = new SearchChatUserFromEsResp();
        // Missing biz, member ids or corp yield an empty response that still has a fresh page
        // object, so callers can read getPageDto() safely.
        if (Objects.isNull(req) || Objects.isNull(req.getBizId()) ||
                CollectionUtils.isEmpty(req.getWeworkUserIdList())
                || Objects.isNull(req.getCorpId())) {
            resp.setPageDto(new PageDto());
            return resp;
        }

        String decryptCorpId = req.getDecryptCorpId();
        // The decrypted corp id is resolved once and stored back on the request, and
        // adapterWeworkUserFromEs reads it from there afterwards.
        if(StringUtils.isEmpty(decryptCorpId)) {
            decryptCorpId = weworkCorpService.getDecryptCorpId(req.getCorpId(),req.getUserAgent(),req.getBizId());
        }
        req.setDecryptCorpId(decryptCorpId);
        ChatEsReq chatEsReq = new ChatEsReq();
        // No hits are returned, only aggregates, and only contact talkers are counted.
        chatEsReq.setShowHits(YnEnum.NO.getValue());
        chatEsReq.setCorpId(decryptCorpId);
        chatEsReq.setTalkerTypes(Lists.newArrayList(TalkerType.CONTACT.getValue()));
        chatEsReq.setAggField(req.getAggField());
        chatEsReq.setBizId(req.getBizId());

        if (Objects.isNull(req.getPageDto())) {
            req.setPageDto(new PageDto());
        }
        chatEsReq.setPageDto(req.getPageDto());
        chatEsReq.setFromIds(req.getWeworkUserIdList());
        // The first query has the members as senders, sent to the single contact when one is
        // given.
        if(StringUtils.isNotBlank(req.getDecryptContactId())){
            chatEsReq.setToList(Lists.newArrayList(req.getDecryptContactId()));
        }
        AggChatUserFromEsResp chatUserFromEsResp = messageCommonService.getConversationFromEsMessage(chatEsReq);

        // 再以成员为接收方查询会话
        chatEsReq.setToList(null);
        chatEsReq.setFromIds(null);

        chatEsReq.setToList(req.getWeworkUserIdList());
        if(StringUtils.isNotBlank(req.getDecryptContactId())){
            chatEsReq.setFromIds(Lists.newArrayList(req.getDecryptContactId()));
        }
        // A non-blank aggregation field is switched to "tolist" so that the second query groups by
        // receiver; a blank one stays blank.
        if (StringUtils.isNotBlank(chatEsReq.getAggField())) {
            chatEsReq.setAggField("tolist");
        }
        AggChatUserFromEsResp chatUserFromEs2 = messageCommonService.getConversationFromEsMessage((chatEsReq));


        // 合并两次查询结果，按会话填充成员ID及最后一条消息的时间
        Set<TalkerMsgCountDto> allCon = Sets.newHashSet();
        // Results from both directions are merged into one set, where equal entries collapse
        // according to TalkerMsgCountDto's own equality.
        if (CollectionUtils.isNotEmpty(chatUserFromEsResp.getTalkerMsgs()))
            allCon.addAll(chatUserFromEsResp.getTalkerMsgs());
        if (CollectionUtils.isNotEmpty(chatUserFromEs2.getTalkerMsgs()))
            allCon.addAll(chatUserFromEs2.getTalkerMsgs());

        String decryptContactId = req.getDecryptContactId();
        List<SearchWeworkUserDto> weworkUserResps = Lists.newArrayList();
        // Entries are grouped by conversationId. When an aggregation field is set, that key is
        // already the member id; otherwise the member id is taken out of the conversation id
        // relative to the contact.
        Map<String, List<TalkerMsgCountDto>> collect = allCon.stream()
                .collect(Collectors.groupingBy(TalkerMsgCountDto::getConversationId));
        collect.forEach((key, value) -> {
            if (CollectionUtils.isNotEmpty(value)) {
                SearchWeworkUserDto weworkUserResp = new SearchWeworkUserDto();
                weworkUserResp.setLastMsgTime(value.get(0).getLasMsgTimeStr());

                String weworkUserId = null;
                if(StringUtils.isNotBlank(req.getAggField())){
                    weworkUserId = key;
                }else{
                    weworkUserId = ChatCommonUtil.getChatWeworkUserId(key, decryptContactId);
                }
                weworkUserResp.setWeworkUserId(weworkUserId);
                // When one key has several entries, the greatest non-blank time string wins. For
                // example, entries with times t1 and t2, where t1 is later, give t1.
                if (CollectionUtils.size(value) > 1) {
                    List<TalkerMsgCountDto> collect1 = value.stream()
                            .filter(item -> StringUtils.isNotBlank(item.getLasMsgTimeStr()))
                            .sorted(Comparator.comparing(TalkerMsgCountDto::getLasMsgTimeStr).reversed())
                            .collect(Collectors.toList());
                    weworkUserResp.setLastMsgTime(collect1.get(0).getLasMsgTimeStr());

                }
                weworkUserResps.add(weworkUserResp);
            }

        });
        log.info("weworkUserResps:{}",JSON.toJSONString(weworkUserResps));
        resp.setSearchWeworkUserDtos(weworkUserResps);
        // Paging reflects only the first, sender-side query.
        resp.setPageDto(chatUserFromEsResp.getPageDto());
        return resp;
    }

    /**
     * Appends members who have left and whose relation with this contact was allocated to the
     * current operator. It runs only when the operator has a member number, the allocation record
     * has status 1 and the operator's own relation with the contact is live. Each added row has
     * isDimission 1 and, when computable, a conversation id and a last-message time.
     */
    private void addDimissionUser(int useAgent, List<SearchWeworkUserResp> result, String contactId, String deContactId,Integer onlyShowChatUser) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String weworkUserNum = userInfo.getWeworkUserNum();
        // An operator without a member number can hold no allocation, so nothing is added.
        if (StringUtils.isBlank(weworkUserNum)) {
            return;
        }
        DimissionAllocateRecord allocateRecord = dimissionAllocateRecordMapper.queryAllocateRecord(userInfo.getBizId(), contactId, weworkUserNum);
        // An allocation record for this contact and operator with status 1 is required; a missing
        // record or any other status stops here.
        if (allocateRecord == null || allocateRecord.getStatus() != 1) {
            return;
        }
        WeworkContactRelation contactRelation = weworkContactRelationMapper.get(userInfo.getCorpId(), userInfo.getWeworkUserId(), contactId);
        // The operator must still have a live relation with the contact, meaning one whose
        // isDeleted is not 1.
        if (contactRelation == null || contactRelation.getIsDeleted() == 1) {
            return;
        }
        List<String> dimissionUserNums = dimissionAllocateRecordMapper.queryDimissionUserIds(userInfo.getBizId(), contactId);
        if (CollectionUtils.isEmpty(dimissionUserNums)) {
            return;
        }
        List<WeworkUser> weworkUserList = weworkUserMapper.queryInfoListByNums(dimissionUserNums);
        List<String> enWeworkUserIds = weworkUserList.stream().map(it->it.getWeworkUserId()).collect(Collectors.toList());
        Map<String,String> weworkUserIdMap = Maps.newHashMap();
        Map<String, SearchWeworkUserDto> chatUserIdFromEs = null;
        // Only for agent corps, the dimission members' ids are decrypted and their conversations
        // with the contact are read from the index to get last-message times. Non-agent corps skip
        // this, so chatUserIdFromEs stays null.
        if(useAgent == 1){
            //将员工id转换为解密后的id
            weworkUserIdMap = agentDecryptWeworkUserIdMapper.queryMapByEncryptUserIds(userInfo.getBizId(), enWeworkUserIds);
            ChatWeworkUserReq weworkUserReq = new ChatWeworkUserReq();

            if (YnEnum.YES.getValue().equals(useAgent)) {
                weworkUserReq.setWeworkUserIdList(weworkUserIdMap.values());
            } else {
                weworkUserReq.setWeworkUserIdList(enWeworkUserIds);
            }

            weworkUserReq.setUserAgent(useAgent);
            weworkUserReq.setOnlyShowChatUser(onlyShowChatUser);
            weworkUserReq.setCorpId(userInfo.getCorpId());
            weworkUserReq.setDecryptContactId(deContactId);
            weworkUserReq.setBizId(userInfo.getBizId());
            SearchChatUserFromEsResp chatUserFromEsResp = getChatUserIdFromEs(weworkUserReq);
            List<SearchWeworkUserDto> searchWeworkUserDtos = chatUserFromEsResp.getSearchWeworkUserDtos();
            if(CollectionUtils.isNotEmpty(searchWeworkUserDtos)){
                chatUserIdFromEs = searchWeworkUserDtos.stream()
                        .filter(item -> StringUtils.isNotBlank(item.getWeworkUserId()))
                        .collect(Collectors.toMap(SearchWeworkUserDto::getWeworkUserId, Function.identity(), (u, v) -> v));
            }

        }

        for (WeworkUser weworkUser : weworkUserList) {
            SearchWeworkUserResp userResp = new SearchWeworkUserResp();
            userResp.setWeworkUserNickName(weworkUser.getName());
            userResp.setAvatar(weworkUser.getAvatar());
            // The member number is exposed as weworkUserId, the same as in the main list.
            userResp.setWeworkUserId(weworkUser.getNum());
            userResp.setIsDimission(1);
            String weworkUserId = weworkUser.getWeworkUserId();
            if(useAgent == 1){
                weworkUserId = weworkUserIdMap.getOrDefault(weworkUserId,weworkUserId);
            }
            if(StringUtils.isNoneBlank(weworkUserId,deContactId)){
                String conversationId = Lists.newArrayList(weworkUserId, deContactId).stream()
                        // 按字典顺序排序
                        .sorted()
                        .collect(Collectors.joining("$$"));
                userResp.setConversationId(conversationId);
            }

            if(MapUtils.isNotEmpty(chatUserIdFromEs)){
                Set<String> chatWeworkUsers = chatUserIdFromEs.keySet();
                if(chatWeworkUsers.contains(weworkUserId)){
                    SearchWeworkUserDto dto = chatUserIdFromEs.get(weworkUserId);
                    userResp.setLastMsgTime(dto.getLastMsgTime());
                }
            }
            // With onlyShowChatUser YES, a dimission member is added only if the index found a
            // conversation for it, so non-agent corps add none. Otherwise every dimission member
            // is added.
            if(YnEnum.YES.getValue().equals(onlyShowChatUser)){
                if(MapUtils.isNotEmpty(chatUserIdFromEs)){
                    Set<String> chatWeworkUsers = chatUserIdFromEs.keySet();
                    if(chatWeworkUsers.contains(weworkUserId)) {
                        result.add(userResp);
                    }
                }
            } else {
                result.add(userResp);
            }
        }
    }

    @Override
    public WeworkUserDetailRespDto detail(WeworkUserBaseReq req) {
        log.info("detail req:{}", JSON.toJSONString(req));
        // baseValidate throws IllegalArgumentException when the operator, biz or corp is missing.
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("detail: bizId:{}, corpId:{}, id:{}", currentUserInfo.getBizId(), currentUserInfo.getCorpId(), currentUserInfo.getId());
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getWeworkUserId()), "企微成员的唯一id不能为空");
        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(req.getWeworkUserId());
        // A member from another corp is treated as not found, and null is returned.
        if (Objects.isNull(weworkUser) || !Objects.equals(weworkUser.getCorpId(), currentUserInfo.getCorpId())) {
            log.info("detail: 查不到成员:{}", req.getWeworkUserId());
            return null;
        }

        WeworkUserDetailRespDto detailRespDto = new WeworkUserDetailRespDto();
        detailRespDto.setNickname(weworkUser.getName());
        // The alias field carries the stored member id, and isDimission below carries isDeleted.
        detailRespDto.setAlias(weworkUser.getWeworkUserId());
        detailRespDto.setAddress(weworkUser.getAddress());
        detailRespDto.setAvatar(weworkUser.getAvatar());
        detailRespDto.setThumbAvatar(weworkUser.getThumbAvatar());
        detailRespDto.setMobile(weworkUser.getMobile());
        detailRespDto.setEmail(weworkUser.getEmail());
        detailRespDto.setTelephone(weworkUser.getTelephone());
        detailRespDto.setPosition(weworkUser.getPosition());
        detailRespDto.setExternalPosition(weworkUser.getExternalPosition());
        detailRespDto.setIsDimission(weworkUser.getIsDeleted());
        detailRespDto.setGender(weworkUser.getGender());
        String externalCorpName = getExternalCorpName(weworkUser.getExternalProfile());
        log.info("detail: externalCorpName:{}", externalCorpName);
        detailRespDto.setExternalCorpName(externalCorpName);

        // When the profile has no external corp name, the corp's own name is shown instead.
        if (StringUtils.isEmpty(externalCorpName)) {
            WeworkCorp weworkCorp = weworkCorpMapper.getByCorpId(currentUserInfo.getCorpId());
            if (Objects.nonNull(weworkCorp) && StringUtils.isNotEmpty(weworkCorp.getCorpName())) {
                detailRespDto.setExternalCorpName(weworkCorp.getCorpName());
            }
        }

        List<WeworkDepartmentUser> departmentUsers =  weworkDepartmentUserMapper.queryUserDeptInfo(currentUserInfo.getCorpId(), currentUserInfo.getBizId(), weworkUser.getWeworkUserId());
        List<DeptNameDto> deptNameDtos = Lists.newArrayList();
        int isLeaderInDept = 0;
        if (CollectionUtils.isNotEmpty(departmentUsers)) {
            List<Integer> deptIds = Lists.newArrayList();
            boolean isContinue = true;
            // isLeaderInDept becomes 1 at the first department the member leads, and isContinue
            // stops the later records from checking again.
            for (WeworkDepartmentUser deptUser : departmentUsers) {
                if (isContinue && deptUser.getIsLeaderInDept() != null && deptUser.getIsLeaderInDept() == 1) {
                    isLeaderInDept = 1;
                    isContinue = false;
                }
                if (Objects.nonNull(deptUser.getDepartmentId())) {
                    deptIds.add(deptUser.getDepartmentId());
                }
            }

            log.info("detail: deptIds:{}", deptIds);
            //根据目标id，重新排序
            sortListByMainDept(deptIds, weworkUser.getMainDepartment());

            // Each department id is mapped to its parent chain stored child-first, so the loop
            // walks the chain backwards. A chain [Team, Sales, Root] gives the label
            // "Root/Sales/Team".
            Map<Integer, List<WeworkDepartment>> deptNames = buildDeptLine(deptIds, currentUserInfo);
            for (Map.Entry<Integer, List<WeworkDepartment>> entry : deptNames.entrySet()) {
                List<WeworkDepartment> list = entry.getValue();
                List<String> nameList = Lists.newArrayList();
                for (int i = list.size() - 1; i >= 0; i--) {
                    nameList.add(list.get(i).getName());
                }

                DeptNameDto deptNameDto = new DeptNameDto();
                deptNameDto.setDept(toStr(nameList, "/"));
                deptNameDtos.add(deptNameDto);
            }
        }

        detailRespDto.setIsLeaderInDept(isLeaderInDept);
        detailRespDto.setDepts(deptNameDtos);
        return detailRespDto;
    }

    /**
     * The comparator returns -1 whenever its first argument equals targetId and 1 otherwise, so
     * targetId is ranked ahead of any element it is compared with. When targetId is null, every
     * comparison returns 1.
     */
    private void sortListByMainDept(List<Integer> deptIds, Integer targetId) {
        log.info("sortListByMainDept: targetId:{}", targetId);
        deptIds.sort((o1, o2) -> {
            if (o1.equals(targetId)) {
                return -1;
            } else {
                return 1;
            }
        });
    }

    private Map<Integer, List<WeworkDepartment>> buildDeptLine(List<Integer> deptIds, CurrentUserInfo currentUserInfo) {
        // The LinkedHashMap keeps the order of deptIds, so the main department's line stays first.
        // Departments the mapper cannot find are skipped.
        Map<Integer, List<WeworkDepartment>> deptNames = Maps.newLinkedHashMap();
        if (CollectionUtils.isNotEmpty(deptIds)) {
            for (Integer depId : deptIds) {
                WeworkDepartment weworkDepartment = weworkDepartmentMapper.getDepartment(currentUserInfo.getCorpId(), depId);
                if (Objects.nonNull(weworkDepartment)) {
                    deptNames.put(depId, buildDept(weworkDepartment, currentUserInfo));
                }
            }
        }
        return deptNames;
    }

    /**
     * Walks parent links upward from the given department, collecting each one. Department id 1
     * ends the walk and is appended as the root. maxCount caps the walk at 10 non-root steps, so a
     * deeper or cyclic chain ends without the root. Example: 5 with parent 3, whose parent is 1,
     * yields [5, 3, 1].
     */
    private List<WeworkDepartment> buildDept(WeworkDepartment weworkDepartment, CurrentUserInfo currentUserInfo) {
        List<WeworkDepartment> deptList = Lists.newArrayList();
        int maxCount = 0;
        while (weworkDepartment.getDepartmentId().intValue() != 1 && maxCount++ < 10) {
            deptList.add(weworkDepartment);
            weworkDepartment = weworkDepartmentMapper.getDepartment(currentUserInfo.getCorpId(), weworkDepartment.getParentId());
        }

        if (weworkDepartment.getDepartmentId() == 1) {
            deptList.add(weworkDepartment);
            return deptList;
        }

        log.info("buildDept: deptList:{}", deptList);
        return deptList;
    }

    /**
     * Joins the elements with the delimiter and skips nulls, so ["a", null, "b"] with "/" gives
     * "a/b".
     */
    public static String toStr(List list, String delimiter) {
        return Joiner.on(delimiter).skipNulls().join(list);
    }

    /**
     * Reads external_corp_name from the profile JSON. Empty input, the literal text "null" and
     * JSON that fails to parse all give an empty string, and a missing key gives null.
     */
    private String getExternalCorpName(String externalProfile) {
        log.info("getExternalCorpName: externalProfile:{}", externalProfile);
        if (StringUtils.isEmpty(externalProfile) || "null".equals(externalProfile)) {
            return "";
        }

        try {
            JSONObject jsonObject = JSONObject.parseObject(externalProfile);
            return jsonObject.getString("external_corp_name");
        } catch (Exception e) {
            return "";
        }
    }

    @Override
    public ContactStatisticDto queryContactStatistic(ContactStatisticParams params) {
        if (params == null) {
            return null;
        }
        params.checkParams();
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        String corpId = currentUserInfo.getCorpId();
        // The request carries a member number; the API needs the stored member id.
        String weworkUserId = this.getWeworkUserIdByNum(params.getWeworkUserId());
        UserBehaviorParams behaviorParams = new UserBehaviorParams();
        behaviorParams.setUserIds(Lists.newArrayList(weworkUserId));
        List<Map<String, Long>> queryTimeList = splitDate(params.getStartTime(), params.getEndTime());
        List<BehaviorData> userBehaviorDataList = Lists.newArrayList();
        for (Map<String, Long> timeMap : queryTimeList) {
            //毫秒转为秒
            behaviorParams.setStartTime(timeMap.get("startTime")/ 1000);
            behaviorParams.setEndTime(timeMap.get("endTime")/ 1000);
            log.info("params: {}", behaviorParams);
            List<BehaviorData> list = externalStatisticClient.getUserBehaviorData(corpId, behaviorParams);
            userBehaviorDataList.addAll(list);
        }
        ContactStatisticDto contactStatisticDto = new ContactStatisticDto();
        contactStatisticDto.setWeworkUserNum(params.getWeworkUserId());
        int totalChatCnt = 0;
        int totalMessageCnt = 0;
        int totalNegativeFeedbackCnt = 0;
        int totalNewApplycnt = 0;
        int totalNewContactCnt = 0;
        float totalReplyPercentage = 0;
        int replyPercentageNum = 0;
        int totalAvgReplyTime = 0;
        int avgReplyTimeNum = 0;
        for (BehaviorData behaviorData : userBehaviorDataList) {
            if (behaviorData.getChatCnt() != null) {
                totalChatCnt += behaviorData.getChatCnt();
            }
            if (behaviorData.getMessageCnt() != null) {
                totalMessageCnt += behaviorData.getMessageCnt();
            }
            if (behaviorData.getNegativeFeedbackCnt() != null) {
                totalNegativeFeedbackCnt += behaviorData.getNegativeFeedbackCnt();
            }
            if (behaviorData.getNewApplyCnt() != null) {
                totalNewApplycnt += behaviorData.getNewApplyCnt();
            }
            if (behaviorData.getNewContactCnt() != null) {
                totalNewContactCnt += behaviorData.getNewContactCnt();
            }
            // Only entries that carry a value count toward the averages, and how many did so is
            // tracked separately for each average.
            if (behaviorData.getReplyPercentage() != null) {
                totalReplyPercentage += behaviorData.getReplyPercentage();
                replyPercentageNum++;
            }
            if (behaviorData.getAvgReplyTime() != null) {
                totalAvgReplyTime += behaviorData.getAvgReplyTime();
                avgReplyTimeNum++;
            }
        }
        contactStatisticDto.setChatCnt(totalChatCnt);
        contactStatisticDto.setMessageCnt(totalMessageCnt);
        contactStatisticDto.setNegativeFeedbackCnt(totalNegativeFeedbackCnt);
        contactStatisticDto.setNewApplyCnt(totalNewApplycnt);
        contactStatisticDto.setNewContactCnt(totalNewContactCnt);
        DecimalFormat decimalFormat = new DecimalFormat("##0.00");
        // Example: percentages 40 and 55 from two chunks give "47.50"; with no contributing entry
        // the result is "0.00".
        if (replyPercentageNum != 0) {
            contactStatisticDto.setReplyPercentage(decimalFormat.format(totalReplyPercentage / replyPercentageNum));
        } else {
            contactStatisticDto.setReplyPercentage("0.00");
        }
        if (avgReplyTimeNum != 0) {
            // Multiplying by 1.0F forces float division, so reply times 30 and 45 give "37.50" and
            // not the integer 37.
            contactStatisticDto.setAvgReplyTime(decimalFormat.format((totalAvgReplyTime * 1.0F) / avgReplyTimeNum));
        } else {
            contactStatisticDto.setAvgReplyTime("0.00");
        }
        return contactStatisticDto;
    }

    @Override
    public ExternalUserStatisticDto getStatisticExternalUser(ExternalStatisticMutilParams params) {
        log.info("getStatisticExternalUser params: {}", params);
        if (params == null) {
            return null;
        }
        params.checkParams();

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        // 1. 权限
        Set<String> manageWeworkUserIds = this.queryCurManagerWeworkUser();
        log.info("getStatisticExternalUser manageWeworkUserIds : {}", manageWeworkUserIds);

        Set<String> weworkUserIds = Sets.newHashSet();
        // Explicit member numbers take precedence over departments. Each number is resolved to a
        // member id and dropped unless the operator manages it.
        if (StringUtils.isNotBlank(params.getWeworkUserIds())) {
            // 根据员工ID查询
            List<String> userIds = Arrays.asList(params.getWeworkUserIds().split(","));
            log.info("getStatisticExternalUser userIds : {}", userIds);
            for (String userId : userIds) {
                String weworkUserId = getWeworkUserIdByNum(userId);
                if (manageWeworkUserIds.contains(weworkUserId)) {
                    weworkUserIds.add(weworkUserId);
                }
            }
        } else if (StringUtils.isNotBlank(params.getDeptIds())) {
            // 根据部门及其子部门查询
            List<String> orgNums = Arrays.asList(params.getDeptIds().split(","));
            // Organization numbers are mapped to department ids, then expanded to every descendant
            // department, whose members are collected.
            List<Integer> weworkDepartmentIds = organizationMapper.queryWeworkDepartmentIdsByOrgNums(orgNums);
            log.info("getStatisticExternalUser orgNums : {}, weworkDepartmentIds: {}", orgNums, weworkDepartmentIds);
            Set<Integer> departIdSets = new HashSet<>(weworkDepartmentIds);
            Set<Integer> allDepartIds = departmentService.getAllFlatDepartment(corpId, departIdSets, true);
            log.info("getStatisticExternalUser allDepartIds: {}", allDepartIds);
            Set<String> depUsers = new HashSet<>();
            for (Integer dId : allDepartIds) {
                Set<String> departmentUserSet = departmentService.getDepartmentOfUser(corpId, dId);
                depUsers.addAll(departmentUserSet);
            }
            // 取相交集合
            weworkUserIds = Sets.intersection(manageWeworkUserIds, depUsers);
        } else {
            weworkUserIds = manageWeworkUserIds;
        }
        log.info("getStatisticExternalUser weworkUserIds: {}", weworkUserIds);
        return internalStatisticExternalUser(corpId, weworkUserIds, params.getStartTime(), params.getEndTime());
    }

    @Override
    public ExternalUserStatisticDto statisticExternalUser(ExternalStatisticParams params) {
        log.info("external statistic user params: {}", params);
        if (params == null) {
            return null;
        }
        params.checkParams();

        //1 权限
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Set<String> manageWeworkUserIds = queryCurManagerWeworkUser();
        if (CollectionUtils.isEmpty(manageWeworkUserIds)) {
            log.info("statisticExternalUser,manageWeworkUserIds is empty");
            return new ExternalUserStatisticDto();
        }

        //2 获取查询条件的成员id
        manageWeworkUserIds = getFilteredWeworkUser(params.getWeworkUserIds(), params.getDeptIds(), manageWeworkUserIds, userInfo.getBizId(), userInfo.getCorpId());
        if (CollectionUtils.isEmpty(manageWeworkUserIds)) {
            log.info("statisticExternalUser,manageWeworkUserIds is empty");
            return new ExternalUserStatisticDto();
        }

        return internalStatisticExternalUser(corpId,manageWeworkUserIds,params.getStartTime(), params.getEndTime());
    }


    /**
     * 获取过滤后的成员id列表
     */
    private Set<String> getFilteredWeworkUser(Collection<String> weworkUserIds,Collection<Long> deptIds,Set<String> managerWeworkUserIds,Long bizId, String cropId){
        if (CollectionUtils.isEmpty(managerWeworkUserIds)) {
            return Collections.emptySet();
        }
        // Ids from member numbers and ids from departments are unioned, so passing both widens the
        // filter rather than narrowing it.
        Set<String> weworkUserIdsByParams = new HashSet<>();
        if(CollectionUtils.isNotEmpty(weworkUserIds)) {
            Map<String,String> weworkUserNumAndWeworkUserIdMap = weworkUserMapper.queryWeworkUserIdMapByNums(weworkUserIds);
            Collection<String> weworkUserIdByParams = weworkUserNumAndWeworkUserIdMap.values();
            weworkUserIdsByParams.addAll(weworkUserIdByParams);
        }
        if(CollectionUtils.isNotEmpty(deptIds)) {
            // Department ids are organization node ids here. They are expanded to all descendants,
            // mapped to department ids and then to member ids.
            Set<Long> subOrgIds = nodeService.getPosterityIds(deptIds, bizId);
            Set<Integer> deptIdsRes = orgService.getDepartmentIds(subOrgIds);
            Set<String> weworkUserIdByDeptParams = weworkDepartmentUserMapper.selectWeworkUserId(cropId,deptIdsRes);
            weworkUserIdsByParams.addAll(weworkUserIdByDeptParams);
        }

        //根据传的使用人和部门id
        if(CollectionUtils.isNotEmpty(weworkUserIds) || CollectionUtils.isNotEmpty(deptIds)){
            // retainAll changes the caller's set in place, and that same set is returned. Example:
            // managed {a, b, c}, numbers resolving to {b} and departments giving {c, d} leave {b,
            // c}.
            managerWeworkUserIds.retainAll(weworkUserIdsByParams);
            if (CollectionUtils.isEmpty(managerWeworkUserIds)) {
                log.info("getFilteredWeworkUser,weworkUserIds is empty");
                return Collections.emptySet();
            }
        }
        return managerWeworkUserIds;
    }

    /**
     * Builds three ascending per-day series for the given members: contacts added, contacts
     * deleted and total contacts. The daily log tables are summed in batches. For today, a value
     * missing from the logs is replaced by a live count.
     */
    private ExternalUserStatisticDto internalStatisticExternalUser(String corpId,Set<String> weworkUserIds, Date startTime, Date endTime) {
        log.info("internalStatisticExternalUser corpId: {}, weworkUserIds: {}, startTime: {}, endTime: {}", corpId, weworkUserIds, startTime, endTime);
        // 2. 时间
        List<String> dayList = getDayLists(startTime, endTime);
        // getDayLists returns days from end to start, so reversing gives ascending days.
        Collections.reverse(dayList);
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.warn("wework user list is empty");
            // An empty member set still yields one zero entry per day through buildEmpty.
            return new ExternalUserStatisticDto().buildEmpty(dayList);
        }

        ExternalUserStatisticDto result = new ExternalUserStatisticDto();

        // 当天数据实时计算
        String todayStr = DateUtil.getCurDate();
        int todayAddContacts = 0;
        int todayDelContacts = 0;
        int pageSize = 200;
        List<String> pageList = Lists.newArrayListWithCapacity(pageSize);
        // When today is in range, today's adds and deletes are counted live from the contact log.
        // These are used only where the daily logs have no entry for today.
        if (dayList.contains(todayStr)) {
            Date todayStartTime = DateUtil.getTodayStartTime();
            Date todayEndTime = DateUtil.getTodayEndTime();
            Map<String, Integer> todayAddMap = Maps.newHashMap();
            Map<String, Integer> todayDelMap = Maps.newHashMap();
            todayAddMap = weworkContactLogMapper.queryAddExternalStatisticMap(corpId, todayStartTime, todayEndTime, null);
            todayDelMap = weworkContactLogMapper.queryDelExternalStatisticMap(corpId, todayStartTime, todayEndTime);
            for(String weworkUserId:weworkUserIds){
                // The live maps are keyed by member number, so each id is converted with one
                // lookup per member.
                String userId = getWeworkUserNumById(corpId, weworkUserId);
                todayAddContacts += todayAddMap.getOrDefault(userId, 0);
                todayDelContacts += todayDelMap.getOrDefault(userId, 0);
            }
        }

        Map<String, Integer> addExternalUserMap = Maps.newHashMap();
        Map<String, Integer> delExternalUserMap = Maps.newHashMap();
        Map<String, Integer> totalExternalUserMap = Maps.newHashMap();
        // 分批汇总统计日志数据
        for (String weworkUserId: weworkUserIds) {
            pageList.add(weworkUserId);
            if (pageList.size() == pageSize) {
                // pageList is replaced by a new list of numbers and then cleared, and the loop
                // keeps filling that new list.
                pageList = getWeworkUserNumByIds(corpId, pageList);
                this.mergeMap(addExternalUserMap,weworkContactChangeLogMapper.queryContactAddCount(corpId, pageList, dayList));
                this.mergeMap(delExternalUserMap,weworkContactChangeLogMapper.queryContactDelCount(corpId, pageList, dayList));
                this.mergeMap(totalExternalUserMap,weworkContactNumLogMapper.queryContactCount(corpId, pageList, dayList));
                pageList.clear();
            }
        }

        if (CollectionUtils.isNotEmpty(pageList)) {
            // userId 转为 userNum
            pageList = getWeworkUserNumByIds(corpId, pageList);
            this.mergeMap(addExternalUserMap,weworkContactChangeLogMapper.queryContactAddCount(corpId, pageList, dayList));
            this.mergeMap(delExternalUserMap,weworkContactChangeLogMapper.queryContactDelCount(corpId, pageList, dayList));
            this.mergeMap(totalExternalUserMap,weworkContactNumLogMapper.queryContactCount(corpId, pageList, dayList));
            pageList.clear();
        }
        List<StatisticResult> totalResultCountList = Lists.newArrayList();
        List<StatisticResult> addResultCountList = Lists.newArrayList();
        List<StatisticResult> delResultCountList = Lists.newArrayList();

        for (int i = 0; i < dayList.size(); i++) {
            String dayStr = dayList.get(i);
            StatisticResult addStatisticResult = new StatisticResult();
            addStatisticResult.setDay(dayStr);
            int num = addExternalUserMap.getOrDefault(dayStr,0);
            addStatisticResult.setCount(num);
            // The live count for today is used only when the add map has no key for today; a
            // stored value, even 0, is kept.
            if (dayStr.equals(DateUtil.getCurDate()) && addExternalUserMap.get(dayStr) == null) {
                addStatisticResult.setCount(todayAddContacts);
            }
            addResultCountList.add(addStatisticResult);
            StatisticResult delStatisticResult = new StatisticResult();
            delStatisticResult.setDay(dayStr);
            num = delExternalUserMap.getOrDefault(dayStr,0);
            delStatisticResult.setCount(num);
            if (dayStr.equals(DateUtil.getCurDate()) && delExternalUserMap.get(dayStr) == null) {
                delStatisticResult.setCount(todayDelContacts);
            }
            delResultCountList.add(delStatisticResult);

            StatisticResult totalStatisticResult = new StatisticResult();
            totalStatisticResult.setDay(dayStr);
            num = totalExternalUserMap.getOrDefault(dayStr,0);
            totalStatisticResult.setCount(num);
            totalResultCountList.add(totalStatisticResult);

            // When today has no stored total, the live relation count over all the selected
            // members is used.
            if (dayStr.equals(DateUtil.getCurDate()) && totalExternalUserMap.get(dayStr) == null) {
                int todayTotal = weworkContactRelationMapper.queryWeworkContactRepeatTotal(corpId, weworkUserIds);
                totalStatisticResult.setCount(todayTotal);
            }
        }

        result.setAddContactCountList(addResultCountList);
        result.setDelContactCountList(delResultCountList);
        result.setTotalContactCountList(totalResultCountList);

        log.info("internalStatisticExternalUser get result: {}", result);
        return result;
    }

    /**
     * Adds every count in mergeMap to result under the same key: {d1: 2} merged with {d1: 3, d2:
     * 1} gives {d1: 5, d2: 1}.
     */
    private void mergeMap(Map<String,Integer> result, Map<String,Integer> mergeMap){
        for(String key:mergeMap.keySet()){
            if(result.containsKey(key)){
                result.put(key,result.get(key)+mergeMap.get(key));
            }else{
                result.put(key,mergeMap.get(key));
            }
        }
    }

    @Override
    public ExternalRoomStatisticDto statisticExternalRoom(ExternalStatisticParams params) {
        log.info("external statistic params: {}", params);
        if (params == null) {
            return null;
        }
        params.checkParams();
        //1 权限
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Set<String> managerWeworkUserIds = queryCurManagerWeworkUser();
        if (CollectionUtils.isEmpty(managerWeworkUserIds)) {
            log.info("statisticExternalRoom,manageWeworkUserIds is empty");
            return new ExternalRoomStatisticDto();
        }
        //2 获取查询条件的成员id
        managerWeworkUserIds = getFilteredWeworkUser(params.getWeworkUserIds(), params.getDeptIds(), managerWeworkUserIds, userInfo.getBizId(), userInfo.getCorpId());
        if (CollectionUtils.isEmpty(managerWeworkUserIds)) {
            log.info("statisticExternalRoom,manageWeworkUserIds is empty");
            return new ExternalRoomStatisticDto();
        }
        Date startTime = params.getStartTime();
        Date endTime = params.getEndTime();
        //2. 时间
        List<String> dayStrList = getDayLists(startTime, endTime);
        Collections.reverse(dayStrList);
        List<String> weworkUserNums = getWeworkUserNumByIds(corpId, managerWeworkUserIds);
        // Totals are read from the daily log by day string; joins and quits are counted over the
        // raw time range and keyed by day string.
        Map<String, Integer> totalRoomMap = weworkRoomNumLogMapper.queryUserRoomCount(corpId, weworkUserNums, dayStrList);
        Map<String, Integer> joinRoomMap = weworkRoomJoinQuitLogMapper.queryJoinCount(corpId, startTime, endTime, weworkUserNums);
        Map<String, Integer> quitRoomMap = weworkRoomJoinQuitLogMapper.queryQuitCount(corpId, startTime, endTime, weworkUserNums);
        ExternalRoomStatisticDto result = new ExternalRoomStatisticDto();
        List<StatisticResult> totalRoomList = Lists.newArrayList();
        List<StatisticResult> joinRoomList = Lists.newArrayList();
        List<StatisticResult> quitRoomList = Lists.newArrayList();
        for (String dayStr : dayStrList) {
            StatisticResult statisticResult = new StatisticResult();
            statisticResult.setDay(dayStr);
            statisticResult.setCount(totalRoomMap.getOrDefault(dayStr, 0));
            if(dayStr.equals(DateUtil.getCurDate()) && totalRoomMap.get(dayStr) == null){
                int todayTotal = weworkChatRoomRelationMapper.queryChatRoomCountByMembers(corpId, managerWeworkUserIds);
                statisticResult.setCount(todayTotal);
            }
            totalRoomList.add(statisticResult);

            StatisticResult joinStatistic = new StatisticResult();
            joinStatistic.setDay(dayStr);
            joinStatistic.setCount(joinRoomMap.getOrDefault(dayStr, 0));
            joinRoomList.add(joinStatistic);

            StatisticResult quitStatistic = new StatisticResult();
            quitStatistic.setDay(dayStr);
            quitStatistic.setCount(quitRoomMap.getOrDefault(dayStr, 0));
            quitRoomList.add(quitStatistic);
        }
        result.setTotalWeworkRoomCountList(totalRoomList);
        result.setJoinWeworkRoomCountList(joinRoomList);
        result.setQuitWeworkRoomCountList(quitRoomList);
        return result;
    }

    @Override
    public Set<String> queryCurManagerWeworkUser() {
        StopWatchDto timer = new StopWatchDto("queryCurManagerWeworkUser", true, log);
        // 获取当前用户管理节点ID
        timer.start("getManageNodeIds");
        Set<Long> nodeIds = userRoleCommonService.getManageNodeIds();
        timer.stop();
        // 根据数据权限 生成 租户 部门ID
        timer.start("getDepartmentIds");
        Set<Integer> departmentIds = orgService.getDepartmentIds(nodeIds);
        timer.stop();
        String currentCorpId = LoginUtils.getCurrentUser().getCorpId();
        timer.start("selectByCorpIdAndDepartmentIds");
        Set<String> weworkUserIds = weworkDepartmentUserMapper.selectByCorpIdAndDepartmentIds(currentCorpId, departmentIds, true);
        timer.stop();
        // 添加当前用户对应的 企微UserId
        Long userId = LoginUtils.getCurrentUser().getId();
        timer.start("queryWeworkUserIdOfUser");
        String ownerWeworkUserId = userMapper.queryWeworkUserIdOfUser(userId);
        timer.stop();
        if (StringUtils.isNotBlank(ownerWeworkUserId)) {
            weworkUserIds.add(ownerWeworkUserId);
        }
        timer.print();
        return weworkUserIds;
    }

    @Override
    public Set<String> queryCurManagerVipWeworkUser() {
        String currentCorpId = LoginUtils.getCurrentUser().getCorpId();
        Set<String> weworkUserIds = queryCurManagerWeworkUser();
        return weworkUserMapper.queryVipUserByWeworkUserId(currentCorpId, weworkUserIds).stream().map(a -> a.getWeworkUserId()).collect(Collectors.toSet());
    }

    @Override
    public Set<String> filterVipWeworkUser(Set<String> weworkUserIds) {
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            return Sets.newHashSet();
        }
        String currentCorpId = LoginUtils.getCurrentUser().getCorpId();
        return weworkUserMapper.queryVipUserByWeworkUserId(currentCorpId, weworkUserIds).stream().map(a -> a.getWeworkUserId()).collect(Collectors.toSet());
    }

    @Override
    public Set<String> queryCurManagerWeworkUserContainDel() {
        // 获取当前用户管理节点ID
        Set<Long> nodeIds = userRoleCommonService.getManageNodeIds();
        // 根据数据权限 生成 租户 部门ID
        Set<Integer> departmentIds = orgService.getDepartmentIds(nodeIds);
        String currentCorpId = LoginUtils.getCurrentUser().getCorpId();
        Set<String> weworkUserIds = weworkDepartmentUserMapper.selectUserIdContainDel(currentCorpId, departmentIds);

        // 添加当前用户对应的 企微UserId
        Long userId = LoginUtils.getCurrentUser().getId();
        String ownerWeworkUserId = userMapper.queryWeworkUserIdOfUser(userId);
        if (StringUtils.isNotBlank(ownerWeworkUserId)) {
            weworkUserIds.add(ownerWeworkUserId);
        }
        return weworkUserIds;
    }

    /**
     * 从结束日期倒推到开始日期，生成日期字符串列表
     */
    private List<String> getDayLists(Date startTime, Date endTime) {
        List<String> result = Lists.newArrayList();
        String startDateStr = DateUtil.dateToDateString(startTime, "yyyy-MM-dd");
        String endDateStr = DateUtil.dateToDateString(endTime, "yyyy-MM-dd");

        // Both ends are included. The loop steps back one day at a time until the formatted string
        // equals the start. A three-day range gives [end, end-1, start], and equal start and end
        // give a single entry.
        result.add(endDateStr);
        Date temp = endTime;
        while (!endDateStr.equals(startDateStr)) {
            temp = DateUtil.getDateAddDay(temp, -1);
            endDateStr = DateUtil.dateToDateString(temp, "yyyy-MM-dd");
            result.add(endDateStr);
        }
        return result;
    }

    /**
     * 分割时间段（每段跨度不超过29天）
     */
    private List<Map<String, Long>> splitDate(Date startTime, Date endTime) {
        // Each chunk spans at most 29 days, expressed in milliseconds, and both bounds are moved
        // to the start of their day.
        long timeLen = 29L * 24 * 60 * 60 * 1000;
        long queryStart = DateUtil.getTheDateBegin(startTime);
        long queryEnd = DateUtil.getTheDateBegin(endTime);

        List<Map<String, Long>> result = Lists.newArrayList();
        // While the remaining span exceeds 29 days, a chunk is emitted that ends at queryEnd and
        // starts 29 days earlier, and queryEnd moves below that start. The final chunk runs from
        // queryStart to the remaining end, so chunks come out newest first, and a 10-day range
        // gives a single chunk.
        while (queryEnd - queryStart > timeLen) {
            Map<String, Long> map = new HashMap<>();
            map.put("endTime", queryEnd);
            map.put("startTime", queryEnd - timeLen);
            result.add(map);
            queryEnd = queryEnd - timeLen - 24 * 60 * 60;
        }
        Map<String, Long> map = new HashMap<>();
        map.put("endTime", queryEnd);
        map.put("startTime", queryStart);
        result.add(map);
        return result;
    }



    @Override
    public Map<String, String> getWeworkUserNameMap(String corpId, List<String> weworkUserId) {
        // Maps stored member id to name; if the query returns an id twice, the later name wins.
        List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUserInfoList(corpId, weworkUserId);
        Map<String, String> mapWeworkUserNames = Maps.newHashMap();
        for (WeworkUser weworkUser : weworkUsers) {
            mapWeworkUserNames.put(weworkUser.getWeworkUserId(), weworkUser.getName());
        }
        return mapWeworkUserNames;
    }

    @Override
    public List<WeworkUserListDto> list(WeworkUserReq params) {
        if (params == null)
            return null;
        Long bizId = params.getBizId();
        // 1. 查询管理成员
        Set<String> managerWeworkUserIds = this.queryCurManagerWeworkUser();
        boolean notContainDeleted = true;
        // containDel 1 swaps in the scope that includes deleted members and also makes the
        // department lookups include them.
        if (params.getContainDel() != null && params.getContainDel() == 1) {
            managerWeworkUserIds = this.queryCurManagerWeworkUserContainDel();
            notContainDeleted = false;
        }

        // 2. 查询部门成员
        Set<String> departmentWeworkUserIds = Sets.newHashSet();
        if (params.getWeworkDepartmentId() != null) {
            // containChildNode null or 1 includes every descendant department, and 0 only the
            // given one. Any other value leaves the set empty, so the method returns an empty
            // list.
            if (params.getContainChildNode() == null || params.getContainChildNode() == 1) {
                // 3. 递归获取子部门 ID
                Set<Integer> departments = departmentService.getChildDepartment(params.getCorpId(), params.getWeworkDepartmentId(), true);
                // 4. 查询子部门关联的成员
                departmentWeworkUserIds = weworkDepartmentUserMapper.selectByCorpIdAndDepartmentIds(params.getCorpId(), departments, notContainDeleted);
            }else if (params.getContainChildNode() == 0) {
                departmentWeworkUserIds = weworkDepartmentUserMapper.selectByCorpIdAndDepartmentIds(params.getCorpId(), Lists.newArrayList(params.getWeworkDepartmentId()), notContainDeleted);
            }

            if (CollectionUtils.isEmpty(departmentWeworkUserIds))
                return Lists.newArrayList();
        }

        // 5. 获取最终weworkUserId
        Set<String> queryWeworkUserIds = managerWeworkUserIds;
        // authControl 0 drops the permission scope. With a department, only its members are used;
        // without one, the id set is null, which turns off the id range below.
        if (params.getAuthControl() != null && params.getAuthControl() == 0) {
            queryWeworkUserIds = null;
            if (params.getWeworkDepartmentId() != null)
                queryWeworkUserIds = departmentWeworkUserIds;
        }else if (params.getWeworkDepartmentId() != null) {
            // Otherwise the department members are intersected with the managed scope through a
            // live Sets view.
            queryWeworkUserIds = Sets.intersection(managerWeworkUserIds, departmentWeworkUserIds);
        }

        List<String> vipUserList = Lists.newArrayList();
        // VIP type 1 narrows the ids to VIP members of the biz. When the biz has no VIP members,
        // an empty id set is passed with the range still on.
        if (params.getVipType() != null && params.getVipType() == 1) {
            vipUserList = vipWeworkAuthorizeAccountMapper.queryBizVipUserStatus(bizId);
            if (CollectionUtils.isNotEmpty(vipUserList)) {
                List<String> vipWeworkUserIds = weworkUserMapper.queryWeworkUserIdByNums(vipUserList);
                queryWeworkUserIds = queryWeworkUserIds == null ? Sets.newHashSet(vipWeworkUserIds)
                        : Sets.intersection(queryWeworkUserIds, Sets.newHashSet(vipWeworkUserIds));
            }else {
                queryWeworkUserIds = Sets.newHashSet();
            }
        }

        // 6. 分页查询员工列表
        QueryWeworkUserListDto queryParams = new QueryWeworkUserListDto();
        queryParams.setQuery(params.getQuery());
        queryParams.setPosition(params.getPosition());
        queryParams.setWeworkUserIds(queryWeworkUserIds);
        queryParams.setCorpId(params.getCorpId());
        queryParams.setIsSuiteAuth(params.getIsSuiteAuth());
        queryParams.setIsAgentAuth(params.getIsAgentAuth());
        queryParams.setPageDto(params.getPageDto());
        queryParams.setContainDel( params.getContainDel());
        queryParams.setUseWeworkUserRange(true);
        // The id-range filter is turned off only when no id set applies.
        if (queryWeworkUserIds == null) {
            queryParams.setUseWeworkUserRange(false);
        }
        queryParams.setWeworkRoleType(params.getWeworkRoleType());
        // 设置VIP类型
        queryParams.setVipType(params.getVipType());
        log.info("weworkUserList, queryParams: {}", queryParams);
        List<WeworkUser> list = weworkUserMapper.queryWeworkUserList(queryParams);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        // The total is counted only for paged requests and is written back to the caller's page
        // object.
        if (params.getPageDto() != null) {
            int total = weworkUserMapper.queryWeworkUserCount(queryParams);
            params.getPageDto().setCount(total);
        }

        return buildUserListDto(params, list, vipUserList);
    }

    @Override
    public List<WeworkUserListDto> listAll(WeworkUserReq params) {
        if (params == null)
            return null;

        String corpId = params.getCorpId();

        // 分页查询员工列表
        QueryWeworkUserListDto queryParams = new QueryWeworkUserListDto();
        queryParams.setQuery(params.getQuery());
        queryParams.setCorpId(corpId);
        queryParams.setPageDto(params.getPageDto());
        queryParams.setUseWeworkUserRange(false);
        log.info("weworkUserListAll, queryParams: {}", queryParams);
        List<WeworkUser> list = weworkUserMapper.queryWeworkUserList(queryParams);
        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        if (params.getPageDto() != null) {
            int total = weworkUserMapper.queryWeworkUserCount(queryParams);
            params.getPageDto().setCount(total);
        }

        return buildUserListDto(params, list, Lists.newArrayList());
    }

    /**
     * Maps member rows to list DTOs. The lookups for departments, regions, organizations,
     * add-friend configs, licenses and the caller's role are loaded once for the whole page, then
     * applied row by row. The member number is exposed as weworkUserId.
     */
    private List<WeworkUserListDto> buildUserListDto(WeworkUserReq params, List<WeworkUser> list, List<String> vipUserList) {
        Long bizId = params.getBizId();
        String corpId = params.getCorpId();
        List<WeworkUserListDto> result = Lists.newArrayList();

        // 获取成员与部门翻译
        Map<Integer, Integer> departMap = departmentService.queryDepartMap(corpId);
        Map<Integer, String> departNameMap = departmentService.queryDepartNameMap(corpId);
        List<String> weworkUserNums = list.stream().map(item -> item.getNum()).collect(Collectors.toList());
        Map<String, Long> userRegionMap = departmentService.getWeworkUserRegionMap(corpId, weworkUserNums);
        // 默认空数据
        List<String> groupSendWeworkUserNums = null;
        Integer currentUserWeworkRoleType = null;
        // 查询当前用户管理的成员及其企微角色
        String currentUserWeworkUserNum = userMapper.getWeworkUserNumByCorpIdAndUserId(corpId, params.getQueryUserId());
        if (StringUtils.isNotBlank(currentUserWeworkUserNum)) {
            groupSendWeworkUserNums = weworkUserRoleManageUserMapper.queryManagedWeworkUserNums(corpId, currentUserWeworkUserNum);
            currentUserWeworkRoleType = weworkUserRoleMapper.selectRoleTypeByCorpIdAndWeworkUserNum(corpId, currentUserWeworkUserNum);
        }
        Set<Integer> mainDepartIds = list.stream().map(it -> it.getMainDepartment()).collect(Collectors.toSet());
        List<Organization> organizationList = organizationMapper.queryOrgByDepartmentIds(bizId, mainDepartIds);
        // toMap without a merge function throws IllegalStateException on a repeated key, so at
        // most one organization per department id is expected, and later at most one add-friend
        // config per member.
        Map<Integer, Organization> organizationMap = organizationList.stream().collect(Collectors.toMap(Organization::getWeworkDepartmentId, Function.identity()));

        // 设置VIP在线状态使用，这里仅仅在查询VIP时使用
        Map<String, Integer> weworkOnlineMap = Maps.newHashMap();
        // Online status is loaded only for VIP listings, keyed by the members' digit ids.
        if (params.getVipType() != null && params.getVipType() == 1) {
            List<String> weworkDigitIds = list.stream().filter(it -> StringUtils.isNotBlank(it.getWeworkDigitId())).map(it -> it.getWeworkDigitId()).collect(Collectors.toList());
            weworkOnlineMap = getWeworkIdOnlineMap(bizId, weworkDigitIds);
        }
        // 查询当前人员列表下的加人配置
        List<AddFriendConfig> friendConfigs = addFriendConfigMapper.queryByWeworkUserNums(corpId, weworkUserNums);
        Map<String, AddFriendConfig> configMap = friendConfigs.stream()
                .collect(Collectors.toMap(AddFriendConfig::getWeworkUserNum, Function.identity()));
        List<String> weworkUserIds = list.stream().map(item -> item.getWeworkUserId()).collect(Collectors.toList());
        Map<String,Integer> licenseMaps = userMapper.selectLicenseByWeworkUserId(bizId,weworkUserIds);
        for (WeworkUser weworkUser : list) {
            WeworkUserListDto userListDto = new WeworkUserListDto();
            userListDto.setWeworkUserId(weworkUser.getNum());
            userListDto.setWeworkUserName(weworkUser.getName());
            userListDto.setAvatar(weworkUser.getAvatar());
            userListDto.setEmail(weworkUser.getEmail());
            userListDto.setMobile(weworkUser.getMobile());
            userListDto.setSex(weworkUser.getGender());
            userListDto.setPosition(weworkUser.getPosition());
            userListDto.setIsAgentAuth(weworkUser.getIsAgentAuth());
            userListDto.setIsSuiteAuth(weworkUser.getIsSuiteAuth());
            userListDto.setIsDeleted(weworkUser.getIsDeleted());
            userListDto.setRegionInfoId(userRegionMap.get(weworkUser.getNum()));
            WeworkActiveStatusEnum status = WeworkActiveStatusEnum.get(weworkUser.getStatus());
            userListDto.setStatusDto(EnumDto.from(status));
            AddFriendConfig config = configMap.get(weworkUser.getNum());
            // An error code of -999 is not reported; any other code is copied together with its
            // message.
            if (config != null && config.getErrorCode() != -999) {
                userListDto.setErrorCode(config.getErrorCode());
                userListDto.setErrorMsg(config.getErrorMsg());
            }

            // License status is filled only when the biz has any license rows. A member missing
            // from a non-empty map is shown as UNBIND.
            if(MapUtils.isNotEmpty(licenseMaps)){
                Integer licenseStatus = licenseMaps.getOrDefault(weworkUser.getWeworkUserId(), LicenseStatusEnum.UNBIND.getValue());
                String licenseStatusStr = Optional.ofNullable(licenseStatus).map(item-> LicenseStatusEnum.get(item).getDesc()).orElse(LicenseStatusEnum.UNBIND.getDesc());
                userListDto.setLicenseStatus(licenseStatus);
                userListDto.setLicenseStatusStr(licenseStatusStr);
            }
            // isVcode is 1 when the member has a non-empty vcode.
            userListDto.setIsVcode(StringUtils.isEmpty(weworkUser.getVcode()) ? 0 : 1);
            Integer weworkRoleType = weworkUser.getWeworkRoleType();

            if (Objects.nonNull(weworkRoleType)) {
                userListDto.setWeworkRoleType(weworkRoleType);
                userListDto.setWeworkRoleTypeDesc(WeworkRoleTypeEnum.get(weworkRoleType).getDesc());
            }

            // 群发成员列表是否可勾选
            userListDto.setGroupSendIsCanSelected(NumberUtils.INTEGER_ZERO);
            if (Objects.nonNull(currentUserWeworkRoleType)) {
                WeworkRoleTypeEnum weworkRoleTypeEnum = WeworkRoleTypeEnum.get(currentUserWeworkRoleType);
                // Only the ADMIN and PERSON_IN_CHARGE roles can make a row selectable; every other
                // role leaves it at 0.
                switch (weworkRoleTypeEnum) {
                    case ADMIN:
                        userListDto.setGroupSendIsCanSelected(NumberUtils.INTEGER_ONE);
                        break;
                    case PERSON_IN_CHARGE:
                        if (CollectionUtils.isNotEmpty(groupSendWeworkUserNums) && groupSendWeworkUserNums.contains(weworkUser.getNum())) {
                            userListDto.setGroupSendIsCanSelected(NumberUtils.INTEGER_ONE);
                        }
                        break;
                    default:
                }
            }

            Organization org = organizationMap.get(weworkUser.getMainDepartment());
            if (org != null) {
                userListDto.setOrgName(org.getName());
                userListDto.setOrgId(org.getId());
            }
            if (params.getShowNodes() != null && YnEnum.YES.getValue().equals(params.getShowNodes())) {
                userListDto.setNodes(departmentService.buildWeworkUser(bizId, corpId, weworkUser, departMap, departNameMap));
            }
            // VIP rows are matched by member number against vipUserList, and their online status
            // comes from the digit-id map, defaulting to 0.
            if (CollectionUtils.isNotEmpty(vipUserList) && vipUserList.contains(userListDto.getWeworkUserId())) {
                userListDto.setStatus(weworkOnlineMap.getOrDefault(weworkUser.getWeworkDigitId(), 0));
                userListDto.setVipUser(true);
            }

            result.add(userListDto);
        }

        return result;
    }

    /**
     * Asks the operate service for the online status of the digit ids and reads the reply only
     * when the response code is 0. Online maps to 1, anything else to 0. A null response, another
     * code or empty data leaves the map empty.
     */
    private Map<String, Integer> getWeworkIdOnlineMap(Long bizId, List<String> weworkDigitIds) {
        Map<String, Integer> weworkOnlineMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(weworkDigitIds)) {
            // 获取当前用户的在线状态
            BaseResponse<List<WeworkStatusInfo>> weworksStatus = operateService.queryWeworksStatus(bizId, weworkDigitIds);
            if (weworksStatus != null && weworksStatus.getCode() == 0) {
                List<WeworkStatusInfo> statusData = weworksStatus.getData();
                if (CollectionUtils.isEmpty(statusData)) {
                    log.warn("wework online status is empty");
                } else {
                    for (WeworkStatusInfo statusInfo : statusData) {
                        weworkOnlineMap.put(statusInfo.getWeworkId(), statusInfo.isOnline() ? 1 : 0);
                    }
                }
            }
        }
        return weworkOnlineMap;
    }

    @Override
    public List<WeworkUserNameRespDto> getWeworkUserNames(List<String> weworkUserNums) {
        log.info("getWeworkUserNames: weworkUserIds:{}", JSONObject.toJSONString(weworkUserNums));
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return Lists.newArrayList();
        }

        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("getWeworkUserNames: bizId:{}, corpId:{}, id:{}", currentUserInfo.getBizId(), currentUserInfo.getCorpId(), currentUserInfo.getId());
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(weworkUserNums), "输入用户唯一标识不能为空");
        List<WeworkUser> weworkUsers = weworkUserMapper.queryWeworkUsersByNums(currentUserInfo.getCorpId(), weworkUserNums);
        if (CollectionUtils.isEmpty(weworkUsers)) {
            log.info("getWeworkUserNames: no result");
            return Collections.emptyList();
        }

        List<WeworkUserNameRespDto> respDtos = Lists.newArrayList();
        for (WeworkUser weworkUser : weworkUsers) {
            WeworkUserNameRespDto dto = new WeworkUserNameRespDto();
            dto.setWeworkUserId(weworkUser.getNum());
            dto.setUserName(weworkUser.getName());
            dto.setAvatar(weworkUser.getAvatar());
            dto.setAlias(weworkUser.getAlias());
            respDtos.add(dto);
        }

        return respDtos;
    }

    @Override
    public String getWeworkUserIdByNum(String weworkUserNum) {
        if (StringUtils.isBlank(weworkUserNum)) {
            return null;
        }

        String weworkUserId = weworkUserMapper.queryWeworkUserIdByNum(weworkUserNum);
        if (StringUtils.isBlank(weworkUserId)) {
            log.warn("getWeworkUserNumById num is empty, weworkUserNum: {}", weworkUserNum);
        }
        return weworkUserId;
    }

    @Override
    public Map<String, WeworkUser> queryByWeworkUserNum(Long bizId, String weworkUserNum,Integer isAgent) {
        if (StringUtils.isBlank(weworkUserNum)) {
            return Maps.newHashMap();
        }
        Map<String,WeworkUser> result = Maps.newHashMap();
        if(YnEnum.YES.getValue().equals(isAgent)){
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(weworkUserNum);
            String encodeWeworkUserId = weworkUser.getWeworkUserId();
            String decodeWeworkUserId = agentDecryptWeworkUserIdMapper.queryByEncryptUserId(bizId, encodeWeworkUserId);
            result.put(decodeWeworkUserId,weworkUser);
            return result;
        } else {
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(weworkUserNum);
            result.put(weworkUser.getWeworkUserId(),weworkUser);
            return result;
        }

    }

    @Override
    public String getDecryptWeworkUserId(String weworkUserNum) {
        if (StringUtils.isBlank(weworkUserNum)) {
            return null;
        }

        String weworkUserId = getWeworkUserIdByNum(weworkUserNum);
        Long bizId = LoginUtils.getCurrentUserBizId();
        WeworkCorp weworkCorp = weworkCorpMapper.getByBizId(bizId);
        if (Objects.equals(weworkCorp.getIsNewDkf(), 1)) {
            return agentDecryptWeworkUserIdMapper.queryByEncryptUserId(bizId, weworkUserId);
        }
        return weworkUserId;
    }

    @Override
    public Map<String,String> getWeworkUserIdMapByNums(List<String> weworkUserNums){
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return Maps.newHashMap();
        }

        return weworkUserMapper.queryWeworkUserIdMapByNums(weworkUserNums);
    }

    @Override
    public List<WeworkUserDto> queryWeworkUserInfoByNums(List<String> weworkUserNums) {
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return Lists.newArrayList();
        }

        List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(weworkUserNums);
        return weworkUsers.stream().map(a -> new WeworkUserDto(a.getId(), a.getNum(), a.getName(), a.getAlias(), a.getAvatar())).collect(Collectors.toList());
    }

    @Override
    public String getWeworkUserNumById(String corpId, String weworkUserId) {
        if (StringUtils.isBlank(corpId) || StringUtils.isBlank(weworkUserId)) {
            return null;
        }

        String weworkUserNum = weworkUserMapper.queryWeworkUserNumById(corpId, weworkUserId);
        if (StringUtils.isBlank(weworkUserNum)) {
            log.warn("getWeworkUserNumById num is empty corpId: {}, weworkUserId: {}", corpId, weworkUserId);
        }
        return weworkUserNum;
    }

    @Override
    public List<String> getWeworkUserNumByIds(String corpId, Collection<String> weworkUserIds) {
        if (StringUtils.isBlank(corpId) || CollectionUtils.isEmpty(weworkUserIds)) {
            return Lists.newArrayList();
        }
        return weworkUserMapper.queryWeworkUserNumByIds(corpId, weworkUserIds);
    }

    /**
     * Each check throws IllegalArgumentException with its own message, in the order operator, biz,
     * corp.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    @Override
    public Map<String, WeworkUser> queryUserByWeworkUserIds(String corpId, Collection<String> weworkUserIds) {
        if (StringUtils.isBlank(corpId) || CollectionUtils.isEmpty(weworkUserIds)) {
            return Maps.newHashMap();
        }
        List<WeworkUser> users = weworkUserMapper.queryWeworkUserInfoList(corpId, weworkUserIds);
        return users.stream().collect(Collectors.toMap(a -> a.getWeworkUserId(), a -> a));
    }

    @Override
    public Map<String, WeworkUser> queryUserByWeworkUserIds(Long bizId,Collection<String> weworkUserIds,Integer isAgent,String corpId){
        if (Objects.isNull(bizId) || CollectionUtils.isEmpty(weworkUserIds) || StringUtils.isBlank(corpId)) {
            return Maps.newHashMap();
        }
        Collection<String> realQueryUserId = weworkUserIds;
        if(YnEnum.YES.getValue().equals(isAgent)){
            Map<String,String> encryptUserIds = agentDecryptWeworkUserIdMapper.queryMapByDecryptUserIds(bizId,weworkUserIds);
            realQueryUserId =  encryptUserIds.keySet();
            Map<String,WeworkUser> result = Maps.newHashMap();
            if(CollectionUtils.isNotEmpty(realQueryUserId)) {
                List<WeworkUser> users = weworkUserMapper.queryWeworkUserInfoListByWeworkUserIds(bizId, corpId, realQueryUserId);
                Map<String,WeworkUser> weworkUserMap = users.stream().collect(Collectors.toMap(a -> a.getWeworkUserId(), a -> a));
                for(Map.Entry<String,WeworkUser> entry:weworkUserMap.entrySet()){
                    String decryptUserId = encryptUserIds.get(entry.getKey());
                    if(StringUtils.isNotBlank(decryptUserId)) {
                        result.put(decryptUserId,entry.getValue());
                    }
                }
            }
            return result;
        }else{
            List<WeworkUser> users = weworkUserMapper.queryWeworkUserInfoListByWeworkUserIds(bizId, corpId,realQueryUserId);
            return users.stream().collect(Collectors.toMap(a -> a.getWeworkUserId(), a -> a));
        }
    }

    @Override
    public Map<Long, WeworkUserInfo> queryWeworkUserByUserIds(String corpId, Collection<Long> userIds) {
        if (StringUtils.isBlank(corpId) || CollectionUtils.isEmpty(userIds)) {
            return Maps.newHashMap();
        }

        List<WeworkUserInfo> users = weworkUserMapper.queryWeworkUserByUserIds(corpId, userIds);
        return users.stream().collect(Collectors.toMap(a -> a.getUserId(), a -> a));
    }

    @Override
    public int externalUserNum(ExternalStatisticParams params) {
        log.info("external user num params: {}", params);
        if (params == null) {
            return 0;
        }

        //1 权限
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Set<String> manageWeworkUserIds = queryCurManagerWeworkUser();
        if (CollectionUtils.isEmpty(manageWeworkUserIds)) {
            log.info("externalUserNum,manageWeworkUserIds is empty");
            return 0;
        }

        //2 获取查询条件的成员id
        manageWeworkUserIds = getFilteredWeworkUser(params.getWeworkUserIds(), params.getDeptIds(), manageWeworkUserIds, userInfo.getBizId(), userInfo.getCorpId());
        if (CollectionUtils.isEmpty(manageWeworkUserIds)) {
            log.info("externalUserNum,manageWeworkUserIds is empty");
            return 0;
        }

        int num = weworkContactRelationMapper.queryWeworkContactTotal(corpId, manageWeworkUserIds);
        return num;
    }

    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addOrModWeworkRole(WeworkRoleReqDto reqDto) {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        log.info("addOrModWeworkRole,reqDto:{}, operatorId:{}, corpId:{}", reqDto, currentUser.getId(), currentUser.getCorpId());
        reqDto.validateParams();
        String corpId = currentUser.getCorpId();
        Integer weworkRoleType = reqDto.getWeworkRoleType();

        for (String weworkUserNum : reqDto.getWeworkUserNums()) {
            WeworkUserRole weworkUserRole = weworkUserRoleMapper.selectByCorpIdAndWeworkUserNum(corpId, weworkUserNum);
            if (Objects.nonNull(weworkUserRole)) {
                if (!weworkUserRole.getWeworkRoleType().equals(weworkRoleType)) {
                    weworkUserRole.setUpdateBy(currentUser.getId());
                    weworkUserRole.setUpdateTime(new Date());
                    weworkUserRole.setWeworkRoleType(weworkRoleType);
                    weworkUserRoleMapper.updateByPrimaryKey(weworkUserRole);
                }
                // 先删除原有的管理成员
                weworkUserRoleManageUserMapper.deleteByCorpIdAndWeworkUserNum(corpId, weworkUserNum);
                //负责人
                if (WeworkRoleTypeEnum.PERSON_IN_CHARGE.getValue() == weworkUserRole.getWeworkRoleType()) {
                    List<WeworkUserRoleManageUser> manageUsers = buildManagerUserList(currentUser, weworkUserNum, reqDto.getManageWeworkUserNums());
                    weworkUserRoleManageUserMapper.batchInsert(manageUsers);
                }
                continue;
            }

            weworkUserRole = buildWeworkUserRole(currentUser, weworkUserNum, weworkRoleType);
            weworkUserRoleMapper.insertSelective(weworkUserRole);
            //负责人
            if (WeworkRoleTypeEnum.PERSON_IN_CHARGE.getValue() == weworkUserRole.getWeworkRoleType()) {
                List<WeworkUserRoleManageUser> manageUsers = buildManagerUserList(currentUser, weworkUserNum, reqDto.getManageWeworkUserNums());
                weworkUserRoleManageUserMapper.batchInsert(manageUsers);
            }
        }
    }

    @Override
    public WeworkRoleDetailRespDto weworkRoleDetail(WeworkRoleDetailReqDto reqDto) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("weworkRoleDetail,params:{}, operatorId:{}, corpId:{}", reqDto, currentUserInfo.getId(), currentUserInfo.getCorpId());
        reqDto.validateParams();
        WeworkRoleDetailRespDto weworkRoleDetailRespDto = new WeworkRoleDetailRespDto();
        WeworkUserRole weworkUserRole = weworkUserRoleMapper.selectByCorpIdAndWeworkUserNum(currentUserInfo.getCorpId(), reqDto.getWeworkUserNum());
        if (Objects.isNull(weworkUserRole)) {
            //未设置员工角色，按普通员工处理
            log.info("成员weworkUserNum:{}未设置企微角色", reqDto.getWeworkUserNum());
            return weworkRoleDetailRespDto;
        }
        int weworkRoleType = weworkUserRole.getWeworkRoleType();
        weworkRoleDetailRespDto.setWeworkRoleType(weworkRoleType);
        if (weworkRoleType != WeworkRoleTypeEnum.PERSON_IN_CHARGE.getValue()) {
            return weworkRoleDetailRespDto;
        }
        Map<String, String> weworkUserNum2NameMap = weworkUserRoleManageUserMapper.selectByCorpIdAndWeworkUserNum(currentUserInfo.getCorpId(), reqDto.getWeworkUserNum());
        if (MapUtils.isEmpty(weworkUserNum2NameMap)) {
            //未设置管理成员，按普通员工处理
            return weworkRoleDetailRespDto;
        }
        List<WeworkUserNumAndNameDto> weworkUsers = Lists.newArrayList();
        weworkRoleDetailRespDto.setWeworkUsers(weworkUsers);
        for (Map.Entry<String, String> entry : weworkUserNum2NameMap.entrySet()) {
            WeworkUserNumAndNameDto weworkUser = new WeworkUserNumAndNameDto();
            weworkUsers.add(weworkUser);
            weworkUser.setWeworkUserNum(entry.getKey());
            weworkUser.setWeworkUserName(entry.getValue());
        }
        return weworkRoleDetailRespDto;
    }

    @Override
    public void initWeworkUserRole() {
        //查出所有企业及其申请成员，初始化每个成员的企微角色
        log.info("开始初始化成员企微角色");
        Map<String, String> corpId2ApplyWeworkUserIdMap = businessCustomerMapper.selectCorpIdAndApplyWeworkUserId();
        for (Map.Entry<String, String> entry : corpId2ApplyWeworkUserIdMap.entrySet()) {
            String corpId = entry.getKey();
            Long bizId = businessCustomerMapper.getExistBizId(corpId);
            String applyWeworkUserNum = entry.getValue();
            Set<String> weworkUserNums = weworkUserMapper.selectWeworkUserNumsByCorpId(corpId);
            for (String weworkUserNum : weworkUserNums) {
                WeworkUserRole weworkUserRole = new WeworkUserRole();
                weworkUserRole.setBizId(bizId);
                weworkUserRole.setCorpId(corpId);
                weworkUserRole.setWeworkUserNum(weworkUserNum);
                weworkUserRole.setWeworkRoleType(WeworkRoleTypeEnum.NORMAL.getValue());
                if (weworkUserNum.equals(applyWeworkUserNum)) {
                    weworkUserRole.setWeworkRoleType(WeworkRoleTypeEnum.ADMIN.getValue());
                }
                weworkUserRole.setCreateTime(new Date());
                weworkUserRole.setUpdateTime(new Date());
                weworkUserRoleMapper.saveWeworkUserRole(weworkUserRole);
            }
        }
    }

    /**
     * Creates one live managed-member row per number, all sharing one timestamp and the operator
     * as creator and updater.
     */
    private List<WeworkUserRoleManageUser> buildManagerUserList(CurrentUserInfo currentUserInfo, String weworkUserNum, List<String> manageWeworkUserNUms) {
        List<WeworkUserRoleManageUser> manageUsers = Lists.newArrayList();
        Date date = new Date();
        for (String manageWeworkUserNum : manageWeworkUserNUms) {
            WeworkUserRoleManageUser manageUser = new WeworkUserRoleManageUser();
            manageUsers.add(manageUser);
            manageUser.setBizId(currentUserInfo.getBizId());
            manageUser.setCorpId(currentUserInfo.getCorpId());
            manageUser.setWeworkUserNum(weworkUserNum);
            manageUser.setManageWeworkUserNum(manageWeworkUserNum);
            manageUser.setCreateTime(date);
            manageUser.setCreateBy(currentUserInfo.getId());
            manageUser.setUpdateTime(date);
            manageUser.setUpdateBy(currentUserInfo.getId());
            manageUser.setIsDeleted(NumberUtils.INTEGER_ZERO);
        }
        return manageUsers;
    }

    /**
     * Builds a new live role row created and updated by the operator.
     */
    private WeworkUserRole buildWeworkUserRole(CurrentUserInfo currentUserInfo, String weworkUserNum, Integer weworkRoleType) {
        WeworkUserRole weworkUserRole = new WeworkUserRole();
        weworkUserRole.setBizId(currentUserInfo.getBizId());
        weworkUserRole.setCorpId(currentUserInfo.getCorpId());
        weworkUserRole.setWeworkUserNum(weworkUserNum);
        weworkUserRole.setWeworkRoleType(weworkRoleType);

        weworkUserRole.setCreateTime(new Date());
        weworkUserRole.setCreateBy(currentUserInfo.getId());
        weworkUserRole.setUpdateTime(new Date());
        weworkUserRole.setUpdateBy(currentUserInfo.getId());
        weworkUserRole.setIsDeleted(NumberUtils.INTEGER_ZERO);
        return weworkUserRole;
    }

    /**
     * Returns the dimission members among the given ids within the operator's departments. It runs
     * only when the operator's current role is the system admin type; any other case, including
     * empty input, gives an empty set.
     */
    public Set<String> selectDimissionWeworkUserIds(String corpId,Collection<String> weworkUserIds){
        if(CollectionUtils.isEmpty(weworkUserIds)){
            return Sets.newHashSet();
        }
        Set<Long> nodeIds = userRoleCommonService.getManageNodeIds();
        // 根据数据权限 生成 租户 部门ID
        Set<Integer> departmentIds = orgService.getDepartmentIds(nodeIds);
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        UserRoleRespDto curRole = currentUser.getCurRole();
        if(Objects.nonNull(curRole)){
            Long roleId = curRole.getRoleId();
            Role role = roleMapper.selectRoleById(roleId, currentUser.getBizId());
            if(Objects.nonNull(role) && Objects.nonNull(role.getType()) && SystemRoleType.ADMIN.getValue() == role.getType()){
                return weworkDepartmentUserMapper.queryDimissionUserIds(corpId,departmentIds,weworkUserIds);
            }
        }
        return Sets.newHashSet();
    }

    @Override
    public Integer queryUserRole(String corpId, String weworkUserNum) {
        log.info("queryUserRole with corpId={},weworkUserNum={}",corpId,weworkUserNum);
        WeworkUserRole weworkUserRole = weworkUserRoleMapper.selectByCorpIdAndWeworkUserNum(corpId, weworkUserNum);
        if(Objects.isNull(weworkUserRole)){
            log.info("根据corpId:{},weworkUserNum:{}未查询到记录",corpId, weworkUserNum);
            return null;
        }
        return weworkUserRole.getWeworkRoleType();
    }


    @Override
    public void refreshQyQrcode(List<String> weworkUserNums) {
        log.info("refreshQyQrcode weworkUserNums: {}", weworkUserNums);
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return;
        }
        List<WeworkUser> weworkUsers = weworkUserMapper.queryInfoListByNums(weworkUserNums);
        for (WeworkUser weworkUser : weworkUsers) {
            if (weworkUser.getEnableQrcode() == 1) {
                continue;
            }
            weworkUser.setEnableQrcode(1);
            weworkUserMapper.updateByPrimaryKeySelective(weworkUser);
        }
    }
}
