/*
 * Keeps local copies of an enterprise's WeChat Work departments, members, department memberships
 * and organization tree in step with the platform. A full pull through fetch reads the departments
 * and the users in scope with the customized-app token and collects each user once. It then writes
 * departments, organizations, users with their open_userid mapping and department links, and last
 * repairs account node ids. The public event handlers apply one change at a time: a user update,
 * subscribe, delete or id rename, or a department create, update or delete. Most of them end by
 * publishing a DepartmentModMsg through departmentModService. The steps share no state in memory,
 * only database rows, so the order of the writes inside each method matters.
 */
package com.syrizo.scrm.synctask.service.impl;

import cn.mirevo.wework.sdk.api.AgentApi;
import cn.mirevo.wework.sdk.api.CustomizedApi;
import cn.mirevo.wework.sdk.api.DepartmentApi;
import cn.mirevo.wework.sdk.api.UserApi;
import cn.mirevo.wework.sdk.entity.agent.Agent;
import cn.mirevo.wework.sdk.entity.agent.AllowUser;
import cn.mirevo.wework.sdk.entity.agent.AllowUserInfos;
import cn.mirevo.wework.sdk.entity.contact.department.Department;
import cn.mirevo.wework.sdk.entity.contact.user.UserInfo;
import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.CustomizedAppDevStatus;
import com.syrizo.scrm.common.enums.DeptModMsgType;
import com.syrizo.scrm.common.enums.WeworkCorpSyncStatus;
import com.syrizo.scrm.common.enums.WeworkUserSyncStatus;
import com.syrizo.scrm.common.service.DepartmentModService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.dto.DepartmentModMsg;
import com.syrizo.scrm.common.service.dto.UserModDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.chat.mapper.WeworkConversationMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkGroupMsgResultMapper;
import com.syrizo.scrm.dal.groupsend.mapper.WeworkGroupMsgTaskMapper;
import com.syrizo.scrm.dal.permission.dto.UserDiffNodeDto;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.Organization;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartment;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkContactTagMapper;
import com.syrizo.scrm.synctask.service.ContactSyncService;
import com.syrizo.scrm.synctask.service.SyncTaskService;
import com.syrizo.scrm.synctask.service.enums.SyncTaskType;
import com.syrizo.scrm.system.service.ScrmNetSchoolService;
import com.syrizo.scrm.token.service.CustomizedTokenService;
import com.syrizo.scrm.token.service.SuiteTokenService;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class ContactSyncServiceImpl implements ContactSyncService {
    private static final Logger log = LoggerFactory.getLogger(ContactSyncServiceImpl.class);

    /**
     * Platform id of the root department. It is the id of the root synthesized by addFakeRootDept
     * and the fallback department that addFakeUserDept gives to users who have none.
     */
    private static final int ROOT_DEPT = 1;
    /**
     * Captures the run of lowercase letters and digits after "vcode=" in a member's QR code
     * string; getVCode reads group 1.
     */
    private static final Pattern VCODE_REGEX = Pattern.compile("vcode=([a-z0-9]+)");

    /**
     * Source of the num value given to each new department, organization and user row built here.
     */
    @Autowired
    private IdGen idGen;
    @Autowired
    private AgentApi agentApi;
    @Autowired
    private UserApi userApi;
    @Autowired
    private DepartmentApi departmentApi;
    @Autowired
    private CustomizedApi customizedApi;
    /**
     * Gives the third-party suite access token, used only by syncSuiteParty; every other platform
     * call uses the customized-app token from customizedTokenService.
     */
    @Autowired
    private SuiteTokenService suiteTokenService;
    @Autowired
    private CustomizedTokenService customizedTokenService;
    @Autowired
    private SyncTaskService syncTaskService;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private WeworkDepartmentMapper weworkDepartmentMapper;
    @Autowired
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private WeworkContactTagMapper weworkContactTagMapper;
    @Autowired
    private WeworkContactMobileMapper weworkContactMobileMapper;
    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;
    @Autowired
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;
    @Autowired
    private WeworkGroupMsgResultMapper weworkGroupMsgResultMapper;
    @Autowired
    private WeworkGroupMsgTaskMapper weworkGroupMsgTaskMapper;
    @Autowired
    private WeworkConversationMapper weworkConversationMapper;
    @Autowired
    private OrganizationMapper organizationMapper;
    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;
    @Autowired
    private AddFriendConfigMapper addFriendConfigMapper;
    /**
     * Receives every DepartmentModMsg built by the send*Msg helpers at the bottom of the class.
     */
    @Autowired
    private DepartmentModService departmentModService;
    /**
     * Told about accounts removed in deleteUser(corpId, ids, force) and about name or mobile
     * changes in updateSysUser.
     */
    @Autowired
    private ScrmNetSchoolService scrmNetSchoolService;

    /**
     * 同步通讯录
     */
    @Override
    public Long sync() {
        // The caller must be logged in; checkArgument throws IllegalArgumentException when no
        // current user is bound.
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(user != null, "user not login");
        Long bizId = user.getBizId();
        String corpId = user.getCorpId();
        Long operatorId = user.getId();

        // A null status means the customized app was never authorized. Any status other than DONE
        // means its setup is unfinished. Both cases throw before any task is started.
        Integer devStatus = customizedTokenService.getAuthStatus(bizId);
        if (devStatus == null) {
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }
        if (devStatus.intValue() != CustomizedAppDevStatus.DONE.getValue()) {
            log.warn("企业代开发自建应用配置未完成, corpId={}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业代开发自建应用配置未完成");
        }

        // 通讯录同步
        Long taskId = syncTaskService.start(bizId, corpId, SyncTaskType.CONTACT, operatorId);

        // 代开发自建应用
        syncTaskService.start(bizId, corpId, SyncTaskType.CUSTOMIZED_APP, operatorId);

        // agentId 转换
        syncTaskService.start(bizId, corpId, SyncTaskType.AGENT_ID_CONVERT, operatorId);

        // Three tasks are started in a fixed order, but only the CONTACT task id goes back to the
        // caller; the CUSTOMIZED_APP and AGENT_ID_CONVERT ids are dropped.
        return taskId;
    }

    /**
     * 拉取全量成员
     * @param corpId
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void fetch(String corpId) {
        // Runs in one transaction that rolls back on any exception, so a platform error at any
        // step undoes every local write made earlier in the same fetch.
        log.info("fetch department, corpId:{}",corpId);

        // 1. check bizId
        Long bizId = businessCustomerMapper.getBizId(corpId);
        // A corp with no business customer row is skipped without error and without calling the
        // platform.
        if (bizId == null) {
            log.warn("bizId is null, corpId:{}", corpId);
            return;
        }

        // 2. get department list
        log.info("get department list, corpId:{}",corpId);

        // A blank customized-app token aborts the whole fetch with a BusinessException instead of
        // writing partial data.
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)){
            log.warn("企业未授权代开发自建应用, corpId:{}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }

        // Stays false for the whole full fetch, so department names are compared and written and
        // organizations without a department are deleted.
        boolean useSuiteToken = false;

        // The list and the set are shared accumulators filled by fetchDeptUser and then
        // fetchAgentUser; the set makes sure each user id is added only once across both sources.
        List<UserInfo> fetchUserList = Lists.newArrayList();
        Set<String> fetchUserIds = Sets.newHashSet();

        // 2.1 通讯录部门列表
        List<Department> fetchDeptList;
        // Lists departments with a null department id argument; a WeworkException is logged with
        // the corp id and rethrown as is.
        try {
            fetchDeptList = departmentApi.list(accessToken, null);
            log.info("Fetch department list:{}", fetchDeptList);
        }
        catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId);
            throw e;
        }
        catch (Exception e) {
            log.error("Fetch department list failed.", e);
            throw e;
        }

        // 2.1.1 部门下的用户
        fetchDeptUser(corpId, fetchDeptList, fetchUserList, fetchUserIds);

        // 2.2 应用可见范围的用户
        fetchAgentUser(corpId, fetchUserList, fetchUserIds);

        // 3. save department
        saveWeworkDepartment(bizId, corpId, fetchDeptList, useSuiteToken);

        // 3.1 sync organization
        saveOrganization(bizId, corpId, useSuiteToken);

        // 4.1 代开发自建应用换取 open_userid
        Map<String, String> openUserIdMap = Collections.emptyMap();
        // The open_userid lookup runs only when users were collected; otherwise the empty map
        // makes newUser fall back to the plain user id.
        if(CollectionUtils.isNotEmpty(fetchUserList)){
            List<String> userIds = fetchUserList.stream().map(UserInfo::getUserId).collect(Collectors.toList());
            openUserIdMap = fetchOpenUserIds(corpId, userIds);
        }

        // 4.2 sync user
        fetchUserList.sort(Comparator.comparing(UserInfo::getUserId));
        // The list was sorted by userId just before, so the batches of 200 in saveWeworkUser and
        // the links in saveDepartmentUser follow user id order. Departments and organizations are
        // already saved at this point, and node ids are repaired only after users and department
        // links are written.
        saveWeworkUser(bizId, corpId, fetchUserList, openUserIdMap);

        // 5. sync department_user
        saveDepartmentUser(bizId, corpId , fetchUserList);

        // 6. fix node_id
        fixNodeIds(corpId, null);
    }

    /**
     * Lists the users of each visible department and appends each not yet in fetchUserIds. A user
     * in several departments is added once, from the first department that lists them, after
     * addFakeUserDept has filled in missing departments.
     */
    private void fetchDeptUser(String corpId, List<Department> fetchDeptList, List<UserInfo> fetchUserList, Set<String> fetchUserIds){
        // An empty or null department list means no departments are visible to the app, so no user
        // list call is made.
        if(CollectionUtils.isEmpty(fetchDeptList)){
            log.info("代开发自建应用的可见范围下，没有选择任何部门。corpId:{}",corpId);
            return;
        }
        List<Integer> deptIds = fetchDeptList.stream().map(Department::getId).collect(Collectors.toList());

        // 2.1.1 部门下的用户
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)){
            log.warn("企业未授权代开发自建应用, corpId:{}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "企业未授权代开发自建应用");
        }

        for (Integer deptId : deptIds) {
            List<UserInfo> list;
            try {
                list = userApi.list(accessToken, deptId, 0);
                // A null reply counts as a department with no users, so the loop below needs no
                // null check.
                if(list == null){
                    list = Collections.emptyList();
                }
                log.info("fetch user list, deptId:{}, count:{}", deptId, list.size());
            }
            catch (WeworkException e) {
                log.error("{}, deptId:{}", e.getMessage(), deptId);
                throw e;
            }
            catch (Exception e) {
                log.error("fetch user list failed, deptId:{}", deptId, e);
                throw e;
            }

            // Skips ids already collected, so earlier departments win and no user appears twice in
            // the list later saved.
            for (UserInfo u : list) {
                if(fetchUserIds.contains(u.getUserId())){
                    continue;
                }

                addFakeUserDept(u);
                fetchUserIds.add(u.getUserId());
                fetchUserList.add(u);
            }
        }
    }


    /**
     * 拉取企微代开发应用可见范围
     *
     * @param corpId
     * @param fetchUserList
     * @param fetchUserIds
     */
    private void fetchAgentUser(String corpId, List<UserInfo> fetchUserList, Set<String> fetchUserIds) {
        // Adds users who are picked one by one in the customized agent's visible scope and were
        // not found through any department. Each one is fetched by a separate userApi.get call.
        log.info("get customized agent user list, corpId:{}",corpId);
        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)){
            log.warn("未授权代开发自建应用, corpId:{}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未授权代开发自建应用");
        }

        // Both a token and an agent id are required; either one missing throws the same
        // BusinessException.
        Integer agentId = customizedTokenService.getAgentId(corpId);
        if(agentId == null){
            log.warn("未授权代开发自建应用, corpId:{}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未授权代开发自建应用");
        }

        Agent agent;
        try {
            agent = agentApi.getAgent(accessToken, agentId);
            log.info("Fetch customized agent:{}",agent);
        }catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId);
            throw e;
        }catch (Exception e) {
            log.error("Fetch customized agent failed.", e);
            throw e;
        }

        AllowUserInfos allowUserInfos = agent.getAllowUserInfos();
        // An agent with no individually chosen users leaves the accumulators unchanged.
        if (allowUserInfos == null || CollectionUtils.isEmpty(allowUserInfos.getUserList())) {
            log.info("代开发自建应用的可见范围下没有单独勾选成员。corpId={}", corpId);
            return;
        }
        List<String> userIds = allowUserInfos.getUserList().stream().map(AllowUser::getUserId).collect(Collectors.toList());
        // Users already collected from departments are skipped, which also saves one API call per
        // skipped user.
        for (String userId : userIds) {
            if(fetchUserIds.contains(userId)){
                continue;
            }

            UserInfo u;
            try {
                u = userApi.get(accessToken, userId);
                log.info("fetch user info, userId:{}, name:{}", userId, u.getName());
            }
            catch (WeworkException e) {
                log.error("{}, userId:{}", e.getMessage(), userId);
                throw e;
            }
            catch (Exception e) {
                log.error("fetch user info failed, userId:{}", userId, e);
                throw e;
            }

            // The user is normalized the same way as department users, so every collected UserInfo
            // has a main department and aligned department, order and leader lists.
            addFakeUserDept(u);
            fetchUserIds.add(u.getUserId());
            fetchUserList.add(u);
        }

    }

    /**
     * 自建应用 userid 转 openid(open_userid)
     *
     * @param corpId
     * @param userIds
     * @return
     */
    private Map<String, String> fetchOpenUserIds(String corpId, List<String> userIds) {
        // Builds a map from user id to open_userid. Users the platform does not return are simply
        // missing from the map, and newUser then stores them as ONLY_CORP.
        log.info("get customized open userIds, corpId:{}",corpId);
        if (CollectionUtils.isEmpty(userIds)) {
            log.info("user list is empty.");
            return Collections.emptyMap();
        }
        // For corp ids starting with "wp" no API call is made, and each id maps to itself. toMap
        // throws IllegalStateException on a repeated id; fetch passes ids deduplicated through
        // fetchUserIds.
        if (corpId.startsWith("wp")) {
            log.info("2022年6月20日后授权的代开发自建应用，不查询密文userId。corpId={}", corpId);
            return userIds.stream().collect(Collectors.toMap(it -> it, it -> it));
        }

        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)){
            log.warn("未授权代开发自建应用, corpId:{}", corpId);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "未授权代开发自建应用");
        }
        Map<String, String> map = new HashMap<>();

        // Ids are sent at most 200 per call; for example, 450 ids make three calls with 200, 200
        // and 50 ids, and their results are merged into one map.
        List<List<String>> userIdList = Lists.partition(userIds, 200);
        for (List<String> pageUserIds : userIdList) {
            try {
                // putAll merges each page into the result; a failure on any page is rethrown and
                // discards the pages already read.
                Map<String,String> pageMap = customizedApi.getOpenUserIdMap(accessToken, pageUserIds);
                map.putAll(pageMap);
            } catch (WeworkException e) {
                log.error("{}, userIds:{}", e.getMessage(), userIds);
                throw e;
            } catch (Exception e) {
                log.error("fetch open userIds failed, userIds:{}", userIds, e);
                throw e;
            }
        }
        return map;
    }

    /**
     * Removes departments, their member links and their organization rows, then publishes one
     * DELETE_DEPT message for the same ids. A null or empty collection does nothing at all, not
     * even the message.
     */
    private void deleteDepartment(Long bizId, String corpId, Collection<Integer> deptIds) {
        if (CollectionUtils.isNotEmpty(deptIds)) {
            log.info("delete wework department, corpId:{}, deptIds:{}", corpId, deptIds);
            int ret = weworkDepartmentMapper.delDepartmentList(corpId, deptIds);
            if (ret > 0) {
                log.info("删除部门, modified:{}", ret);
            }
            ret = weworkDepartmentUserMapper.delDepartmentUserByDept(corpId, deptIds);
            if (ret > 0) {
                log.info("删除部门成员关系, modified:{}", ret);
            }
            ret = organizationMapper.logicDeleteByDeptIds(corpId, deptIds);
            if (ret > 0) {
                log.info("删除组织架构, modified:{}", ret);
            }

            sendDeleteDeptMsg(bizId, corpId, deptIds);
        }
    }

    /**
     * 删除客户关系成员
     *
     * @param corpId
     * @param weworkUserIds
     * @param forceDeleteUser
     */
    private void deleteUser(String corpId, Collection<String> weworkUserIds, boolean forceDeleteUser) {
        // Cascades the removal of users through member, department link, customer relation, tag,
        // shared mobile and account tables, then the net school and add-friend configs. With
        // forceDeleteUser true, accounts are deleted outright; otherwise softDelByWeworkUserIds is
        // used. Empty input does nothing.
        log.info("delete wework user, corpId:{}, weworkUserIds:{}, forceDeleteUser:{}", corpId, weworkUserIds, forceDeleteUser);
        if (CollectionUtils.isNotEmpty(weworkUserIds)) {
            // 查询待删除成员的编号
            List<String> weworkUserNums = weworkUserMapper.getWeworkUserNumsByCorpIdAndWeworkUserIds(corpId, weworkUserIds);

            // 删除代开发自建应用授权的成员
            int ret = weworkUserMapper.delWeworkUsers(corpId, weworkUserIds);
            // The member numbers were read just before this delete. They are used at the end to
            // clear add-friend configs.
            if (ret > 0) {
                log.info("删除成员, modified:{}", ret);
            }

            // 删除部门成员
            ret = weworkDepartmentUserMapper.delDepartmentUserByUser(corpId, weworkUserIds);
            if (ret > 0) {
                log.info("删除部门成员关系, modified:{}", ret);
            }

            // 删除客户关系表里的数据
            ret = weworkContactRelationMapper.delByWeworkUserIds(corpId, weworkUserIds);
            if (ret > 0) {
                log.info("删除客户关系, modified:{}", ret);
            }

            // 删除客户标签
            ret = weworkContactTagMapper.delByWeworkUserIds(corpId, weworkUserIds);
            if (ret > 0) {
                log.info("删除客户标签, modified:{}", ret);
            }

            // 删除备注手机号分享
            ret = weworkContactMobileMapper.delByWeworkUserIds(corpId, weworkUserIds);
            if (ret > 0) {
                log.info("删除客户备注手机号, modified:{}", ret);
            }

            // 删除用户账号
            List<User> users = userMapper.queryUserByWeworkUserId(corpId, weworkUserIds);

            // The accounts were read just before this branch, so their netSchoolUserId values stay
            // available for the loop below after the rows are removed.
            if (forceDeleteUser) {
                ret = userMapper.delByWeworkUserIds(corpId, weworkUserIds);
                if (ret > 0) {
                    log.info("删除成员关联的用户, modified:{}", ret);
                }
            } else {
                ret = userMapper.softDelByWeworkUserIds(corpId, weworkUserIds);
                if (ret > 0) {
                    log.info("柔性删除成员关联的用户, modified:{}", ret);
                }
            }

            //离职删除用户，同步到网校
            List<User> userList = users.stream().filter(item ->Objects.nonNull(item.getNetSchoolUserId())).collect(Collectors.toList());
            // Only accounts linked to a net school user are sent there; the others need no remote
            // call.
            if (CollectionUtils.isNotEmpty(userList)) {
                log.info("weworkuserIds:{}离职删除用户同步到网校", weworkUserIds);
                for (User user : userList) {
                    // Each remote delete has its own try, so one failure is logged and the loop
                    // goes on. The exception is caught, so it does not reach the transactional
                    // caller and does not trigger its rollback.
                    try {
                        scrmNetSchoolService.deleteUser(user.getNetSchoolUserId(), user.getBizId());
                    } catch (Exception e) {
                        log.error("scrmNetSchoolService.deleteUser 异常：netSchoolUserId:{};userId:{}", user.getNetSchoolUserId(), user.getId());
                    }
                }
            }

            // 成员停用清除员工活码成员
            delAddFriendConfig(corpId, weworkUserNums);
        }
    }

    /**
     * 成员停用，清除员工活码的成员
     * @param corpId
     * @param weworkUserNums
     */
    private void delAddFriendConfig(String corpId, Collection<String> weworkUserNums) {
        // Null or empty numbers mean there is nothing to clear, so the mapper is not called.
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return;
        }
        log.info("即将清除下列成员的新好友配置:{}", weworkUserNums);
        int ret = addFriendConfigMapper.delByWeworkUserNums(corpId, weworkUserNums);
        if (ret > 0) {
            log.info("已删除新好友配置, modified:{}", ret);
        }
    }

    /**
     * 保存 wework corp_id 下的部门列表到本地；
     * 使用第三方应用 token（useSuiteToken 为 true）时不更新部门的名称。
     */
    private void saveWeworkDepartment(Long bizId, String corpId, List<Department> list, boolean useSuiteToken) {
        // addFakeRootDept may add department 1 at the front of the list and reparent orphans, so
        // the list must be mutable. If the corp row exists, this also makes an empty list
        // non-empty, so the empty branch below is taken only when the corp is unknown.
        addFakeRootDept(list, corpId);

        // 1 比较新旧的数据
        List<WeworkDepartment> existsDeptList = weworkDepartmentMapper.getDepartmentList(corpId);
        Map<Integer, WeworkDepartment> existsMap;
        // Keyed by department id; toMap throws if two stored rows share one department id.
        if (CollectionUtils.isNotEmpty(existsDeptList)) {
            existsMap = existsDeptList.stream().collect(Collectors.toMap(WeworkDepartment::getDepartmentId, it -> it));
        } else {
            existsMap = new HashMap<>();
        }
        // With nothing fetched, every stored department counts as gone and is deleted through
        // deleteDepartment.
        if (CollectionUtils.isEmpty(list)) {
            log.info("department list is empty, corpId: {}", corpId);
            deleteDepartment(bizId, corpId, existsMap.keySet());
            return;
        }


        List<WeworkDepartment> addList = Lists.newArrayList();
        // 1.1 新数据与旧数据相同，不处理；有更新的添加到add列表；找不到的添加到add列表
        for (Department dept : list) {
            // remove both finds the stored row and takes it out of the map. After the loop, the
            // map holds only departments the platform no longer returns, and those are deleted at
            // the end.
            WeworkDepartment exist = existsMap.remove(dept.getId());
            // Only new or changed departments are rebuilt; unchanged ones are neither written nor
            // deleted.
            if (diffDept(exist, dept, useSuiteToken)) {
                WeworkDepartment weworkDepartment = newDept(bizId, corpId, dept, useSuiteToken);
                addList.add(weworkDepartment);
            }
        }
        // 1.2 批量插入add列表
        if (CollectionUtils.isNotEmpty(addList)) {
            // Changed rows are written 200 per batchInsert; the leftover keys of existsMap are
            // then passed to deleteDepartment.
            Lists.partition(addList, 200).forEach(depts -> weworkDepartmentMapper.batchInsert(depts));
        }

        // 2 剩下的在企业微信中已经不存在了，删除
        deleteDepartment(bizId, corpId, existsMap.keySet());
    }

    /**
     * Check used by updateParty, where a null name or parentId means the event did not carry that
     * field and is not counted as a change. For example, a stored department named A with a null
     * name and the same parent gives false. A missing stored row always gives true.
     */
    private boolean diffDept(WeworkDepartment exist, String name, Integer parentId) {
        if (exist == null) {
            return true;
        }
        if (name != null && !Objects.equals(name, exist.getName())) {
            log.info("diff name, old:{}, new:{}", exist.getName(), name);
            return true;
        }
        if (parentId != null && !Objects.equals(parentId, exist.getParentId())) {
            log.info("diff parentId, old:{}, new:{}", exist.getParentId(), parentId);
            return true;
        }
        return false;
    }
    /**
     * Check used by the full sync. Name is compared only when useSuiteToken is false; parent id
     * and order are always compared, so a change in order alone also rewrites the row.
     */
    private boolean diffDept(WeworkDepartment exist, Department dept, boolean useSuiteToken) {
        if (exist == null) {
            log.info("department not exist, deptId:{}", dept.getId());
            return true;
        }
        if (!useSuiteToken && !Objects.equals(dept.getName(), exist.getName())) {
            log.info("diff name, old:{}, new:{}", exist.getName(), dept.getName());
            return true;
        }
        if (!Objects.equals(dept.getParentId(), exist.getParentId())) {
            log.info("diff parentId, old:{}, new:{}", exist.getParentId(), dept.getParentId());
            return true;
        }
        if (!Objects.equals(dept.getOrder(), exist.getOrder())) {
            log.info("diff order, old:{}, new:{}", exist.getOrder(), dept.getOrder());
            return true;
        }
        return false;
    }

    /**
     * Builds a full department row with -1 as creator and updater and a fresh num from idGen. With
     * the suite token, name and English name stay null.
     */
    private WeworkDepartment newDept(Long bizId, String corpId, Department dept, boolean useSuiteToken) {
        WeworkDepartment weworkDepartment = new WeworkDepartment();
        weworkDepartment.setBizId(bizId);
        weworkDepartment.setCorpId(corpId);
        if (!useSuiteToken) {
            weworkDepartment.setName(dept.getName());
            weworkDepartment.setNameEn(dept.getNameEn());
        }
        weworkDepartment.setDepartmentId(dept.getId());
        weworkDepartment.setOrder(dept.getOrder());
        weworkDepartment.setParentId(dept.getParentId());
        weworkDepartment.setNum(idGen.getNum());
        weworkDepartment.setCreateTime(new Date());
        weworkDepartment.setCreateBy(-1L);
        weworkDepartment.setUpdateTime(new Date());
        weworkDepartment.setUpdateBy(-1L);
        weworkDepartment.setIsDeleted(0);
        return weworkDepartment;
    }

    /**
     * 同步企业微信的组织架构
     *
     * @param bizId
     * @param corpId
     * @param useSuiteToken
     */
    private void saveOrganization(Long bizId, String corpId, boolean useSuiteToken) {
        // Works in two passes. The first pass inserts organizations that are new or changed,
        // taking the parent from the organization mapped to the parent department, or 0 when that
        // parent has no organization yet. The second pass reloads the table and corrects parent
        // ids. For example, new department 5 under new department 4: the first pass inserts both
        // organizations, 5 with pid 0, and the reload then sets it to the id of 4's organization.
        List<WeworkDepartment> deptList = weworkDepartmentMapper.getDepartmentList(corpId);
        List<Organization> orgList = organizationMapper.selectByBizIdAndCorpId(bizId, corpId);

        // Maps platform department id to organization; toMap throws if two organizations point at
        // the same department.
        Map<Integer, Organization> deptOrgMap = orgList.stream().collect(Collectors.toMap(Organization::getWeworkDepartmentId, it -> it));
        List<Organization> addOrgList = Lists.newArrayListWithCapacity(deptList.size());

        for (WeworkDepartment dept : deptList) {
            Integer id = dept.getDepartmentId();
            Integer pid = dept.getParentId();
            Organization existOrg = deptOrgMap.get(id);
            Organization parent = deptOrgMap.get(pid);
            Long parentId = (parent != null ? parent.getId().longValue() : 0L);
            // diffOrg decides; the new organization row carries the department name and the parent
            // organization id resolved just above.
            if (diffOrg(existOrg, dept, parentId)) {
                addOrgList.add(newOrg(bizId, corpId, id, dept.getName(), parentId));
            }
        }
        // Taking every current department out of the map leaves only organizations whose
        // department no longer exists, and those become delOrgs.
        for (WeworkDepartment dept : deptList) {
            deptOrgMap.remove(dept.getDepartmentId());
        }

        Collection<Organization> delOrgs = deptOrgMap.values();

        if (CollectionUtils.isNotEmpty(addOrgList)) {
            log.info("add organization list:{}", addOrgList);
            organizationMapper.batchInsert(addOrgList);
        }

        if (CollectionUtils.isNotEmpty(delOrgs)) {
            Set<Long> ids = delOrgs.stream().map(Organization::getId).collect(Collectors.toSet());
            log.info("delete organization ids:{}", ids);
            // With the suite token, stale organizations are only logged; otherwise they are
            // logically deleted with operator -1, and their department ids are read back to
            // publish a DELETE_DEPT message.
            if (useSuiteToken) {
                log.info("使用了第三方应用access_token，不执行删除组织架构的操作。");
            } else {
                organizationMapper.logicDeleteByIds(ids, -1L);
                Set<Integer> delDeptIds = organizationMapper.queryDepartmentIds(ids);
                sendDeleteDeptMsg(bizId, corpId, delDeptIds);
            }
        }

        List<Organization> modOrgList = Lists.newArrayListWithCapacity(deptList.size());
        // Reloads after the inserts, so organizations added in the first pass now have ids their
        // children can point to.
        orgList = organizationMapper.selectByBizIdAndCorpId(bizId, corpId);
        deptOrgMap = orgList.stream().collect(Collectors.toMap(Organization::getWeworkDepartmentId, it -> it));
        for (WeworkDepartment dept : deptList) {
            Integer id = dept.getDepartmentId();
            Integer pid = dept.getParentId();
            Organization existOrg = deptOrgMap.get(id);
            Organization parent = deptOrgMap.get(pid);
            Long parentId = (parent != null ? parent.getId().longValue() : 0L);
            // Only parent ids are compared here; names were already handled in the first pass.
            if (!Objects.equals(parentId, existOrg.getPid())) {
                existOrg.setPid(parentId);
                modOrgList.add(existOrg);
            }
        }

        if (CollectionUtils.isNotEmpty(modOrgList)) {
            log.info("update organization list:{}", modOrgList);
            // Changed parent ids are written through the same batchInsert used for new rows.
            organizationMapper.batchInsert(modOrgList);
        }

        // Called after each run, whether or not any row changed, so callers next read the tree
        // from the tables.
        nodeService.clearCache(bizId);
    }

    /**
     * A missing organization always counts as changed. A null department name is not counted as a
     * name change, but any parent id difference is, including a change to or from 0.
     */
    private boolean diffOrg(Organization exist, WeworkDepartment dept, Long pid) {
        if (exist == null) {
            return true;
        }

        if (dept.getName() != null && !Objects.equals(dept.getName(), exist.getName())) {
            return true;
        }
        if (!Objects.equals(pid, exist.getPid())) {
            log.info("org.pid 更新, id:{}, pid: {} -> {}", exist.getId(), exist.getPid(), pid);
            return true;
        }

        return false;
    }

    /**
     * Builds an organization with origin 1, the platform department id, the given parent, -1 as
     * creator and updater, and a fresh num.
     */
    private Organization newOrg(Long bizId, String corpId, Integer id, String name, Long pid) {
        Organization org = new Organization();
        org.setNum(idGen.getNum());
        org.setBizId(bizId);
        org.setCorpId(corpId);
        org.setOrigin(1);
        org.setWeworkDepartmentId(id);
        org.setName(name);
        org.setPid(pid);
        org.setCreateBy(-1L);
        org.setCreateTime(new Date());
        org.setUpdateBy(-1L);
        org.setUpdateTime(new Date());
        return org;
    }

    /**
     * Writes one row per fetched user and marks stored users missing from the fetch as
     * deauthorized instead of deleting them. It then publishes DELETE_USER for those missing
     * users.
     */
    private void saveWeworkUser(Long bizId, String corpId, List<UserInfo> list, Map<String, String> openUserIdMap) {
        // 1 获取当前 wework 所有的成员
        List<String> existUserIds = weworkUserMapper.getWeworkUserIds(corpId);

        // With nothing fetched, every stored user is deauthorized and reported as deleted; no row
        // is inserted.
        if (CollectionUtils.isEmpty(list)) {
            log.warn("没有拉到成员列表，corpId: {}", corpId);
            if (CollectionUtils.isNotEmpty(existUserIds)) {
                log.info("批量取消自建应用授权, corpId={}, userIds={}", corpId, existUserIds);
                weworkUserMapper.updateAgentDeauth(corpId , existUserIds);
            }
            sendDeleteUserMsg(bizId, corpId, existUserIds);
            return;
        }

        // 2 写入用户
        List<WeworkUser> addList = Lists.newArrayList();
        // Each fetched id is removed from existUserIds, so the list ends up holding only stored
        // users the platform no longer returns. The list must be mutable for this.
        for (UserInfo userInfo : list) {
            WeworkUser weworkUser = newUser(bizId, corpId, userInfo, openUserIdMap);
            addList.add(weworkUser);
            existUserIds.remove(userInfo.getUserId());
        }

        //根据corpId+weworkUserId及corpId+authUserId查询数据库，如数据库重复，以corpId+weworkUserId为准，并且更新isSuiteAuth相关字段
        if (CollectionUtils.isNotEmpty(addList)) {
            // Per batch of 200, duplicate rows are merged first, so a row that matches only by
            // auth user id is deleted before batchInsert writes the fetched data.
            Lists.partition(addList, 200).forEach(users -> {
                mergeDuplicatedWeworkUsers(corpId, users);
                weworkUserMapper.batchInsert(users);
            });
        }

        //更新系统用户的资料
        for(WeworkUser weworkUser : addList) {
            updateSysUser(weworkUser);
        }

        // 3 取消授权失效的用户
        if (CollectionUtils.isNotEmpty(existUserIds)) {
            log.info("批量取消自建应用授权, corpId={}, userIds={}", corpId, existUserIds);
            // Leftover users only get their agent authorization cleared here. sendDeleteUserMsg
            // then reports them to departmentModService.
            weworkUserMapper.updateAgentDeauth(corpId , existUserIds);
        }

        // 发送成员删除消息到kafka
        sendDeleteUserMsg(bizId, corpId, existUserIds);
    }

    /**
     * Resolves rows where one member is stored twice: once found by weworkUserId (agent row) and
     * once by authUserId (suite row). When both exist with different ids, the suite row is deleted
     * and its suite auth flag and times are copied onto the agent row. For example, row 10 with
     * weworkUserId u1 and row 20 with authUserId o1: for incoming u1 to o1, row 20 is deleted and
     * row 10 takes its suite fields.
     */
    private void mergeDuplicatedWeworkUsers(String corpId, List<WeworkUser> addList){
        if(CollectionUtils.isEmpty(addList)){
            log.warn("wework user list is empty");
            return;
        }

        int size = addList.size();
        List<String> weworkUserIds = Lists.newArrayListWithCapacity(size);
        List<String> authUserIds = Lists.newArrayListWithCapacity(size);
        for (WeworkUser it : addList) {
            weworkUserIds.add(it.getWeworkUserId());
            authUserIds.add(it.getAuthUserId());
        }

        log.info("检查第三方授权ID和自建应用授权ID是否重复，corpId={}, weworkUserIds={}, authUserIds={}", corpId, weworkUserIds, authUserIds);
        List<WeworkUser> agentUsers = weworkUserMapper.queryWeworkUserInfoList(corpId, weworkUserIds);
        Map<String, WeworkUser> agentUserMap;
        if (CollectionUtils.isNotEmpty(agentUsers)) {
            // toMap throws IllegalStateException if two stored rows share one weworkUserId, or one
            // authUserId below.
            agentUserMap = agentUsers.stream().collect(Collectors.toMap(WeworkUser::getWeworkUserId, user -> user));
        } else {
            agentUserMap = Collections.emptyMap();
        }
        List<WeworkUser> suiteUsers = weworkUserMapper.queryWeworkUserInfoListByAuthUserIds(corpId, authUserIds);
        Map<String, WeworkUser> suiteUserMap;
        if (CollectionUtils.isNotEmpty(suiteUsers)) {
            suiteUserMap = suiteUsers.stream().collect(Collectors.toMap(WeworkUser::getAuthUserId, user -> user));
        } else {
            suiteUserMap = Collections.emptyMap();
        }

        List<WeworkUser> modAgentUsers = Lists.newArrayListWithCapacity(size);
        List<Long> delIds = Lists.newArrayListWithCapacity(size);

        for(WeworkUser u : addList){
            WeworkUser au = agentUserMap.get(u.getWeworkUserId());
            WeworkUser su = suiteUserMap.get(u.getAuthUserId());
            // Rows found by only one key, or both keys pointing to the same row, are consistent
            // and are left alone.
            if (au != null && su != null && !Objects.equals(au.getId(), su.getId())) {
                // 脏数据，需要清理
                log.info("发现重复的成员, agent.id:{}, suite.id:{}, corpId={}, {} -> {}", au.getId(), su.getId(), corpId, u.getWeworkUserId(), u.getAuthUserId());
                log.info("需要删除 suite id:{}, weworkUserId:{}, authUserId:{}, syncStatus:{}", su.getId(), su.getWeworkUserId(), su.getAuthUserId(), su.getSyncStatus());
                delIds.add(su.getId());
                au.setIsSuiteAuth(su.getIsSuiteAuth());
                au.setSuiteAuthTime(su.getSuiteAuthTime());
                au.setSuiteDeauthTime(su.getSuiteDeauthTime());
                modAgentUsers.add(au);
            }
        }

        // delIds and modAgentUsers grow together, so checking one list covers both. Deletes run
        // before the suite-auth update.
        if(CollectionUtils.isNotEmpty(modAgentUsers)){
            log.info("需要更新agentUser的isSuiteAuth状态, corpId={}, size={}", corpId, modAgentUsers.size());
            weworkUserMapper.deleteByIds(delIds);
            weworkUserMapper.batchUpdateSuiteAuth(modAgentUsers);
        }
    }

    /**
     * Single-user form of mergeDuplicatedWeworkUsers, used by subscribe and updateUser. It deletes
     * the suite row by primary key and then writes only the copied suite fields onto the agent
     * row.
     */
    private void mergeDuplicatedWeworkUser(String corpId, String weworkUserId, String authUserId){
        log.info("检查第三方授权ID和自建应用授权ID是否重复，corpId={}, weworkUserId={}, authUserId={}", corpId, weworkUserId, authUserId);
        WeworkUser au = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        WeworkUser su = weworkUserMapper.getByAuthUserId(corpId, authUserId);
        if (au != null && su != null) {
            if(Objects.equals(au.getId(), su.getId())){
                log.info("未发现企业成员唯一键冲突。corpId={}, weworkUserId={}, authUserId={}", corpId, weworkUserId, authUserId);
                return;
            }
            // 脏数据，需要清理
            log.info("发现成员唯一键冲突, agent.id:{}, suite.id:{}, corpId={}, {} -> {}", au.getId(), su.getId(), corpId, weworkUserId, authUserId);
            log.info("需要删除 id:{}, weworkUserId:{}, authUserId:{}, syncStatus:{}", su.getId(), su.getWeworkUserId(), su.getAuthUserId(), su.getSyncStatus());
            weworkUserMapper.deleteByPrimaryKey(su.getId());
            log.info("需要更新agentUser的isSuiteAuth状态, corpId={}, weworkUserId={}, authUserId={}", corpId, weworkUserId, authUserId);
            au.setIsSuiteAuth(su.getIsSuiteAuth());
            au.setSuiteAuthTime(su.getSuiteAuthTime());
            au.setSuiteDeauthTime(su.getSuiteDeauthTime());
            weworkUserMapper.updateByPrimaryKeySelective(au);
        } else {
            log.info("未发现企业成员唯一键冲突。corpId={}, weworkUserId={}, authUserId={}", corpId, weworkUserId, authUserId);
        }
    }

    /**
     * Turns a platform UserInfo into a WeworkUser with a fresh num. When an open_userid is known,
     * it becomes both authUserId and openUserId and the row is SYNCHRONIZED. Otherwise authUserId
     * is the plain user id and the status is ONLY_CORP. For "wp" corps the identity map means
     * every user becomes SYNCHRONIZED with openUserId equal to userId.
     */
    private WeworkUser newUser(Long bizId, String corpId, UserInfo userInfo, Map<String, String> openUserIdMap){
        log.info("构造企业成员信息, bizId={}, corpId={}, userInfo={}, openUserId={}", bizId, corpId, userInfo, openUserIdMap);
        WeworkUser weworkUser = new WeworkUser();
        weworkUser.setBizId(bizId);
        weworkUser.setCorpId(corpId);
        weworkUser.setWeworkUserId(userInfo.getUserId());
        weworkUser.setGender(userInfo.getGender());
        weworkUser.setStatus(userInfo.getStatus());

        String openUserId = openUserIdMap.get(userInfo.getUserId());
        if (openUserId != null) {
            weworkUser.setAuthUserId(openUserId);
            weworkUser.setOpenUserId(openUserId);
            weworkUser.setSyncStatus(WeworkUserSyncStatus.SYNCHRONIZED.getValue());
        } else {
            weworkUser.setAuthUserId(userInfo.getUserId());
            weworkUser.setSyncStatus(WeworkUserSyncStatus.ONLY_CORP.getValue());
        }

        weworkUser.setMainDepartment(userInfo.getMainDepartment());
        weworkUser.setName(userInfo.getName());
        weworkUser.setAlias(userInfo.getAlias());
        weworkUser.setPosition(userInfo.getPosition());
        // A missing mobile is stored as an empty string, not null.
        weworkUser.setMobile(userInfo.getMobile() == null ? "" : userInfo.getMobile());
        weworkUser.setEmail(userInfo.getEmail());
        weworkUser.setAvatar(userInfo.getAvatar());
        weworkUser.setThumbAvatar(userInfo.getThumbAvatar());
        weworkUser.setTelephone(userInfo.getTelephone());
        weworkUser.setAddress(userInfo.getAddress());
        weworkUser.setQrCode(userInfo.getQrCode());
        // The vcode is taken from the QR code string; it is null when the string is blank or has
        // no match.
        weworkUser.setVcode(getVCode(userInfo.getQrCode()));
        weworkUser.setExternalPosition(userInfo.getExternalPosition());

        String exAttr = null;
        // Only the attrs list of extattr is stored, as JSON; the external profile is stored whole.
        // Each stays null when the platform omits it.
        if (userInfo.getExtattr() != null) {
            exAttr = JacksonUtil.obj2Str(userInfo.getExtattr().getAttrs());
        }
        weworkUser.setExtAttr(exAttr);

        String externalProfile = null;
        if (userInfo.getExternalProfile() != null) {
            externalProfile = JacksonUtil.obj2Str(userInfo.getExternalProfile());
        }
        weworkUser.setExternalProfile(externalProfile);

        weworkUser.setNum(idGen.getNum());
        weworkUser.setCreateTime(new Date());
        weworkUser.setUpdateTime(new Date());
        weworkUser.setIsDeleted(0);

        return weworkUser;
    }

    /**
     * 同步部门用户关联表
     *
     * @param corpId
     * @param list
     */
    private void saveDepartmentUser(Long bizId, String corpId, List<UserInfo> list) {
        // Syncs the whole link table of the corp against the fetched users. Each link is keyed as
        // "userId##deptId", for example "u1##3", and only new or changed links are written. Stored
        // links not matched by any fetched user are deleted, including all links of users who were
        // not fetched.
        List<WeworkDepartmentUser> addList = Lists.newArrayList();

        String format = "%s##%d";
        List<WeworkDepartmentUser> existsList = weworkDepartmentUserMapper.selectByCorpId(corpId);

        Map<String, WeworkDepartmentUser> existsMap;
        if (CollectionUtils.isNotEmpty(existsList)) {
            existsMap = existsList.stream().collect(Collectors.toMap(it -> {
                String weworkUserId = it.getWeworkUserId();
                Integer deptId = it.getDepartmentId();
                return String.format(format, weworkUserId, deptId);
            }, it -> it));
        } else {
            existsMap = new HashMap<>();
        }

        // department, order and isLeaderInDept are parallel lists read by the same index, so the
        // last two must be at least as long as the first. addFakeUserDept sets all three together
        // when departments are missing.
        for (UserInfo userInfo : list) {
            String weworkUserId = userInfo.getUserId();
            List<Integer> departmentIds = userInfo.getDepartment();
            List<Integer> isLeaders = userInfo.getIsLeaderInDept();
            List<Integer> orders = userInfo.getOrder();

            for (int i = 0; i < departmentIds.size(); ++i) {
                Integer deptId = departmentIds.get(i);
                Integer order = orders.get(i);
                Integer isLeader = isLeaders.get(i);
                String key = String.format(format, weworkUserId, deptId);

                // remove leaves only unmatched links in existsMap; those are deleted after the
                // loop.
                WeworkDepartmentUser exist = existsMap.remove(key);

                if (diffDeptUser(exist, order, isLeader)) {
                    WeworkDepartmentUser weworkDepartmentUser = newDeptUser(bizId, corpId, weworkUserId, deptId, order, isLeader);
                    addList.add(weworkDepartmentUser);
                }
            }
        }

        if (CollectionUtils.isNotEmpty(addList)) {
            log.info("save dept user list, size:{}", addList.size());
            // Written 200 links per batchInsert.
            Lists.partition(addList, 200).forEach(it -> weworkDepartmentUserMapper.batchInsert(it));
        }

        Collection<WeworkDepartmentUser> remainList = existsMap.values();
        // Leftovers are deleted by primary key through delDepartmentUser.
        if (!CollectionUtils.isEmpty(remainList)) {
            Set<Long> delIds = remainList.stream().map(WeworkDepartmentUser::getId).collect(Collectors.toSet());
            log.info("delete dept user list, ids:{}", delIds);
            weworkDepartmentUserMapper.delDepartmentUser(delIds);
        }
    }


    /**
     * 保存用户的部门信息到关联表
     *
     * @param corpId
     * @param userInfo
     * @param addDeptIds
     * @param delDeptIds
     */
    private void saveDepartmentUser(Long bizId, String corpId, UserInfo userInfo, List<Integer> addDeptIds, List<Integer> delDeptIds) {
        // Syncs one user's links and reports what changed through the caller's addDeptIds and
        // delDeptIds lists, which sendUpdateUserMsg reads. For example, stored links to 2 and to 3
        // (soft-deleted) and incoming departments [3, 4]: it writes 3 and 4, adds [3, 4] to
        // addDeptIds and deletes 2 into delDeptIds.
        String weworkUserId = userInfo.getUserId();
        List<Integer> departmentIds = userInfo.getDepartment();
        List<Integer> isLeaders = userInfo.getIsLeaderInDept();
        List<Integer> orders = userInfo.getOrder();
        Date now = new Date();

        List<WeworkDepartmentUser> insertList = Lists.newArrayList();
        // The stored rows can include soft-deleted links; the isDeleted check below treats a
        // revived one as newly added.
        List<WeworkDepartmentUser> exists = weworkDepartmentUserMapper.selectExistDepartmentUser(corpId, weworkUserId);
        // A user with no departments loses all stored links, and their department ids are reported
        // as removed. The callers in this class run addFakeUserDept first, which gives every user
        // at least department 1.
        if (CollectionUtils.isEmpty(departmentIds)) {
            log.info("department is empty, corpId:{}, userId:{}", corpId, weworkUserId);
            if (CollectionUtils.isNotEmpty(exists)) {
                List<Long> ids = exists.stream().map(WeworkDepartmentUser::getId).collect(Collectors.toList());
                weworkDepartmentUserMapper.delDepartmentUser(ids);
                log.info("delete wework_department_user, ids:{}", ids);
                delDeptIds.addAll(exists.stream().map(WeworkDepartmentUser::getDepartmentId).collect(Collectors.toList()));
            }
            return;
        }

        Map<Integer, WeworkDepartmentUser> existMap;
        if (CollectionUtils.isNotEmpty(exists)) {
            // Keyed by department id; toMap throws if the user has two stored rows for one
            // department.
            existMap = exists.stream().collect(Collectors.toMap(WeworkDepartmentUser::getDepartmentId, it -> it));
        } else {
            existMap = Maps.newHashMap();
        }
        for (int i = 0; i < departmentIds.size(); ++i) {
            Integer departmentId = departmentIds.get(i);
            Integer isLeader = isLeaders.get(i);
            Integer order = orders.get(i);
            // remove leaves in existMap only the links the user no longer has.
            WeworkDepartmentUser weworkDepartmentUser = existMap.remove(departmentId);
            if (weworkDepartmentUser == null) {
                weworkDepartmentUser = new WeworkDepartmentUser();
                weworkDepartmentUser.setBizId(bizId);
                weworkDepartmentUser.setCorpId(corpId);
                weworkDepartmentUser.setWeworkUserId(weworkUserId);
                weworkDepartmentUser.setDepartmentId(departmentId);
                weworkDepartmentUser.setCreateTime(now);
                addDeptIds.add(departmentId);
            } else if (weworkDepartmentUser.getIsDeleted() == 1) {
                addDeptIds.add(departmentId);
            }
            // Every current link is rewritten with fresh leader flag, order and update time and is
            // marked not deleted, whether or not it changed.
            weworkDepartmentUser.setIsLeaderInDept(isLeader);
            weworkDepartmentUser.setOrder(order);
            weworkDepartmentUser.setUpdateTime(now);
            weworkDepartmentUser.setIsDeleted(0);
            insertList.add(weworkDepartmentUser);
        }

        log.info("save wework_department_user, departmentIds:{}, addDeptIds:{}", departmentIds, addDeptIds);
        // All current links go in one batchInsert, with no batching, since one user has only a
        // few.
        weworkDepartmentUserMapper.batchInsert(insertList);

        // Links left in existMap are deleted by id, and their department ids are reported as
        // removed.
        if (!existMap.isEmpty()) {
            List<Long> ids = existMap.values().stream().map(WeworkDepartmentUser::getId).collect(Collectors.toList());
            weworkDepartmentUserMapper.delDepartmentUser(ids);
            log.info("delete wework_department_user, ids:{}", ids);
            delDeptIds.addAll(existMap.values().stream().map(WeworkDepartmentUser::getDepartmentId).collect(Collectors.toList()));
        }
    }

    /**
     * A missing link always counts as changed; a null order or leader flag is not counted as a
     * change.
     */
    private boolean diffDeptUser(WeworkDepartmentUser exist, Integer order, Integer isLeader) {
        if (exist == null) {
            return true;
        }
        if (isLeader != null && !Objects.equals(isLeader, exist.getIsLeaderInDept())) {
            return true;
        }
        return order != null && !Objects.equals(order, exist.getOrder());
    }

    private WeworkDepartmentUser newDeptUser(Long bizId, String corpId, String weworkUserId, Integer deptId, Integer order, Integer isLeader) {
        WeworkDepartmentUser weworkDepartmentUser = new WeworkDepartmentUser();
        weworkDepartmentUser.setBizId(bizId);
        weworkDepartmentUser.setCorpId(corpId);
        weworkDepartmentUser.setWeworkUserId(weworkUserId);
        weworkDepartmentUser.setDepartmentId(deptId);
        weworkDepartmentUser.setIsLeaderInDept(isLeader);
        weworkDepartmentUser.setOrder(order);
        weworkDepartmentUser.setCreateTime(new Date());
        weworkDepartmentUser.setUpdateTime(new Date());
        weworkDepartmentUser.setIsDeleted(0);
        return weworkDepartmentUser;
    }

    /**
     * 组装部门类
     *
     * @param list
     * @param corpId
     */
    private void addFakeRootDept(List<Department> list, String corpId) {
        // Makes sure the list holds root department 1. If it is missing, a root is built from the
        // corp's full name, or its short name when the full name is null, with parent 0 and order
        // 100000000. Departments whose parent is 0 or is absent from the list are moved under it.
        // For example, with department 5 under 3 and 6 under 5 but 3 not visible, 5 is reparented
        // to 1 and 6 stays under 5.
        log.info("try add fake root, corpId={}, list={}", corpId, list);
        boolean hasRoot = false;
        for (Department dept : list) {
            if (dept.getId() == ROOT_DEPT) {
                hasRoot = true;
                break;
            }
        }
        if (hasRoot) {
            log.info("found root department, no need to add fake one.");
            return;
        }
        log.warn("root department not found, corpId:{}, deptList:{}", corpId, list);

        WeworkCorp corp = weworkCorpMapper.getByCorpId(corpId);
        // Without a corp row no root can be named, so the list is returned unchanged.
        if (corp == null) {
            log.warn("corp not found, corpId:{}", corpId);
            return;
        }

        String name = corp.getCorpFullName() == null ? corp.getCorpName() : corp.getCorpFullName();
        Department root = new Department();
        root.setId(ROOT_DEPT);
        root.setParentId(0);
        root.setName(name);
        root.setOrder(100000000);

        Set<Integer> allDeptIds = list.stream().map(Department::getId).collect(Collectors.toSet());
        for (Department dept : list) {
            if (dept.getId() == ROOT_DEPT) {
                continue;
            }
            // Only top-level departments and those whose parent is outside the visible list move
            // under the root; deeper links are kept.
            if (dept.getParentId() == 0 || !allDeptIds.contains(dept.getParentId())) {
                dept.setParentId(ROOT_DEPT);
            }
        }
        // The root goes first so it is processed before its children by the callers' loops.
        list.add(0, root);
    }

    /**
     * 组装用户部门信息
     *
     * @param u
     */
    private void addFakeUserDept(UserInfo u) {
        // A null or 0 main department becomes 1. A null or empty department list becomes [1] with
        // order [0] and leader flag [0], so the three parallel lists keep the same length.
        if (u.getMainDepartment() == null || u.getMainDepartment() == 0) {
            log.info("user main department is empty, userId:{}", u.getUserId());
            u.setMainDepartment(ROOT_DEPT);
        }
        if (CollectionUtils.isEmpty(u.getDepartment())) {
            log.info("user department list is empty, userId:{}", u.getUserId());
            u.setDepartment(Collections.singletonList(ROOT_DEPT));
            u.setOrder(Collections.singletonList(0));
            u.setIsLeaderInDept(Collections.singletonList(0));
        }
    }

    /**
     * Asks userMapper.diffNodeIds for accounts whose node id differs from the one the organization
     * tree gives, and writes each new node id through partial User objects holding only id and
     * nodeId. fetch passes a null user id and updateUser passes a single id.
     */
    private void fixNodeIds(String corpId, String weworkUserId) {
        List<UserDiffNodeDto> diffNodeIds = userMapper.diffNodeIds(corpId, weworkUserId);
        if (CollectionUtils.isEmpty(diffNodeIds)) {
            return;
        }

        log.info("发现下列成员的组织架构发生变更，需要更新:{}", diffNodeIds);
        List<User> list = Lists.newArrayList();
        for (UserDiffNodeDto dto : diffNodeIds) {
            User user = new User();
            user.setId(dto.getId());
            user.setNodeId(dto.getNewNodeId());
            list.add(user);
        }
        int ret = userMapper.updateNodeIds(list);
        if (ret > 0) {
            log.info("已修复上述用户的nodeId");
        }
    }

    /**
     * 成员UserID变更
     *
     * @param corpId
     * @param weworkUserId
     * @param newUserId
     * @param timestamp
     *
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateUserId(String corpId, String weworkUserId, String newUserId, Long timestamp) {
        // Renames a member id in member, department link, customer relation, tag, shared mobile,
        // chat room owner and member, chat room invitor, group message result, group message task,
        // conversation and account tables, all in one transaction. Nothing happens when the old id
        // has no member row.
        log.info("update weworkUserId, corpId:{}, old:{}, new:{}", corpId, weworkUserId, newUserId);

        WeworkUser existUser = weworkUserMapper.queryWeworkUserInfo(corpId, weworkUserId);
        if (existUser == null) {
            log.info("wework user not found, corpId:{}, weworkUserId:{}", corpId, weworkUserId);
            return;
        }

        int ret;
        // Each table is updated on its own, and a zero count only skips the log line; any
        // exception rolls back the renames already made.
        ret = weworkUserMapper.updateWeworkUserId(corpId,weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update wework_user.wework_user_id, corpId:{}, weworkUserId:{}, newUserId:{}", corpId, weworkUserId, newUserId);
        }
        ret = weworkDepartmentUserMapper.updateWeworkUserId(corpId, weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update wework_department_user.wework_user_id, modified:{}, corpId:{}, weworkUserId:{}, newUserId:{}", ret, corpId, weworkUserId, newUserId);
        }
        ret = weworkContactRelationMapper.updateWeworkUserId(corpId, weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update wework_contact_relation.wework_user_id, modified:{}, corpId:{}, weworkUserId:{}, newUserId:{}",  ret, corpId, weworkUserId, newUserId);
        }
        ret = weworkContactTagMapper.updateWeworkUserId(corpId, weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update wework_contact_tag.wework_user_id, modified:{}, corpId:{}, weworkUserId:{}, newUserId:{}",  ret, corpId, weworkUserId, newUserId);
        }
        ret = weworkContactMobileMapper.updateWeworkUserId(corpId, weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update wework_contact_mobile.wework_user_id, modified:{}, corpId:{}, weworkUserId:{}, newUserId:{}",  ret, corpId, weworkUserId, newUserId);
        }
        ret = weworkChatRoomMapper.updateOwner(corpId, weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update wework_chat_room.owner, modified:{}, corpId:{}, weworkUserId:{}, newUserId:{}", ret, corpId, weworkUserId, newUserId);
        }
        ret = weworkChatRoomRelationMapper.updateMemberId(corpId, weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update wework_chat_room_relation.member_id, modified:{}, corpId:{}, weworkUserId:{}, newUserId:{}", ret, corpId, weworkUserId, newUserId);
        }
        ret = weworkChatRoomRelationMapper.updateInvitor(corpId, weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update wework_chat_room_relation.invitor, modified:{}, corpId:{}, weworkUserId:{}, newUserId:{}",  ret, corpId, weworkUserId, newUserId);
        }
        ret = weworkGroupMsgResultMapper.updateWeworkUserId(corpId, weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update wework_group_msg_result.wework_user_id, modified:{}, corpId:{}, weworkUserId:{}, newUserId:{}", ret, corpId, weworkUserId, newUserId);
        }
        ret = weworkGroupMsgTaskMapper.updateWeworkUserId(corpId, weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update wework_group_msg_task.wework_user_id, modified:{}, corpId:{}, weworkUserId:{}, newUserId:{}", ret, corpId, weworkUserId, newUserId);
        }

        ret = weworkConversationMapper.updateWeworkUserId(corpId, weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update wework_conversation.wework_user_id, modified:{}, corpId:{}, weworkUserId:{}, newUserId:{}", ret, corpId, weworkUserId, newUserId);
        }

        ret = userMapper.updateWeworkUserId(corpId, weworkUserId, newUserId);
        if (ret > 0) {
            log.info("update user.wework_user_id, modified:{}, corpId:{}, weworkUserId:{}, newUserId:{}", ret, corpId, weworkUserId, newUserId);
        }
    }

    /**
     * 关注成员
     *
     * @param bizId
     * @param corpId
     * @param weworkUserId
     * @param accessToken
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public WeworkUser subscribe(Long bizId, String corpId, String weworkUserId, String accessToken) {
        // Fetches one user with the token the caller supplies and normalizes their departments. It
        // maps the open_userid, merges duplicates and then writes the member and department links.
        // Unlike updateUser, it neither updates the account profile nor repairs node ids. Returns
        // the row as built by newUser.
        UserInfo userInfo;

        try {
            userInfo = userApi.get(accessToken, weworkUserId);
            log.info("fetch user info:{}", userInfo);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}, weworkUserId:{}", e.getMessage(), corpId, weworkUserId);
            throw e;
        } catch (Exception e) {
            log.error("fetch user info failed, corpId:{}, weworkUserId:{}", corpId, weworkUserId, e);
            throw e;
        }

        addFakeUserDept(userInfo);

        // A "wp" corp gets the user id back as its own open id, so the merge below also runs for
        // those corps.
        Map<String, String> openUserIdMap = fetchOpenUserIds(corpId, Collections.singletonList(weworkUserId));

        String openUserId = openUserIdMap.get(weworkUserId);
        if (openUserId != null) {
            mergeDuplicatedWeworkUser(corpId, weworkUserId, openUserId);
        }

        // The stored main department is read before the insert overwrites it, so sendUpdateUserMsg
        // can tell whether it changed.
        Integer lastMainDeptId = weworkUserMapper.queryMainDepartmentByCorpIdWeworkUserId(corpId, weworkUserId);

        // 4 写入用户
        WeworkUser weworkUser = newUser(bizId, corpId, userInfo, openUserIdMap);
        weworkUserMapper.batchInsert(Collections.singletonList(weworkUser));

        List<Integer> addDeptIds = Lists.newArrayList();
        List<Integer> delDeptIds = Lists.newArrayList();

        // 5. sync department_user
        saveDepartmentUser(bizId, corpId, userInfo, addDeptIds, delDeptIds);

        // The message is skipped when no department was added or removed and the main department
        // is unchanged.
        sendUpdateUserMsg(bizId, corpId, userInfo, lastMainDeptId, addDeptIds, delDeptIds);

        return weworkUser;
    }

    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateUser(String corpId, String weworkUserId, Long timestamp) {
        // Unknown corps, corps still in INIT_SUITE status and corps with a blank customized token
        // return without error; only platform failures below throw.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.info("bizId is null, corpId: {}", corpId);
            return;
        }

        // biz is assumed non-null once getBizId found a row; the status check skips corps that
        // have not been synchronized yet.
        BusinessCustomer biz = businessCustomerMapper.getByCorpId(corpId);
        if(biz.getSyncStatus().intValue() == WeworkCorpSyncStatus.INIT_SUITE.getValue()){
            log.warn("biz corpId is not synchronized, skip this step. bizId={}, corpId={}", bizId, corpId);
            return;
        }

        String accessToken = customizedTokenService.getAgentAccessToken(corpId);
        if(StringUtils.isBlank(accessToken)){
            log.warn("企业未授权代开发自建应用, corpId={}", corpId);
            return;
        }

        UserInfo userInfo;

        try {
            userInfo = userApi.get(accessToken, weworkUserId);
            log.info("fetch user info:{}", userInfo);
        } catch (WeworkException e) {
            log.error("{}, corpId:{}, weworkUserId:{}", e.getMessage(), corpId, weworkUserId);
            throw e;
        } catch (Exception e) {
            log.error("fetch user info failed, corpId:{}, weworkUserId:{}", corpId, weworkUserId, e);
            throw e;
        }

        // Same normalize, map open id, merge and read-old-main-department steps as subscribe,
        // using the customized token.
        addFakeUserDept(userInfo);

        Map<String, String> openUserIdMap = fetchOpenUserIds(corpId, Collections.singletonList(weworkUserId));

        String openUserId = openUserIdMap.get(weworkUserId);
        if (openUserId != null) {
            mergeDuplicatedWeworkUser(corpId, weworkUserId, openUserId);
        }

        Integer lastMainDeptId = weworkUserMapper.queryMainDepartmentByCorpIdWeworkUserId(corpId, weworkUserId);

        // 4 写入用户
        WeworkUser weworkUser = newUser(bizId, corpId, userInfo, openUserIdMap);
        weworkUserMapper.batchInsert(Collections.singletonList(weworkUser));

        //更新sys_user表中的用户资料
        updateSysUser(weworkUser);

        // addDeptIds and delDeptIds start empty and are filled by saveDepartmentUser.
        List<Integer> addDeptIds = Lists.newArrayList();
        List<Integer> delDeptIds = Lists.newArrayList();

        // 5. sync department_user
        saveDepartmentUser(bizId, corpId, userInfo, addDeptIds, delDeptIds);

        // 6. fix node_id
        fixNodeIds(corpId, weworkUserId);
        // Node ids are repaired after the links are rewritten, so the account follows its new
        // departments; the change message goes out last.
        sendUpdateUserMsg(bizId, corpId, userInfo, lastMainDeptId, addDeptIds, delDeptIds);
    }

    //更新sys_user表中的用户名称、手机号、头像和邮箱
    private void updateSysUser(WeworkUser weworkUser){
        // Syncs the login account of a member. An account may be found by authUserId and not yet
        // by weworkUserId; it is then rebound to the member id, refreshed and undeleted. If both
        // lookups find different accounts, the one found by authUserId is deleted before the
        // profile update. When authUserId equals weworkUserId both lookups return the same row, so
        // nothing is deleted.
        String corpId = weworkUser.getCorpId();
        String weworkUserId = weworkUser.getWeworkUserId();
        String authUserId = weworkUser.getAuthUserId();
        // Every error is caught and logged, so a failed account update never breaks the user sync
        // that calls this.
        try {
            boolean isUpdateUser = false;
            User existUser = userMapper.selectUserByWeworkUserIdAndCorpId(weworkUserId, corpId);
            User authUser = userMapper.selectUserByWeworkUserIdAndCorpId(authUserId, corpId);
            if(authUser != null){
                if(existUser == null){
                    log.info("重新配置管理员的wework_user_id, corpId:{}, weworkUserId:{}, openUserId:{}", corpId, weworkUserId, authUserId);
                    authUser.setWeworkUserId(weworkUser.getWeworkUserId());
                    authUser.setIdentifier(weworkUser.getWeworkUserId());
                    authUser.setAvatar(weworkUser.getAvatar());
                    authUser.setName(weworkUser.getName());
                    authUser.setMobile(weworkUser.getMobile());
                    authUser.setIsDeleted(0);
                    authUser.setUpdateTime(new Date());
                    userMapper.updateByPrimaryKeySelective(authUser);
                    return;
                }else if(!Objects.equals(existUser.getId(), authUser.getId())){
                    log.info("删除重复的管理员账号，corpId:{}, userId:{}", corpId, authUser.getId());
                    userMapper.deleteByPrimaryKey(authUser.getId());
                }
            }

            if(existUser != null){
                boolean updateNameOrTel = false;
                // Only non-blank values that differ are copied; a blank name, mobile, avatar or
                // email from the platform never clears a stored one.
                if(StringUtils.isNotBlank(weworkUser.getName()) && !weworkUser.getName().equals(existUser.getName())){
                    existUser.setName(weworkUser.getName());
                    isUpdateUser = true;
                    updateNameOrTel = true;
                }
                if(StringUtils.isNotBlank(weworkUser.getMobile()) && !weworkUser.getMobile().equals(existUser.getMobile())){
                    existUser.setMobile(weworkUser.getMobile());
                    isUpdateUser = true;
                    updateNameOrTel = true;
                }

                if(StringUtils.isNotBlank(weworkUser.getAvatar()) && !weworkUser.getAvatar().equals(existUser.getAvatar())){
                    existUser.setAvatar(weworkUser.getAvatar());
                    isUpdateUser = true;
                }

                if(StringUtils.isNotBlank(weworkUser.getEmail()) && !weworkUser.getEmail().equals(existUser.getEmail())){
                    existUser.setEmail(weworkUser.getEmail());
                    isUpdateUser = true;
                }
                // The account row is written only when some field changed, and the net school is
                // told only when the name or mobile changed.
                if(isUpdateUser){
                    log.info("更新用户资料:{}", existUser);
                    existUser.setUpdateTime(new Date());
                    userMapper.updateByPrimaryKeySelective(existUser);
                }
                if (updateNameOrTel) {
                    scrmNetSchoolService.afterModScrmUser(existUser);
                }
            }
        } catch (Exception e) {
            log.error("update sys user error: ", e);
        }
    }

    /**
     * 删除成员
     *
     * @param corpId
     * @param weworkUserId
     * @param timestamp
     *
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteUser(String corpId, String weworkUserId, Long timestamp) {
        // Clears agent authorization, then hard-deletes the user everywhere through deleteUser
        // with forceDeleteUser true. It publishes DELETE_USER with the biz id from getExistBizId.
        List<String> weworkUserIds = Collections.singletonList(weworkUserId);
        log.info("取消代开发应用授权，corpId={}, weworkUserId={}", corpId, weworkUserId);
        weworkUserMapper.updateAgentDeauth(corpId, weworkUserIds);
        deleteUser(corpId, weworkUserIds, true);

        // 变更权限
        Long bizId = businessCustomerMapper.getExistBizId(corpId);
        sendDeleteUserMsg(bizId, corpId, weworkUserIds);
    }

    /**
     * 删除第三方授权成员
     *
     * @param authCorpId
     * @param authUserId
     * @param timestamp
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteSuiteUser(String authCorpId, String authUserId, Long timestamp) {
        // Corp ids starting with "wp" are resolved by auth corp id; any other value is used
        // directly as the corp id.
        Long bizId;
        if (authCorpId.startsWith("wp")) {
            bizId = businessCustomerMapper.getExistIdByAuthCorpId(authCorpId);
        } else {
            bizId = businessCustomerMapper.getExistBizId(authCorpId);
        }
        if (bizId == null) {
            log.warn("商户不存在或已删除. authCorpId:{}", authCorpId);
            return;
        }

        // biz is loaded by primary key from the id just found; corps still in INIT_SUITE status
        // are skipped.
        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(bizId);
        if(biz.getSyncStatus().intValue() == WeworkCorpSyncStatus.INIT_SUITE.getValue()){
            log.warn("biz corpId is not synchronized, skip this step. bizId={}, authCorpId={}", bizId, authCorpId);
            return;
        }
        String corpId = biz.getCorpId();

        WeworkUser weworkUser;
        // For "wp" corps the member is found by its auth user id; otherwise the given id is
        // treated as the plain member id.
        if(authCorpId.startsWith("wp")){
            weworkUser = weworkUserMapper.getByAuthUserId(corpId, authUserId);
        }else{
            weworkUser = weworkUserMapper.queryWeworkUserInfo(corpId, authUserId);
        }
        if(weworkUser == null){
            log.info("wework_user not found, authCorpId:{}, authUserId:{}", authCorpId, authUserId);
            return;
        }

        List<String> weworkUserIds = Collections.singletonList(weworkUser.getWeworkUserId());
        log.info("取消第三方应用授权，corpId={}, weworkUserId={}", corpId, weworkUser.getWeworkUserId());
        // Clears suite authorization, then runs the same hard-delete cascade and DELETE_USER
        // message as the agent-side deleteUser.
        weworkUserMapper.updateSuiteDeauth(corpId, weworkUserIds);
        deleteUser(corpId, weworkUserIds, true);

        // 变更权限
        sendDeleteUserMsg(bizId, corpId, weworkUserIds);

    }

    /**
     * 创建部门
     *
     * @param corpId
     * @param id
     * @param name
     * @param parentId
     * @param order
     *
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void createParty(String corpId, Integer id, String name, Integer parentId, Integer order, Long timestamp) {
        // Inserts one department row with -1 as creator and updater, rebuilds the organization
        // tree with deletions allowed, and publishes CREATE_DEPT for the new id.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.info("bizId is null, corpId: {}", corpId);
            return;
        }

        WeworkDepartment weworkDepartment = new WeworkDepartment();
        weworkDepartment.setBizId(bizId);
        weworkDepartment.setCorpId(corpId);
        weworkDepartment.setDepartmentId(id);
        weworkDepartment.setName(name);
        weworkDepartment.setParentId(parentId);
        weworkDepartment.setOrder(order);
        weworkDepartment.setNum(idGen.getNum());
        weworkDepartment.setCreateTime(new Date());
        weworkDepartment.setCreateBy(-1L);
        weworkDepartment.setUpdateTime(new Date());
        weworkDepartment.setUpdateBy(-1L);
        weworkDepartment.setIsDeleted(0);
        // The single-row batchInsert is the same writer the full sync uses for changed
        // departments.
        weworkDepartmentMapper.batchInsert(Collections.singletonList(weworkDepartment));

        // sync organization
        saveOrganization(bizId, corpId, false);

        sendCreateDeptMsg(bizId, corpId, Collections.singletonList(id));
    }

    /**
     * 全量同步第三方应用通讯录
     * @param authCorpId
     * @param timestamp
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void syncSuiteParty(String authCorpId, Long timestamp) {
        // Full department sync with the suite token. Users and links are not touched; names are
        // not compared or written, and organization deletions are skipped because useSuiteToken is
        // true.
        Long bizId = businessCustomerMapper.getIdByAuthCorpId(authCorpId);
        if (bizId == null) {
            log.info("bizId is null, authCorpId: {}", authCorpId);
            return;
        }

        BusinessCustomer biz = businessCustomerMapper.getByAuthCorpId(authCorpId);
        if(biz.getSyncStatus().intValue() == WeworkCorpSyncStatus.INIT_SUITE.getValue()){
            log.warn("biz corpId is not synchronized, skip this step. bizId={}, authCorpId={}", bizId, authCorpId);
            return;
        }
        String corpId = biz.getCorpId();

        log.info("get department list, corpId:{}",corpId);
        // The suite token is requested by the resolved corp id, not by the auth corp id.
        String accessToken = suiteTokenService.getSuiteAccessToken(corpId);

        try {
            List<Department> fetchDeptList = departmentApi.list(accessToken, null);
            log.info("Fetch department list:{}", fetchDeptList);

            // save department
            saveWeworkDepartment(bizId, corpId, fetchDeptList, true);

            // sync organization
            saveOrganization(bizId, corpId, true);
        }
        catch (WeworkException e) {
            log.error("{}, corpId:{}", e.getMessage(), corpId);
            throw e;
        }
        catch (Exception e) {
            log.error("Fetch department list failed.", e);
            throw e;
        }
    }

    /**
     * 更新部門
     *
     * @param corpId
     * @param id
     * @param name
     * @param parentId
     * @param timestamp
     *
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void updateParty(String corpId, Integer id, String name, Integer parentId, Long timestamp) {
        // Applies a department update from an event where name and parentId may be null when not
        // sent. Unchanged departments are skipped; changes rewrite the row and rebuild
        // organizations, and no message is published.
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.info("bizId is null, corpId: {}", corpId);
            return;
        }

        WeworkDepartment exist = weworkDepartmentMapper.getDepartment(corpId, id);
        // A department with no stored row always counts as changed here.
        if (!diffDept(exist, name, parentId)) {
            log.info("department not change, corpId:{}, id:{}", corpId, id);
            return;
        }

        // An unknown department can only be created when the event has a parent id.
        if(exist == null && parentId == null){
            log.warn("部门不存在");
            return;
        }

        // The rewritten row carries only the fields the event supplied; order is never set here.
        WeworkDepartment weworkDepartment = new WeworkDepartment();
        weworkDepartment.setBizId(bizId);
        weworkDepartment.setCorpId(corpId);
        weworkDepartment.setDepartmentId(id);
        if(name != null){
            weworkDepartment.setName(name);
        }
        if(parentId != null){
            weworkDepartment.setParentId(parentId);
        }
        weworkDepartment.setNum(idGen.getNum());
        weworkDepartment.setCreateTime(new Date());
        weworkDepartment.setCreateBy(-1L);
        weworkDepartment.setUpdateTime(new Date());
        weworkDepartment.setUpdateBy(-1L);
        weworkDepartment.setIsDeleted(0);
        weworkDepartmentMapper.batchInsert(Collections.singletonList(weworkDepartment));

        // sync organization
        saveOrganization(bizId, corpId, false);
    }

    /**
     * 删除部门
     *
     * @param corpId
     * @param id
     * @param timestamp
     *
     */
    @Transactional(rollbackFor = Exception.class)
    @Override
    public void deleteParty(String corpId, Integer id, Long timestamp) {
        // Same cascade as deleteDepartment for one id, except the node cache is cleared only when
        // organization rows changed. The DELETE_DEPT message is sent even when no row was
        // affected.
        log.info("delete party, corpId:{}, deptId:{}, timestamp:{}", corpId, id, timestamp);
        Long bizId = businessCustomerMapper.getBizId(corpId);
        if (bizId == null) {
            log.info("bizId is null, corpId: {}", corpId);
            return;
        }

        // delete department
        List<Integer> deptIds = Collections.singletonList(id);
        // Only the given department id is passed to the mappers.
        int ret = weworkDepartmentMapper.delDepartmentList(corpId, deptIds);
        if (ret > 0) {
            log.info("删除部门, modified:{}", ret);
        }
        ret = weworkDepartmentUserMapper.delDepartmentUserByDept(corpId, deptIds);
        if (ret > 0) {
            log.info("删除部门成员关系, modified:{}", ret);
        }
        ret = organizationMapper.logicDeleteByDeptIds(corpId, deptIds);
        if (ret > 0) {
            nodeService.clearCache(bizId);
            log.info("删除组织架构, modified:{}", ret);
        }

        sendDeleteDeptMsg(bizId, corpId, deptIds);
    }

    /**
     * For a QR code string containing "vcode=ab12&x=1" the result is "ab12". A capital letter ends
     * the match, so "vcode=aB" gives "a"; a blank string or no match gives null.
     */
    private String getVCode(String qrCode){
        if(StringUtils.isBlank(qrCode)){
            return null;
        }
        Matcher matcher = VCODE_REGEX.matcher(qrCode);
        if(matcher.find()){
            return matcher.group(1);
        }
        return null;
    }


    /**
     * Publishes CREATE_DEPT with the added ids; an empty collection sends nothing.
     */
    private void sendCreateDeptMsg(Long bizId, String corpId, Collection<Integer> addDeptIds) {
        log.info("sendCreateDeptMsg: bizId:{}, corpId:{}, addDeptIds:{}", bizId, corpId, addDeptIds);
        if (CollectionUtils.isEmpty(addDeptIds)) {
            log.info("sendCreateDeptMsg: addDeptIds is empty, corpId:{}", corpId);
            return;
        }
        DepartmentModMsg msg = new DepartmentModMsg();
        msg.setBizId(bizId);
        msg.setCorpId(corpId);
        msg.setMsgType(DeptModMsgType.CREATE_DEPT.getValue());
        msg.setAddDeptIds(addDeptIds);

        log.info("sendCreateDeptMsg: 部门变更发送到kafka，msg:{}", msg);
        departmentModService.departmentModToKafka(msg);
    }

    /**
     * Publishes DELETE_DEPT with the removed ids; an empty collection sends nothing.
     */
    private void sendDeleteDeptMsg(Long bizId, String corpId, Collection<Integer> delDeptIds) {
        log.info("sendDeleteDeptMsg: bizId:{}, corpId:{}, delDeptIds:{}", bizId, corpId, delDeptIds);
        if (CollectionUtils.isEmpty(delDeptIds)) {
            log.info("sendDeleteDeptMsg: delDeptIds is empty, corpId:{}", corpId);
            return;
        }
        DepartmentModMsg msg = new DepartmentModMsg();
        msg.setBizId(bizId);
        msg.setCorpId(corpId);
        msg.setMsgType(DeptModMsgType.DELETE_DEPT.getValue());
        msg.setDelDeptIds(delDeptIds);

        log.info("sendDeleteDeptMsg: 部门变更发送到kafka，msg:{}", msg);
        departmentModService.departmentModToKafka(msg);
    }

    /**
     * Publishes UPDATE_USER for one member, holding its number, the departments added and removed,
     * the current departments and both main departments. Nothing is sent when both lists are empty
     * and the main department is the same as before, for example old 3 and new 3 with no link
     * changes.
     */
    private void sendUpdateUserMsg(Long bizId, String corpId, UserInfo userInfo, Integer lastMainDeptId, List<Integer> addDeptIds, List<Integer> delDeptIds) {
        log.info("sendUpdateUserMsg: bizId:{}, corpId:{}, userInfo:{}, lastMainDeptId:{}, addDeptIds:{}, delDeptIds:{}", bizId, corpId, userInfo, lastMainDeptId, addDeptIds, delDeptIds);
        if (CollectionUtils.isEmpty(addDeptIds)
                && CollectionUtils.isEmpty(delDeptIds)
                && Objects.equals(lastMainDeptId, userInfo.getMainDepartment())
        ) {
            log.info("sendUpdateUserMsg: 用户信息无变更，corpId:{}, userId:{}", corpId, userInfo.getUserId());
            return;
        }
        // The member number is read after the member row was written, so new members also have
        // one.
        String num = weworkUserMapper.queryWeworkUserNumById(corpId, userInfo.getUserId());
        UserModDto modDto = new UserModDto();
        modDto.setWeworkUserNum(num);
        modDto.setWeworkUserId(userInfo.getUserId());
        modDto.setAddDeptIds(addDeptIds);
        modDto.setDelDeptIds(delDeptIds);
        modDto.setCurrentDeptIds(userInfo.getDepartment());
        modDto.setMainDeptId(userInfo.getMainDepartment());
        modDto.setLastMainDeptId(lastMainDeptId);

        // Adds the organization ids of the current departments and their tree ids before the
        // message is built.
        setUserNodeIds(bizId, userInfo.getDepartment(), modDto);

        DepartmentModMsg msg = new DepartmentModMsg();
        msg.setBizId(bizId);
        msg.setCorpId(corpId);
        msg.setMsgType(DeptModMsgType.UPDATE_USER.getValue());
        msg.setUserList(Collections.singletonList(modDto));

        log.info("sendUpdateUserMsg 发送到kafka，corpId:{}, msg:{}", corpId, msg);
        departmentModService.departmentModToKafka(msg);
    }

    /**
     * Publishes DELETE_USER for the given ids that still have a member number. Ids without one are
     * skipped, and nothing is sent when none remain.
     */
    private void sendDeleteUserMsg(Long bizId, String corpId, List<String> weworkUserIds) {
        log.info("sendDeleteUserMsg: bizId:{}, corpId:{}, weworkUserIds:{}", bizId, corpId, weworkUserIds);
        if (CollectionUtils.isEmpty(weworkUserIds)) {
            log.info("sendDeleteUserMsg: weworkUserIds is empty, corpId:{}", corpId);
            return;
        }

        // Maps member id to member number for the given ids; a null or empty result sends no
        // message.
        Map<String, String> wuIdAndNum = weworkUserMapper.selectWeworkUserIdAndNumByWeworkUserIds(corpId, weworkUserIds);
        if (wuIdAndNum == null || wuIdAndNum.isEmpty()) {
            log.info("sendDeleteUserMsg: wuIdAndNum is empty, corpId:{}", corpId);
            return;
        }

        List<UserModDto> list = Lists.newArrayListWithCapacity(weworkUserIds.size());
        for (String weworkUserId : weworkUserIds) {
            if (!wuIdAndNum.containsKey(weworkUserId)) {
                log.info("sendDeleteUserMsg: wuIdAndNum not contains weworkUserId:{}, corpId:{}", weworkUserId, corpId);
                continue;
            }
            UserModDto modDto = new UserModDto();
            modDto.setWeworkUserId(weworkUserId);
            modDto.setWeworkUserNum(wuIdAndNum.get(weworkUserId));
            list.add(modDto);
        }
        if (CollectionUtils.isEmpty(list)) {
            log.info("sendDeleteUserMsg: list is empty, corpId:{}", corpId);
            return;
        }

        DepartmentModMsg msg = new DepartmentModMsg();
        msg.setBizId(bizId);
        msg.setCorpId(corpId);
        msg.setMsgType(DeptModMsgType.DELETE_USER.getValue());
        msg.setUserList(list);

        log.info("sendDeleteUserMsg 发送到kafka，corpId:{}, msg:{}", corpId, msg);
        departmentModService.departmentModToKafka(msg);
    }

    /**
     * Fills nodeIds with the organization ids of the given departments and parentNodeIds with the
     * union of getIds() from each node that nodeService returns. Duplicates collapse in the set.
     * Nothing is set when there are no departments or no organizations match.
     */
    private void setUserNodeIds(Long bizId, List<Integer> deptIds, UserModDto modDto) {
        if (CollectionUtils.isEmpty(deptIds)) {
            log.info("setNodeIds: deptIds is empty, bizId:{}", bizId);
            return;
        }
        List<Long> nodeIds = organizationMapper.queryOrgIdByDepartmentIds(bizId, deptIds);
        if (CollectionUtils.isEmpty(nodeIds)) {
            log.info("setNodeIds: nodeIds is empty, bizId:{}", bizId);
            return;
        }

        Set<Long> allNodeIds = Sets.newHashSet();
        Map<Long, Node> nodeMap = nodeService.getNodeByIds(nodeIds, bizId);
        nodeMap.forEach((id, node) -> allNodeIds.addAll(node.getIds()));

        modDto.setNodeIds(Lists.newArrayList(nodeIds));
        modDto.setParentNodeIds(Lists.newArrayList(allNodeIds));
        log.info("nodeIds={}, parentNodeIds={}", nodeIds, allNodeIds);
    }
}
