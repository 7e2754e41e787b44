/*
 * Manages the users of the current merchant (bizId) and its WeCom corp: listing with permission,
 * role and department filters; creating, editing, enabling or disabling users; assigning roles;
 * opening or closing accounts against the merchant's quota; and turning WeCom members into users.
 * The list methods share one pipeline. buildUserQueryParams feeds queryUserByQueryParams and the
 * count query, then roles, WeCom members and the department map are loaded in batches and merged
 * by buildUserList. add, mod, setRoles and enableOrDisable write the local row first and then call
 * the net school service inside a transaction that rolls back on any exception. A net school
 * failure therefore undoes the local change. Most entry points read the operator from LoginUtils,
 * usually through baseValidate, which requires both a bizId and a corpId.
 */
package com.syrizo.scrm.system.service.impl;

import com.google.common.base.Functions;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.dto.resp.IdAndNameDto;
import com.syrizo.common.dto.resp.Node;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.common.utils.lang.BeanUtil;
import com.syrizo.scrm.common.dto.BDataValueDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StrIdAndNameDto;
import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.common.enums.HandleQyAccountType;
import com.syrizo.scrm.common.enums.LicenseStatusEnum;
import com.syrizo.scrm.common.enums.WeworkActiveStatusEnum;
import com.syrizo.scrm.common.enums.WeworkAuthEnum;
import com.syrizo.scrm.common.enums.YnEnum;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.OrgService;
import com.syrizo.scrm.common.service.PersonQuickReplyCommonService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.dto.resp.BizSimpleDto;
import com.syrizo.scrm.common.service.dto.resp.NetSchoolAppResp;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.permission.dto.RoleQueryParams;
import com.syrizo.scrm.dal.permission.dto.UserQueryParams;
import com.syrizo.scrm.dal.permission.entity.Role;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.entity.UserCriteria;
import com.syrizo.scrm.dal.permission.entity.UserRole;
import com.syrizo.scrm.dal.permission.mapper.RoleMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.permission.mapper.UserRoleMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkDepartmentUser;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkDepartmentUserMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.system.dto.UserLeaderResp;
import com.syrizo.scrm.system.dto.request.HandleQyAccountReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolUserAddReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolUserModReqDto;
import com.syrizo.scrm.system.dto.request.OpenQyAccountReqDto;
import com.syrizo.scrm.system.dto.request.RoleNodeReqDto;
import com.syrizo.scrm.system.dto.request.UserAddReqDto;
import com.syrizo.scrm.system.dto.request.UserDimissionReqDto;
import com.syrizo.scrm.system.dto.request.UserListQuery;
import com.syrizo.scrm.system.dto.request.UserListReqDto;
import com.syrizo.scrm.system.dto.request.UserModReqDto;
import com.syrizo.scrm.system.dto.request.UserRoleReqDto;
import com.syrizo.scrm.system.dto.response.BizAccountRespDto;
import com.syrizo.scrm.system.dto.response.NetSchoolOrganization;
import com.syrizo.scrm.system.dto.response.NetSchoolUser;
import com.syrizo.scrm.system.dto.response.PersonalInfoRespDto;
import com.syrizo.scrm.system.dto.response.SchoolInfo;
import com.syrizo.scrm.system.dto.response.UserDto;
import com.syrizo.scrm.system.dto.response.UserRespDto;
import com.syrizo.scrm.system.service.ScrmNetSchoolService;
import com.syrizo.scrm.system.service.UserService;

import java.util.ArrayList;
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
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class UserServiceImpl implements UserService {

    private static final Logger log = LoggerFactory.getLogger(UserServiceImpl.class);

    @Autowired
    private UserRoleMapper userRoleMapper;

    @Autowired
    private RoleMapper roleMapper;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private OrganizationMapper organizationMapper;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Autowired
    private OrgService orgService;

    @Autowired
    private NodeService nodeService;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;

    /**
     * Supplies the num business code given to every new user; getUserList, getDeletedUserList and
     * the BData methods expose that num as the user's id instead of the database id.
     */
    @Autowired
    private IdGen idGen;

    @Autowired
    private PersonQuickReplyCommonService personQuickReplyCommonService;

    @Autowired
    private BusinessCustomerMapper businessCustomerMapper;

    @Autowired
    private ScrmBizService scrmBizService;

    @Autowired
    private ScrmNetSchoolService scrmNetSchoolService;

    @Resource
    private WeworkDepartmentUserMapper weworkDepartmentUserMapper;

    /**
     * Returns one page of users as UserRespDto, with the total count written back into the
     * request's PageDto. Without a bizId in the request, the result is limited to users the
     * operator may manage and is enriched with roles, WeCom data, department path and net school
     * schools.
     */
    @Override
    public List<UserRespDto> list(UserListReqDto reqDto) {
        // Fails with IllegalArgumentException before any query if the login context lacks a user,
        // bizId or corpId.
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("userList,reqDto:{}, bizId:{}, corpId:{}", reqDto, currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        reqDto.validateParams();
        // An explicit bizId in the request takes a reduced path: permission control is switched
        // off and buildUserList gets no roles, WeCom members or department map, so only the basic
        // user fields and merchant flags are filled.
        if (reqDto.getBizId() != null) {
            UserQueryParams userQueryParams = buildUserQueryParams(reqDto, null, null, reqDto.getBizId());
            userQueryParams.setIsDeleted(YnEnum.NO.getValue());
            userQueryParams.setNeedPermissionControl(false);
            List<User> users = userMapper.queryUserByQueryParams(userQueryParams);
            if (CollectionUtils.isEmpty(users)) {
                return Collections.emptyList();
            }
            int count = userMapper.getCountByQueryParams(userQueryParams);
            if (reqDto.getPageDto() != null) {
                reqDto.getPageDto().setCount(count);
            }

            // Passing nulls here leaves roleNames, avatar, WeCom status and nodes unset on every
            // returned dto.
            return buildUserList(users, null, null, null, reqDto.getBizId());
        }

        //获取有管理权限的用户ids
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        //如果有角色条件筛选,根据roleId过滤
        if (Objects.nonNull(reqDto.getRoleId())) {
            // A role filter that matches no user in this merchant ends the call with an empty
            // list, so the count query never runs.
            Set<Long> userIds = userRoleMapper.selectUserIdsByRoleIdAndBizId(reqDto.getRoleId(), currentUserInfo.getBizId());
            if (CollectionUtils.isEmpty(userIds)) {
                log.info("根据角色id:{}未查询到用户", reqDto.getRoleId());
                return Collections.emptyList();
            }
            // Sets.intersection returns a live view, not a copy; it keeps only ids that are both
            // manageable and holding the role, e.g. manageable {1,2,3} and role holders {2,3,4}
            // give {2,3}.
            manageUserIds = Sets.intersection(manageUserIds, userIds);
        }

        // Department filters accumulate into one set. A single nodeId and a nodeIds list each
        // bring in all their descendants, while nodeNums are only translated to ids without
        // descendants.
        Set<Long> nodeIds = Sets.newHashSet();
        if (Objects.nonNull(reqDto.getNodeId())) {
            nodeIds.add(reqDto.getNodeId());
            Set<Long> posterityIds = nodeService.getPosterityIds(reqDto.getNodeId(), currentUserInfo.getBizId());
            if (CollectionUtils.isNotEmpty(posterityIds)) {
                nodeIds.addAll(posterityIds);
            }
        }
        // Example: nodeIds [10], where 10 has children 11 and 12, yields {10,11,12} in the filter.
        if (CollectionUtils.isNotEmpty(reqDto.getNodeIds())) {
            nodeIds.addAll(reqDto.getNodeIds());
            Set<Long> posterityIds = nodeService.getPosterityIds(reqDto.getNodeIds(), currentUserInfo.getBizId());
            if (CollectionUtils.isNotEmpty(posterityIds)) {
                nodeIds.addAll(posterityIds);
            }
        }

        // Department nums with no match simply contribute nothing, because only the values of the
        // returned map are added.
        if (CollectionUtils.isNotEmpty(reqDto.getNodeNums())) {
            Map<String, Long> nodeMap = nodeService.getIdByNums(currentUserInfo.getBizId(), reqDto.getNodeNums());
            nodeIds.addAll(nodeMap.values());
        }

        // The permission-limited user ids and the department ids both go into the query; the
        // mapper decides how an empty set is treated.
        UserQueryParams userQueryParams = buildUserQueryParams(reqDto, manageUserIds, nodeIds, currentUserInfo.getBizId());
        userQueryParams.setIsDeleted(YnEnum.NO.getValue());
        List<User> users = userMapper.queryUserByQueryParams(userQueryParams);
        if (CollectionUtils.isEmpty(users)) {
            return Collections.emptyList();
        }
        // The count runs only when the page has rows, so an empty page leaves the PageDto count
        // untouched.
        int count = userMapper.getCountByQueryParams(userQueryParams);
        if (reqDto.getPageDto() != null) {
            reqDto.getPageDto().setCount(count);
        }

        //要返回的用户ids
        Set<Long> pagedUserIds = users.stream().map(User::getId).collect(Collectors.toSet());
        // Roles are fetched only for the users on this page, in one query, and grouped by the
        // userId carried on each Role row.
        List<Role> roles = userRoleMapper.selectRolesByUserIdsAndBizId(pagedUserIds, currentUserInfo.getBizId());
        Map<Long, List<Role>> userId2RolesMap = null;
        if (CollectionUtils.isNotEmpty(roles)) {
            userId2RolesMap = roles.stream().collect(Collectors.groupingBy(Role::getUserId));
        }

        //获取企业微信用户信息
        Set<String> weworkUserIds = users.stream().map(User::getWeworkUserId).collect(Collectors.toSet());
        // Stays null when no WeCom member is found; buildUserList checks for an empty map before
        // every lookup.
        Map<String, WeworkUser> weworkUserId2ObjMap = null;
        if (CollectionUtils.isNotEmpty(weworkUserIds)) {
            List<WeworkUser> weworkUsers = weworkUserMapper.selectByWeworkUserIdsAndCorpId(weworkUserIds, currentUserInfo.getCorpId());
            if (CollectionUtils.isNotEmpty(weworkUsers)) {
                // toMap requires weworkUserId to be unique within the corp; a repeated key makes
                // the stream throw IllegalStateException.
                weworkUserId2ObjMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getWeworkUserId, Functions.identity()));
            }
        }

        //缓存部门信息
        Map<Long, Node> nodeMap = nodeService.getNodeMap(currentUserInfo.getBizId());

        List<UserRespDto> userRespDtos = buildUserList(users, userId2RolesMap, weworkUserId2ObjMap, nodeMap, currentUserInfo.getBizId());

        //查询网校信息，如果接口可以调用
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(currentUserInfo.getBizId());
        // Merchants that cannot call the net school interface get the dtos without school
        // information.
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            return userRespDtos;
        }
        //获取网校信息
        List<Integer> netSchoolUserIds = users.stream().map(User::getNetSchoolUserId).filter(Objects::nonNull).collect(Collectors.toList());
        // Only users already linked to a net school account are sent; the call runs on behalf of
        // the current operator.
        List<NetSchoolUser> netSchoolUsers = scrmNetSchoolService.getUserList(netSchoolUserIds, currentUserInfo.getId(), currentUserInfo.getBizId());
        if (CollectionUtils.isEmpty(netSchoolUsers)) {
            return userRespDtos;
        }
        // Indexes net school users by their id so each dto can find its own school list in
        // constant time.
        Map<Integer, NetSchoolUser> netSchoolUserId2UserMap = netSchoolUsers.stream().collect(Collectors.toMap(NetSchoolUser::getId, Function.identity()));
        for (UserRespDto userRespDto : userRespDtos) {
            // Each linked user gets one SchoolInfo per organization in the net school record;
            // users whose list comes back empty keep netSchoolSchoolInfos unset.
            if (!Objects.isNull(userRespDto.getNetSchoolUserId()) && netSchoolUserId2UserMap.containsKey(userRespDto.getNetSchoolUserId())) {
                List<SchoolInfo> schoolInfoList = Lists.newArrayList();
                for (NetSchoolOrganization org : netSchoolUserId2UserMap.get(userRespDto.getNetSchoolUserId()).getOrgList()) {
                    SchoolInfo schoolInfo = new SchoolInfo();
                    schoolInfoList.add(schoolInfo);
                    schoolInfo.setId(org.getId());
                    schoolInfo.setOrgName(org.getOrgName());
                }
                if (CollectionUtils.isNotEmpty(schoolInfoList)) {
                    userRespDto.setNetSchoolSchoolInfos(schoolInfoList);
                }
            }
        }
        return userRespDtos;
    }

    /**
     * Creates a user, or revives a soft-deleted user with the same mobile in this corp, and then
     * creates the matching net school account. Any exception rolls back the whole operation.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(UserAddReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("addUser,reqDto:{}, operatorId:{}", reqDto, currentUserInfo.getId());
        reqDto.validateParams();
        String corpId = currentUserInfo.getCorpId();
        String mobile = reqDto.getMobile();
        // The mobile is unique per corp, so an existing row means either a conflict or a deleted
        // user that can be revived.
        User oldUser = userMapper.selectUserByMobileAndCorpId(mobile, corpId);
        log.info("根据corpId:{}, mobile:{}获取到的oldUser:{}", corpId, mobile, oldUser);
        boolean isOldUserIdentifier = false;
        if (Objects.nonNull(oldUser)) {
            // Only rows whose isDeleted is exactly 1 may be reused; any other value, including
            // null, means the mobile is taken.
            if (!NumberUtils.INTEGER_ONE.equals(oldUser.getIsDeleted())) {
                log.info("手机号:{}已被用户:{}使用", mobile, oldUser.getId());
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "手机号重复,请修改后再提交");
            }
            //如果已删除
            oldUser.setIsDeleted(NumberUtils.INTEGER_ZERO);
            // A revived user keeps its id, num and other stored fields; only name, email,
            // department and optionally the identifier are overwritten from the request.
            oldUser.setName(reqDto.getName());
            oldUser.setEmail(reqDto.getEmail());
            oldUser.setNodeId(reqDto.getNodeId());
            if (StringUtils.isNotBlank(reqDto.getIdentifier())) {
                // When the revived user already holds the requested identifier, the uniqueness
                // check below is skipped, because that user itself would be counted.
                if (oldUser.getIdentifier().equals(reqDto.getIdentifier())) {
                    isOldUserIdentifier = true;
                }
                oldUser.setIdentifier(reqDto.getIdentifier());
            }
        }
        // A non-blank identifier must be unused within the merchant. Example: reviving a user
        // whose identifier is "u1" with "u1" skips the count, while requesting "u2" runs it.
        if (!isOldUserIdentifier && StringUtils.isNotBlank(reqDto.getIdentifier())) {
            int count = userMapper.userIdentifierCount(currentUserInfo.getBizId(), reqDto.getIdentifier());
            if (count > 0) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户唯一标识已被使用");
            }
        }
        //部门校验
        boolean isExist = organizationMapper.checkNodeIsExist(reqDto.getNodeId(), corpId);
        // The department must exist in the operator's corp, checked through organizationMapper.
        if (!isExist) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "选择的部门不合法");
        }
        // A direct leader is only checked for existence as a WeCom member by its num; for a new
        // user, buildUser copies it onto the row, while a revived user keeps its stored value.
        if (StringUtils.isNotBlank(reqDto.getDirectLeader())){
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(reqDto.getDirectLeader());
            if (Objects.isNull(weworkUser)){
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "选择的部门领导人不是企微成员");
            }
        }
        User user;
        try {
            // Revival updates the old row by primary key; otherwise a new row is built with a
            // fresh num and inserted.
            if (Objects.nonNull(oldUser)) {
                user = oldUser;
                userMapper.updateByPrimaryKey(oldUser);
            } else {
                // The inserted row's id is needed later by updateNetSchoolUserIdById, so the
                // mapper is expected to fill it in on insert.
                user = buildUser(reqDto, currentUserInfo);
                userMapper.insert(user);
            }
            //初始化默认快捷语
            personQuickReplyCommonService.initDefaultPersonQuickReply(currentUserInfo.getBizId(), currentUserInfo.getCorpId(), currentUserInfo.getId());
        } catch (Exception ex) {
            // Any failure while saving or seeding quick replies is reported as a generic business
            // error, which also triggers the transaction rollback.
            log.error("新增用户失败,异常信息:", ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新增用户失败,请稍后重试");
        }

        //新增用户成功,同步到网校
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(currentUserInfo.getBizId());
        // Without net school access the method stops here and the local user is kept without a net
        // school link.
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("add user netSchoolAppResp:{}, bizId:{}当前商户不支持调用网校接口", netSchoolAppResp, currentUserInfo.getBizId());
            return;
        }

        //获取操作人netSchoolUserId
        User operator = userMapper.selectByPrimaryKey(currentUserInfo.getId());
        // The operator must have a net school account, because its id is sent as the acting user;
        // otherwise the exception rolls back the new user as well.
        if (Objects.isNull(operator.getNetSchoolUserId())) {
            log.info("operator operatorId:{}为设置网校userId", operator.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您的帐号未开通网校权限，如有疑问，请与系统管理员确认");
        }
        // The net school request is built from the original request, with the operator's net
        // school id attached.
        NetSchoolUserAddReqDto netSchoolUserAddReqDto = reqDto.convertToNetSchoolUserAddReqDto(operator.getNetSchoolUserId());
        try {
            // The id returned by the net school is written back to the local row, linking the two
            // accounts; a failure here rolls everything back.
            Integer netSchoolUserId = scrmNetSchoolService.addUser(netSchoolUserAddReqDto, currentUserInfo.getBizId());
            userMapper.updateNetSchoolUserIdById(netSchoolUserId, user.getId());
        } catch (Exception e) {
            log.info("新建用户netSchoolUserAddReqDto:{}同步到网校失败:", netSchoolUserAddReqDto, e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "新增用户失败,请稍后重试");
        }
    }

    /**
     * Updates a user's profile and then mirrors it to the net school, editing the linked account
     * or creating one when the user has none yet.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mod(UserModReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("modUser,reqDto:{}, operatorId:{}, bizId:{}, corpId:{}", reqDto, currentUserInfo.getId(), currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        //入参校验
        reqDto.validateModeParams();
        // The user must belong to the operator's corp; ids from other corps are rejected as
        // invalid.
        User user = userMapper.selectUserByIdAndCorpId(reqDto.getId(), currentUserInfo.getCorpId());
        if (Objects.isNull(user)) {
            log.warn("根据userId:{},corpId:{}未查询到记录", reqDto.getId(), currentUserInfo.getCorpId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户id不合法");
        }

        //根据企业id和手机号获取用户
        User us = userMapper.selectUserByMobileAndCorpId(reqDto.getMobile(), currentUserInfo.getCorpId());
        // The new mobile may equal the user's own but not another user's in the same corp.
        if (Objects.nonNull(us) && !us.getId().equals(user.getId())) {
            log.warn("手机号:{}在系统中已被用户:{}使用", reqDto.getMobile(), us.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "修改后的手机号在系统中已存在");
        }

        //部门校验
        boolean isExist = organizationMapper.checkNodeIsExist(reqDto.getNodeId(), currentUserInfo.getCorpId());
        // The target department must exist in the operator's corp.
        if (!isExist) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "选择的部门不合法");
        }

        // Uniqueness is checked only when the identifier actually changes, so resubmitting the
        // current value passes.
        if (StringUtils.isNotBlank(reqDto.getIdentifier()) && !user.getIdentifier().equals(reqDto.getIdentifier())) {
            int count = userMapper.userIdentifierCount(currentUserInfo.getBizId(), reqDto.getIdentifier());
            if (count > 0) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户唯一标识已被使用");
            }
        }

        // A blank directLeader leaves the stored leader unchanged; a non-blank one must be an
        // existing WeCom member before it is saved.
        if (StringUtils.isNotBlank(reqDto.getDirectLeader())) {
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(reqDto.getDirectLeader());
            if (Objects.isNull(weworkUser)) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "您选择的直接领导人不是企微成员");
            }
            user.setDirectLeader(reqDto.getDirectLeader());
        }
        // Name, mobile, department and email are always overwritten, while identifier and
        // directLeader change only when given.
        user.setName(reqDto.getName());
        user.setMobile(reqDto.getMobile());
        user.setNodeId(reqDto.getNodeId());
        user.setEmail(reqDto.getEmail());
        user.setUpdateBy(currentUserInfo.getId());
        user.setUpdateTime(new Date());
        if (StringUtils.isNotBlank(reqDto.getIdentifier())) {
            user.setIdentifier(reqDto.getIdentifier());
        }
        // updateByPrimaryKey writes every column of the loaded entity, so fields not set here keep
        // their loaded values.
        userMapper.updateByPrimaryKey(user);

        //如果当前商户未开通网校权限,不需要同步
        NetSchoolAppResp netSchoolAppResp = scrmBizService.getNetSchoolAppResp(currentUserInfo.getBizId());
        // The local update stays committed when the merchant has no net school access.
        if (!netSchoolAppResp.getIsCanInvokeNetSchoolInterface()) {
            log.info("add user netSchoolAppResp:{}, bizId:{}当前商户不支持调用网校接口", netSchoolAppResp, currentUserInfo.getBizId());
            return;
        }

        //获取操作人netSchoolUserId
        User operator = userMapper.selectByPrimaryKey(currentUserInfo.getId());
        // The operator needs a net school id because every net school call is made in the
        // operator's name.
        if (Objects.isNull(operator.getNetSchoolUserId())) {
            log.info("operatorId:{}为设置对应的网校用户id", operator.getId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "您的帐号未开通网校权限，如有疑问，请与系统管理员确认");
        }

        //编辑用户成功后同步到网校
        if (Objects.nonNull(user.getNetSchoolUserId())) {
            //调用网校接口,进行编辑
            NetSchoolUserModReqDto netSchoolUserModReqDto = reqDto.convertToNetSchoolUserModReqDto(user.getNetSchoolUserId(), operator.getNetSchoolUserId());
            // Edits the existing net school account; a failure rolls back the local update.
            try {
                scrmNetSchoolService.modUser(netSchoolUserModReqDto, currentUserInfo.getBizId());
            } catch (Exception e) {
                log.info("mod user,netSchoolUserModReqDto:{}同步到网校失败:", netSchoolUserModReqDto, e);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "编辑用户失败，请稍后重试");
            }
        } else {
            // A user without a net school link gets a new net school account built from the saved
            // local values.
            NetSchoolUserAddReqDto netSchoolUserAddReqDto = new NetSchoolUserAddReqDto();
            netSchoolUserAddReqDto.setUserId(operator.getNetSchoolUserId());
            netSchoolUserAddReqDto.setMobile(user.getMobile());
            netSchoolUserAddReqDto.setNickname(user.getName());
            if (CollectionUtils.isNotEmpty(reqDto.getNetSchoolOrgIds())) {
                // Organization ids are joined with commas, e.g. [3, 7] becomes "3,7"; when none
                // are given, orgs stays unset.
                String netSchoolOrgIdStr = String.join(",", reqDto.getNetSchoolOrgIds().stream().map(Object::toString).toArray(String[]::new));
                netSchoolUserAddReqDto.setOrgs(netSchoolOrgIdStr);
            }
            try {
                //调用网校接口添加用户并获取返回id
                Integer netSchoolUserId = scrmNetSchoolService.addUser(netSchoolUserAddReqDto, currentUserInfo.getBizId());
                // Stores the new net school id so later edits take the modUser branch.
                userMapper.updateNetSchoolUserIdById(netSchoolUserId, user.getId());
            } catch (Exception e) {
                log.info("编辑用户userId:{},netSchoolUserAddReqDto:{}同步到网校失败", user.getId(), netSchoolUserAddReqDto);
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "编辑用户失败,请稍后重试");
            }
        }
    }

    /**
     * Replaces all of a user's role assignments in this merchant and corp, then sets the matching
     * net school roles. A failure at the net school rolls back the role changes.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void setRoles(UserRoleReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("setRoles,reqDto:{}, operatorId:{}", reqDto, currentUserInfo.getId());
        //入参校验
        reqDto.validate();

        // The user is loaded by primary key without a corp filter, so validateUser must confirm it
        // belongs to the operator's merchant and corp.
        User user = userMapper.selectByPrimaryKey(reqDto.getUserId());
        validateUser(user, currentUserInfo, reqDto.getUserId());
        //角色合法性校验
        Set<Long> roleIds = reqDto.getRoles().stream().map(RoleNodeReqDto::getRoleId).collect(Collectors.toSet());
        // Only roles of the operator's merchant and corp are returned, so a foreign role id shows
        // up as a mismatch in validateRoles.
        List<Role> roles = roleMapper.selectByIds(roleIds, currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        // Every requested role id must exist; one unknown id rejects the whole request.
        validateRoles(roleIds, roles);

        //删除用户原有的角色关联
        userRoleMapper.deleteByUserId(reqDto.getUserId(), currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        // The old links are deleted before the new ones are built, so the request represents the
        // full final set of roles, not additions.
        List<UserRole> userRoleList = reqDto.to(currentUserInfo);
        //新增用户角色关联数据
        if (CollectionUtils.isNotEmpty(userRoleList)) {
            // An empty result leaves the user with no roles at all, since the old links are
            // already removed.
            userRoleMapper.insertBatch(userRoleList);
        }
        //调用网校接口
        //在网校中的身份id
        String netSchoolRoles = "";
        // Only roles mapped to a net school role contribute, e.g. roles with net school ids 5 and
        // 9 give "5,9". With none, an empty string is sent.
        List<Integer> netSchoolRoleIds = roles.stream().filter(role -> Objects.nonNull(role.getNetSchoolRoleId())).map(Role::getNetSchoolRoleId).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(netSchoolRoleIds)) {
            netSchoolRoles = String.join(",", netSchoolRoleIds.stream().map(Object::toString).toArray(String[]::new));
        }
        try {
            // The net school call is made even when netSchoolRoles is empty and uses the user's
            // current net school id as stored.
            scrmNetSchoolService.setUserRole(user.getNetSchoolUserId(), currentUserInfo.getId(), netSchoolRoles, currentUserInfo.getBizId());
        } catch (Exception ex) {
            log.info("netSchoolRoles:{}调用网校为用户设置角色接口失败", netSchoolRoles, ex);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "配置角色失败，请稍后重试");
        }
    }

    /**
     * Returns each role held by a user together with the department nodes that role manages for
     * the user. Results are limited to roles visible in the operator's merchant and corp.
     */
    @Override
    public List<UserRoleRespDto> userRoleDetail(UserRoleReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("userRoleDetail,reqDto:{}, operatorId:{}, bizId:{}, corpId:{}", reqDto, currentUserInfo.getId(), currentUserInfo.getBizId(), currentUserInfo.getCorpId());
        // Guava's checkArgument throws IllegalArgumentException with this message when no user id
        // is given.
        Preconditions.checkArgument(Objects.nonNull(reqDto.getUserId()), "用户id不能为空"
        );

        // The UserRole object acts as an example for select: its non-null fields, the user id and
        // isDeleted 0, become the filter.
        UserRole userRole = new UserRole();
        userRole.setUserId(reqDto.getUserId());
        //数据是否被删除
        userRole.setIsDeleted(NumberUtils.INTEGER_ZERO);
        List<UserRole> userRoles = userRoleMapper.select(userRole);
        if (CollectionUtils.isEmpty(userRoles)) {
            return Lists.newArrayList();
        }
        // Rows without a managed node are left out of the map but still count as roles. Example:
        // rows (role 1, node 10), (role 1, node 11), (role 2, null) give {1: {10, 11}}.
        Map<Long, Set<Long>> roleNodeMap = userRoles.stream().filter(a -> a.getManageNodeId() != null)
                .collect(Collectors.groupingBy(UserRole::getRoleId, Collectors.mapping(UserRole::getManageNodeId, Collectors.toSet())));

        // Duplicate role ids from several node rows are harmless, because the query matches by id.
        List<Long> roleIds = userRoles.stream().map(UserRole::getRoleId).collect(Collectors.toList());
        RoleQueryParams queryParam = new RoleQueryParams();
        queryParam.setIds(roleIds);
        queryParam.setCorpId(currentUserInfo.getCorpId());
        queryParam.setBizId(currentUserInfo.getBizId());
        // Restricting the query by corp and merchant drops roles of other tenants, so those never
        // appear in the result.
        Map<Long, Role> roleMap = roleMapper.queryList(queryParam).stream().collect(Collectors.toMap(Role::getId, Function.identity()));

        List<UserRoleRespDto> result = Lists.newArrayList();
        // Output order follows the HashMap of roles, not the order of the user's role rows.
        for (Map.Entry<Long, Role> entry : roleMap.entrySet()) {
            Role role = entry.getValue();
            if (role != null) {
                UserRoleRespDto dto = new UserRoleRespDto();
                dto.setRoleId(role.getId());
                dto.setRoleName(role.getName());
                // Is null for a role with no managed nodes, which gives an empty manageNodes list
                // and a null manageNodeIds.
                Set<Long> manageNodeIds = MapUtils.getObject(roleNodeMap, role.getId());

                List<Node> manageNodes = new ArrayList<>();
                if (CollectionUtils.isNotEmpty(manageNodeIds)) {
                    List<Node> nodes = orgService.getNodeWithoutChildren(currentUserInfo.getBizId(), manageNodeIds);
                    if (CollectionUtils.isNotEmpty(nodes)) {
                        manageNodes.addAll(nodes);
                    }
                }
                // manageNodes holds the nodes themselves, loaded without their subtrees.
                dto.setManageNodes(manageNodes);
                dto.setManageNodeIds(manageNodeIds);
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Maps ids to names for the users found; missing ids are absent from the result, and an empty
     * or null input returns an empty map without a query.
     */
    @Override
    public Map<Long, String> getUserIdAndNameByUserIds(Set<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            log.warn("userIds为空");
            return Maps.newHashMap();
        }
        List<User> users = userMapper.getUserInfoByIds(userIds);
        if (CollectionUtils.isEmpty(users)) {
            log.warn("根据userIds:{}未查询到记录", userIds);
            return Maps.newHashMap();
        }
        // When a name is null the key is still present with a null value.
        Map<Long, String> id2NameMap = Maps.newHashMap();
        for (User user : users) {
            id2NameMap.put(user.getId(), user.getName());
        }
        return id2NameMap;
    }

    /**
     * Switches a user's enabled flag and mirrors it to the net school account, rolling back the
     * local change if the net school call fails.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void enableOrDisable(UserModReqDto reqDto) {
        // Uses the login context directly, without baseValidate, so a missing bizId is not checked
        // here.
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("enableOrDisable,reqDto:{},operatorId:{}", reqDto, currentUserInfo.getId());
        reqDto.validateEnableOrDisableParams();
        // Restricting the lookup to the operator's corp rejects ids from other corps.
        User user = userMapper.selectUserByIdAndCorpId(reqDto.getId(), currentUserInfo.getCorpId());
        if (Objects.isNull(user)) {
            log.warn("enableOrDisable,入参userId:{}不合法", reqDto.getId());
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户id不合法");
        }
        //更改用户启用/禁用状态
        user.setEnabled(reqDto.getEnable());
        user.setUpdateBy(currentUserInfo.getId());
        user.setUpdateTime(new Date());
        // Persists the whole entity, including the new enabled value and the audit fields.
        userMapper.updateByPrimaryKey(user);
        try {
            // The net school call gets the user's stored net school id and the same enable value.
            scrmNetSchoolService.enableDisableUser(user.getNetSchoolUserId(), reqDto.getEnable(), currentUserInfo.getId(), currentUserInfo.getBizId());
        } catch (Exception e) {
            log.info("调用网校启用禁用用户userId:{}接口失败", user.getId(), e);
            // An enable value of 1 produces the enable wording; any other value produces the
            // disable wording.
            String tipMsg = reqDto.getEnable() == 1 ? "启用" : "禁用";
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, tipMsg + "用户失败，请稍后重试");
        }
    }

    /**
     * Builds the profile card for the logged-in user, preferring WeCom data for the name and
     * avatar and adding the corp details.
     */
    @Override
    public PersonalInfoRespDto personalInfo() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        User user = userMapper.selectByPrimaryKey(currentUserInfo.getId());
        WeworkUser weworkUser = null;
        // The corp is looked up from the user's own corpId, not from the login context.
        WeworkCorp weworkCorp = weworkCorpMapper.getByCorpId(user.getCorpId());
        if (StringUtils.isNotBlank(user.getWeworkUserId())) {
            weworkUser = weworkUserMapper.selectByWeworkUserIdAndCorpId(user.getWeworkUserId(), user.getCorpId());
        }
        PersonalInfoRespDto personalInfoRespDto = new PersonalInfoRespDto();
        // The WeCom name is used only when it is not blank; otherwise the local user name is kept.
        if (Objects.nonNull(weworkUser) && StringUtils.isNotBlank(weworkUser.getName())) {
            personalInfoRespDto.setName(weworkUser.getName());
        } else {
            personalInfoRespDto.setName(user.getName());
        }
        personalInfoRespDto.setLastLoginDate(user.getLastLoginDate());
        if (Objects.nonNull(weworkUser)) {
            personalInfoRespDto.setAvatar(weworkUser.getAvatar());
        }
        if (Objects.nonNull(weworkCorp)) {
            personalInfoRespDto.setCorpName(weworkCorp.getCorpName());
            personalInfoRespDto.setCorpFullName(weworkCorp.getCorpFullName());
            personalInfoRespDto.setLocation(weworkCorp.getLocation());
            // Joins industry and sub-industry, e.g. "A" and "B" give "A-B". A blank industry
            // yields the sub-industry alone, which may itself be null.
            String corpIndustry = weworkCorp.getCorpIndustry();
            if (StringUtils.isNotBlank(corpIndustry)) {
                corpIndustry = corpIndustry + "-" + weworkCorp.getCorpSubIndustry();
            } else {
                corpIndustry = weworkCorp.getCorpSubIndustry();
            }
            personalInfoRespDto.setCorpIndustry(corpIndustry);
            personalInfoRespDto.setCorpScale(weworkCorp.getCorpScale());
            personalInfoRespDto.setCorpId(weworkCorp.getCorpId());
            // The corp's authorization time is reported as the creation time.
            personalInfoRespDto.setCreateTime(weworkCorp.getAuthTime());
        }
        return personalInfoRespDto;
    }

    /**
     * Turns list filters into mapper parameters. Null node or user id sets are passed through as
     * they are, so the mapper decides whether they filter.
     */
    private UserQueryParams buildUserQueryParams(UserListReqDto reqDto, Set<Long> manageUserIds, Set<Long> nodeIds, Long bizId) {
        UserQueryParams userQueryParams = new UserQueryParams();
        userQueryParams.setNodeIds(nodeIds);
        userQueryParams.setUserIds(manageUserIds);
        userQueryParams.setBizId(bizId);
        userQueryParams.setQuery(reqDto.getQuery());
        if (reqDto.getPageDto() != null) {
            // Converts the 1-based page number to a row offset, e.g. page 3 of size 20 gives
            // offset 40.
            userQueryParams.setOffset((reqDto.getPageDto().getPageNum() - 1) * reqDto.getPageDto().getPageSize());
            userQueryParams.setPageSize(reqDto.getPageDto().getPageSize());
        }
        userQueryParams.setNotContainDeleted(reqDto.getNotContainDeleted());
        userQueryParams.setIsOpen(reqDto.getIsOpen());
        userQueryParams.setIsCallMember(reqDto.getIsCallMember());
        userQueryParams.setLicenseStatus(reqDto.getLicenseStatus());

        return userQueryParams;
    }


    /**
     * Converts users to dtos in input order, merging in roles, WeCom member data, license status
     * and the department path. Every map argument may be null, and each missing piece just leaves
     * its fields unset.
     */
    private List<UserRespDto> buildUserList(List<User> users, Map<Long, List<Role>> userId2RolesMap, Map<String,
            WeworkUser> weworkUserId2ObjMap, Map<Long, Node> nodeMap, Long bizId) {
        List<UserRespDto> userRespDtos = Lists.newArrayListWithExpectedSize(users.size());
        // The merchant is loaded once per call; its applyWeworkUserId marks the applicant user
        // below.
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        // Merchant details come from scrmBizService; isOpenTrade defaults to 0 when none are
        // returned.
        BizSimpleDto bizSimpleDto = scrmBizService.getById(businessCustomer.getId());
        int isOpenTrade = 0;
        if (Objects.nonNull(bizSimpleDto)) {
            isOpenTrade = bizSimpleDto.getIsOpenTrade();
        }
        for (User user : users) {
            WeworkUser weworkUser = null;
            UserRespDto userRespDto = new UserRespDto();
            userRespDtos.add(userRespDto);
            userRespDto.setNetSchoolUserId(user.getNetSchoolUserId());
            userRespDto.setId(user.getId());
            userRespDto.setNum(user.getNum());
            userRespDto.setName(user.getName());
            userRespDto.setMobile(user.getMobile());
            userRespDto.setEmail(user.getEmail());
            userRespDto.setEnable(user.getEnabled());
            userRespDto.setIdentifier(user.getIdentifier());
            // Role names become a set, so the same name from two roles appears once.
            if (MapUtils.isNotEmpty(userId2RolesMap) && userId2RolesMap.containsKey(user.getId())) {
                userRespDto.setRoleNames(userId2RolesMap.get(user.getId()).stream().map(Role::getName).collect(Collectors.toSet()));
            }

            // WeCom fields are filled only when the member was loaded; otherwise weworkUserId,
            // avatar and statuses stay unset.
            if (MapUtils.isNotEmpty(weworkUserId2ObjMap) && weworkUserId2ObjMap.containsKey(user.getWeworkUserId())) {
                weworkUser = weworkUserId2ObjMap.get(user.getWeworkUserId());
                userRespDto.setWeworkUserId(weworkUser.getWeworkUserId());
                // The WeCom name stands in only when the local name is blank.
                if (StringUtils.isBlank(user.getName())) {
                    userRespDto.setName(weworkUser.getName());
                }
                userRespDto.setAvatar(weworkUser.getAvatar());
                if (Objects.nonNull(weworkUser.getStatus())) {
                    userRespDto.setActiveStatus(weworkUser.getStatus());
                    // Unknown status codes keep their numeric value but get an empty description.
                    userRespDto.setActiveStatusDesc(Objects.isNull(WeworkActiveStatusEnum.get(weworkUser.getStatus())) ? "" : WeworkActiveStatusEnum.get(weworkUser.getStatus()).getDesc());
                }
                if (Objects.nonNull(weworkUser.getIsAgentAuth())) {
                    userRespDto.setAuthStatus(weworkUser.getIsAgentAuth());
                    userRespDto.setAuthStatusDesc(Objects.isNull(WeworkAuthEnum.get(weworkUser.getIsAgentAuth())) ? "" : WeworkAuthEnum.get(weworkUser.getIsAgentAuth()).getDesc());
                }
            }
            // Users without a loaded WeCom member, or with a null license status, are reported as
            // UNBIND.
            LicenseStatusEnum licenseStatusEnum = Optional.ofNullable(weworkUser)
                    .filter(item -> Objects.nonNull(item.getLicenseStatus()))
                    .map(WeworkUser::getLicenseStatus)
                    .map(LicenseStatusEnum::get)
                    .orElse(LicenseStatusEnum.UNBIND);

            List<IdAndNameDto> nodes = com.google.common.collect.Lists.newArrayList();
            // getAllNode collects the department chain from the user's own node up toward the
            // root.
            getAllNode(nodes, nodeMap, user.getNodeId());
            // Reversing gives root-first order, e.g. collected [team, division, company] becomes
            // [company, division, team].
            Collections.reverse(nodes);
            if (CollectionUtils.isNotEmpty(nodes)) {
                userRespDto.setNodes(nodes);
            }
            // Flags the user whose WeCom id matches the merchant's applicant.
            if (Objects.nonNull(user.getWeworkUserId()) && user.getWeworkUserId().equals(businessCustomer.getApplyWeworkUserId())) {
                userRespDto.setIsApplyUser(NumberUtils.INTEGER_ONE);
            }
            userRespDto.setIsOpen(user.getIsOpen());
            userRespDto.setIsOpenTrade(isOpenTrade);
            // isDeptLeader is always cleared in this response.
            userRespDto.setIsDeptLeader(null);
            userRespDto.setDirectLeader(user.getDirectLeader());
            userRespDto.setLicenseStatus(licenseStatusEnum.getValue());
            userRespDto.setLicenseStatusStr(licenseStatusEnum.getDesc());
        }

        return userRespDtos;
    }

    /**
     * 构造user对象
     *
     * @param reqDto
     * @param currentUserInfo
     * @return
     */
    private User buildUser(UserAddReqDto reqDto, CurrentUserInfo currentUserInfo) {
        User user = new User();
        user.setBizId(currentUserInfo.getBizId());
        user.setName(reqDto.getName());
        user.setMobile(reqDto.getMobile());
        user.setNodeId(reqDto.getNodeId());
        user.setIsDeleted(NumberUtils.INTEGER_ZERO);
        user.setCreateBy(currentUserInfo.getId());
        user.setUpdateBy(currentUserInfo.getId());
        user.setCreateTime(new Date());
        user.setUpdateTime(new Date());
        user.setIsSystem(NumberUtils.INTEGER_ZERO);
        // Each new user gets a fresh num from IdGen; it serves as the external id in other APIs.
        user.setNum(idGen.getNum());
        user.setCorpId(currentUserInfo.getCorpId());
        user.setEmail(reqDto.getEmail());
        // New users start enabled, not system users and without an open account.
        user.setEnabled(NumberUtils.INTEGER_ONE);
        user.setIsOpen(NumberUtils.INTEGER_ZERO);
        user.setDirectLeader(reqDto.getDirectLeader());
        // A blank identifier falls back to the mobile, so every new user has an identifier.
        if (StringUtils.isBlank(reqDto.getIdentifier())) {
            user.setIdentifier(reqDto.getMobile());
        } else {
            user.setIdentifier(reqDto.getIdentifier());
        }
        return user;
    }


    /**
     * Reads the login context and fails fast with IllegalArgumentException if the user, merchant
     * id or corp id is missing. Callers rely on these three being non-null afterwards.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前用户所属商户id不能空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getCorpId()), "当前用户所属企业id不能空");

        return currentUserInfo;
    }

    /**
     * 校验要配置角色的用户是否合法
     *
     * @param user
     * @param currentUserInfo
     * @param userId
     */
    private void validateUser(User user, CurrentUserInfo currentUserInfo, Long userId) {
        // Rejects a missing user and a user from another merchant or corp with the same error, so
        // the caller cannot tell which case occurred.
        if (Objects.isNull(user)) {
            log.warn("根据用户id:{}未查询到记录", userId);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户id不合法");
        }
        // Both merchant and corp must match the operator's; a match on only one is rejected.
        if (!user.getBizId().equals(currentUserInfo.getBizId()) || !user.getCorpId().equals(currentUserInfo.getCorpId())) {
            log.warn("要配置角色的用户跟当前操作人不是同一个商户");
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "用户id不合法");
        }
    }

    /**
     * 校验角色id合法性
     *
     * @param roleIds
     * @param roles
     */
    private void validateRoles(Set<Long> roleIds, List<Role> roles) {
        // Rejects the request when ids were requested but no role was found.
        if (CollectionUtils.isEmpty(roles) && CollectionUtils.isNotEmpty(roleIds)) {
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "角色id不合法");
        }
        Set<Long> backendRoleIds = roles.stream().map(Role::getId).collect(Collectors.toSet());
        // The requested ids must equal the found ids, e.g. requested {1,2} with only {1} found
        // fails.
        if (!roleIds.equals(backendRoleIds)) {
            log.warn("传入的角色ids:{},表中记录的角色ids:{}不一致", roleIds, backendRoleIds);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "角色id不合法");
        }
    }

    /**
     * Appends the node for nodeId and then recurses into its parent, stopping at the first id
     * missing from the map. Example: 5 with parent 3, then 3 with parent 1, then 1 with a parent
     * not in the map gives [5, 3, 1].
     */
    private void getAllNode(List<IdAndNameDto> nodes, Map<Long, Node> nodeMap, Long nodeId) {
        if (MapUtils.isNotEmpty(nodeMap) && nodeMap.containsKey(nodeId)) {
            IdAndNameDto idAndNameDto = new IdAndNameDto();
            nodes.add(idAndNameDto);
            Node node = nodeMap.get(nodeId);
            idAndNameDto.setId(node.getId());
            idAndNameDto.setName(node.getName());
            getAllNode(nodes, nodeMap, node.getPid());
        }
    }

    /**
     * Loads the given users by id through a criteria query and indexes them by id; an empty or
     * null input returns an empty map without a query.
     */
    @Override
    public Map<Long, User> queryUserMap(Collection<Long> userIds) {
        if (CollectionUtils.isEmpty(userIds)) {
            return Maps.newHashMap();
        }

        UserCriteria criteria = new UserCriteria();
        criteria.createCriteria().andIdIn(Lists.newArrayList(userIds));
        List<User> users = userMapper.selectByExample(criteria);
        // Ids with no row are simply absent from the map.
        return users.stream().collect(Collectors.toMap(User::getId, Function.identity()));
    }

    /**
     * Finds or creates the local user for a WeCom member, matching first by mobile and then by
     * WeCom user id within the member's corp. A matched user is linked or revived; a new user gets
     * a department, an open flag and a net school follow-up.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public User insertUser(WeworkUser weworkUser, boolean isOpen) {
        User user = null;
        // A blank mobile skips the mobile lookup and goes straight to the WeCom id lookup.
        if (StringUtils.isNotBlank(weworkUser.getMobile())) {
            user = userMapper.selectUserByMobileAndCorpId(weworkUser.getMobile(), weworkUser.getCorpId());
            if (user != null) {
                log.info("find user by corpId={}, mobile={}", user.getCorpId(), user.getMobile());
            }
        }
        // Reached when no mobile match exists, so a WeCom id match is used only as the second
        // choice.
        if (user == null) {
            user = userMapper.selectUserByWeworkUserIdAndCorpId(weworkUser.getWeworkUserId(), weworkUser.getCorpId());
            if (user != null) {
                log.info("find user by corpId={}, weworkUserId={}", user.getCorpId(), user.getWeworkUserId());
            }
        }
        // An existing user is returned without changing name, mobile, department or open status.
        if (Objects.nonNull(user)) {
            // A user with no WeCom link is bound to this member, revived, and given the WeCom id
            // as identifier.
            if (StringUtils.isBlank(user.getWeworkUserId())) {
                user.setUpdateTime(new Date());
                user.setWeworkUserId(weworkUser.getWeworkUserId());
                user.setIdentifier(weworkUser.getWeworkUserId());
                user.setIsDeleted(NumberUtils.INTEGER_ZERO);
                userMapper.updateByPrimaryKey(user);
                return user;
            }
            // Same member: only a deleted row is revived, so an active row is returned without a
            // write.
            if (weworkUser.getWeworkUserId().equals(user.getWeworkUserId())) {
                if (NumberUtils.INTEGER_ONE.equals(user.getIsDeleted())) {
                    //已被删除的才修改
                    user.setIsDeleted(NumberUtils.INTEGER_ZERO);
                    user.setUpdateTime(new Date());
                    userMapper.updateByPrimaryKey(user);
                }
            } else {
                //表中存的wework_user_id与企微成员不一致
                user.setIsDeleted(NumberUtils.INTEGER_ZERO);
                // A different WeCom id, for example when the mobile matched another member's row,
                // is overwritten by this member's id and the row is revived.
                user.setUpdateTime(new Date());
                user.setWeworkUserId(weworkUser.getWeworkUserId());
                user.setIdentifier(weworkUser.getWeworkUserId());
                userMapper.updateByPrimaryKey(user);
            }
            return user;
        }

        // Creation path: the user's name, avatar, mobile and email come from the WeCom member,
        // with the WeCom id as identifier.
        String num = idGen.getNum();
        Date now = new Date();
        User user1 = new User();
        user1.setNum(num);
        user1.setBizId(weworkUser.getBizId());
        user1.setCorpId(weworkUser.getCorpId());
        user1.setWeworkUserId(weworkUser.getWeworkUserId());
        user1.setName(weworkUser.getName());
        user1.setAvatar(weworkUser.getAvatar());
        if (StringUtils.isNotBlank(weworkUser.getMobile())) {
            user1.setMobile(weworkUser.getMobile());
        }
        if (StringUtils.isNotBlank(weworkUser.getEmail())) {
            user1.setEmail(weworkUser.getEmail());
        }
        user1.setEnabled(1);
        user1.setIsSystem(0);
        user1.setCreateBy(-1L);
        user1.setCreateTime(now);
        user1.setUpdateBy(-1L);
        user1.setUpdateTime(now);
        user1.setIdentifier(weworkUser.getWeworkUserId());
        //查询出此corpId下的根节点id
        Long rootNodeId = organizationMapper.selectRootNodeIdByBizIdAndCorpId(weworkUser.getBizId(), weworkUser.getCorpId());
        // Example: main department 7 mapped to node 42 gives node 42; an unmapped or null main
        // department gives the root node.
        if (Objects.isNull(weworkUser.getMainDepartment())) {
            user1.setNodeId(rootNodeId);
        } else {
            //查询key为main_department对应的节点
            Long mainNodeId = organizationMapper.selectNodeIdByCorpIdAndWeworkDepartmentId(weworkUser.getCorpId(), weworkUser.getMainDepartment());
            if (Objects.nonNull(mainNodeId)) {
                user1.setNodeId(mainNodeId);
            } else {
                user1.setNodeId(rootNodeId);
            }
        }
        user1.setIsOpen(NumberUtils.INTEGER_ZERO);
        BusinessCustomer biz = businessCustomerMapper.selectByPrimaryKey(weworkUser.getBizId());
        // The member is treated as admin when the merchant's applicant WeCom id equals the
        // member's authUserId. This needs a non-null merchant and applicant id.
        boolean isAdmin = biz.getApplyWeworkUserId().equals(weworkUser.getAuthUserId());
        log.info("insertUser: biz:{}, isOpen:{},isAdmin:{}", biz, isOpen, isAdmin);
        // Either the caller's isOpen flag or admin status opens the account; otherwise it stays
        // closed.
        if (isOpen || isAdmin) {
            user1.setIsOpen(NumberUtils.INTEGER_ONE);
        }
        userMapper.insertSelective(user1);
        // Runs the net school follow-up for the new user after the insert, inside the same
        // transaction.
        scrmNetSchoolService.afterAddScrmUser(user1);
        return user1;

    }

    /**
     * Reports the merchant's open-account quota and the ids of its users whose accounts are open.
     */
    @Override
    public BizAccountRespDto queryBizAccount() {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        log.info("queryBizAccount: bizId:{}, corpId:{}", bizId, corpId);
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        List<Long> openIds = userMapper.queryOpenUserIdList(bizId);
        BizAccountRespDto respDto = new BizAccountRespDto();
        // The quota comes straight from the merchant's numCount and may be null.
        respDto.setOpenTotalCount(businessCustomer.getNumCount());
        respDto.setOpenAccounts(openIds);
        return respDto;

    }

    /**
     * Makes the selected users exactly the open accounts of the merchant: the selected ids are
     * opened and every other user of the merchant is closed.
     */
    @Override
    public void openQyAccount(OpenQyAccountReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userInfoId = currentUserInfo.getId();
        String weworkUserId = currentUserInfo.getWeworkUserId();
        log.info("openQyAccount, reqDto:{}, bizId:{}, corpId:{}, userInfoId:{}, weworkUserId:{}", reqDto, bizId, corpId, userInfoId, weworkUserId);
        reqDto.validate();
        BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
        List<Long> userIds = reqDto.getIds();
        // A null numCount means no quota; otherwise the selection may not be larger than the
        // quota.
        Integer openTotalCount = businessCustomer.getNumCount();
        int size = userIds.size();
        log.info("openQyAccount: openTotalCount:{}, size:{} ", openTotalCount, size);
        if (Objects.nonNull(openTotalCount)) {
            Preconditions.checkArgument(openTotalCount >= size, "您当前勾选的用户数超出企业的最大允许上限，请重新选择！");
        }
        // 查询出此商户下的用户id,未勾选的关闭账号
        List<Long> existUserIds = userMapper.queryUserIdByBizId(bizId);
        // Example: merchant users [1,2,3,4] with selection [2,4] leave [1,3], which are then
        // closed.
        if (CollectionUtils.isNotEmpty(userIds) && CollectionUtils.isNotEmpty(existUserIds)) {
            for (Long userId : userIds) {
                // With a Long argument, List.remove(Object) removes by value, not by index, so
                // each selected id is taken out of the close list.
                existUserIds.remove(userId);
            }
        }
        log.info("openQyAccount: bizId:{}, userIds:{}, existUserIds:{}", bizId, userIds, existUserIds);
        // Opening and closing run as separate updates without a transaction on this method.
        if (CollectionUtils.isNotEmpty(userIds)) {
            userMapper.updateAccountOpen(corpId, userInfoId, userIds);
        }
        if (CollectionUtils.isNotEmpty(existUserIds)) {
            userMapper.updateAccountClose(corpId, userInfoId, existUserIds);
        }

    }

    /**
     * Opens or closes only the listed accounts, leaving all others unchanged.
     */
    @Override
    public void handleQyAccount(HandleQyAccountReqDto reqDto) {
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userInfoId = currentUserInfo.getId();
        String weworkUserId = currentUserInfo.getWeworkUserId();
        log.info("handleQyAccount, reqDto:{}, bizId:{}, corpId:{}, userInfoId:{}, weworkUserId:{}", reqDto, bizId, corpId, userInfoId, weworkUserId);
        reqDto.validate();
        List<Long> userIds = reqDto.getIds();
        // The request type selects the action; values that match neither OPEN nor CLOSE fall to
        // the default branch and change nothing.
        HandleQyAccountType accountType = HandleQyAccountType.get(reqDto.getType());
        if (HandleQyAccountType.OPEN.equals(accountType)) {
            BusinessCustomer businessCustomer = businessCustomerMapper.selectByPrimaryKey(bizId);
            Integer openTotalCount = businessCustomer.getNumCount();
            List<Long> openIds = userMapper.queryOpenUserIdList(bizId);
            // The quota is checked against the union of already open and newly requested ids.
            // Example: open {1,2} plus requested {2,3} gives 3.
            Set<Long> unionIds = new HashSet<Long>();
            unionIds.addAll(userIds);
            unionIds.addAll(openIds);
            int size = unionIds.size();
            log.info("handleQyAccount: openTotalCount:{}, size:{}, userIds.size:{}, openIds.size:{} ", openTotalCount, size, userIds.size(), openIds.size());
            if (Objects.nonNull(openTotalCount)) {
                Preconditions.checkArgument(openTotalCount >= size, "您当前勾选的用户数超出企业的最大允许上限，请重新选择！");
            }
        }
        // Closing needs no quota check, so only OPEN ran the check above.
        switch (accountType) {
            case CLOSE:
                userMapper.updateAccountClose(corpId, userInfoId, userIds);
                break;
            case OPEN:
                userMapper.updateAccountOpen(corpId, userInfoId, userIds);
                break;
            default:
                break;
        }

    }

    /**
     * Lists users in the external format, where user and department ids are nums. For the
     * operator's own merchant, permission and department filters apply; for another merchant's
     * bizId, the list is unrestricted.
     */
    @Override
    public List<UserDto> getUserList(UserListQuery reqDto) {
        CurrentUserInfo userInfo = baseValidate();
        Long bizId = userInfo.getBizId();
        String corpId = userInfo.getCorpId();
        log.info("getUserList,reqDto:{}, bizId:{}, corpId:{}", reqDto, bizId, corpId);

        // A null bizId or the operator's own bizId takes the permission-controlled path.
        if (reqDto.getBizId() == null || Objects.equals(bizId, reqDto.getBizId())) {
            UserListReqDto params = new UserListReqDto();
            if (StringUtils.isNotBlank(reqDto.getNodeId())) {
                // The single department num is added into the request's own nodeIds list, so the
                // request object is changed.
                reqDto.getNodeIds().add(reqDto.getNodeId());
            }
            if (CollectionUtils.isNotEmpty(reqDto.getNodeIds())) {
                // Department nums are translated to ids; nums that match nothing are dropped, and
                // if none match, no department filter is set.
                Map<String, Long> idByNums = organizationMapper.getIdByNums(bizId, reqDto.getNodeIds());
                if (MapUtils.isNotEmpty(idByNums)) {
                    params.setNodeIds(Sets.newHashSet(idByNums.values()));
                }
            }
            params.setRoleId(reqDto.getRoleId());
            params.setIsOpen(reqDto.getIsOpen());
            params.setIsCallMember(reqDto.getIsCallMember());
            params.setQuery(reqDto.getQuery());
            params.setPageDto(reqDto.getPageDto());

            //获取有管理权限的用户ids
            Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
            //如果有角色条件筛选,根据roleId过滤
            if (Objects.nonNull(reqDto.getRoleId())) {
                // A role with no users in this merchant ends the call with an empty list.
                Set<Long> userIds = userRoleMapper.selectUserIdsByRoleIdAndBizId(reqDto.getRoleId(), bizId);
                if (CollectionUtils.isEmpty(userIds)) {
                    log.info("根据角色id:{}未查询到用户", reqDto.getRoleId());
                    return Collections.emptyList();
                }
                // Keeps only manageable users who hold the role, e.g. {1,2,3} and {3,4} give {3}.
                manageUserIds = Sets.intersection(manageUserIds, userIds);
            }

            // Null means no department filter. Descendants are added only when fullChildUser
            // equals YES.
            Set<Long> nodeIds = null;
            if (CollectionUtils.isNotEmpty(params.getNodeIds())) {
                nodeIds = Sets.newHashSet();
                nodeIds.addAll(params.getNodeIds());
                if (Objects.nonNull(reqDto.getFullChildUser()) && YnEnum.YES.getValue().equals(reqDto.getFullChildUser())) {
                    Set<Long> posterityIds = nodeService.getPosterityIds(params.getNodeIds(), userInfo.getBizId());
                    if (CollectionUtils.isNotEmpty(posterityIds)) {
                        nodeIds.addAll(posterityIds);
                    }
                }
            }

            UserQueryParams userQueryParams = buildUserQueryParams(params, manageUserIds, nodeIds, bizId);
            // The request decides whether the mapper applies permission control.
            userQueryParams.setNeedPermissionControl(reqDto.getNeedPermissionControl());
            List<User> users = userMapper.queryUserByQueryParams(userQueryParams);
            if (CollectionUtils.isEmpty(users)) {
                return Collections.emptyList();
            }
            int count = userMapper.getCountByQueryParams(userQueryParams);
            if (reqDto.getPageDto() != null) {
                reqDto.getPageDto().setCount(count);
            }

            //要返回的用户ids
            Set<Long> pagedUserIds = users.stream().map(User::getId).collect(Collectors.toSet());
            List<Role> roles = userRoleMapper.selectRolesByUserIdsAndBizId(pagedUserIds, bizId);
            Map<Long, List<Role>> userId2RolesMap = null;
            if (CollectionUtils.isNotEmpty(roles)) {
                userId2RolesMap = roles.stream().collect(Collectors.groupingBy(Role::getUserId));
            }

            //获取企业微信成员数据
            Set<String> weworkUserIds = users.stream().map(User::getWeworkUserId).collect(Collectors.toSet());
            Map<String, WeworkUser> weworkUserId2ObjMap = null;
            if (CollectionUtils.isNotEmpty(weworkUserIds)) {
                List<WeworkUser> weworkUsers = weworkUserMapper.selectByWeworkUserIdsAndCorpId(weworkUserIds, corpId);
                if (CollectionUtils.isNotEmpty(weworkUsers)) {
                    weworkUserId2ObjMap = weworkUsers.stream().collect(Collectors.toMap(WeworkUser::getWeworkUserId, Functions.identity()));
                }
            }

            //缓存部门数据
            Map<Long, Node> nodeMap = nodeService.getNodeMap(bizId);


            // Builds the dtos with department paths carrying database ids, which are converted to
            // nums below.
            List<UserRespDto> list = buildUserList(users, userId2RolesMap, weworkUserId2ObjMap, nodeMap, bizId);

            // Collects every department id on any user's path so all nums are fetched in one call.
            Set<Long> nodeSetIds = Sets.newHashSet();
            for (UserRespDto userRespDto : list) {
                if (CollectionUtils.isNotEmpty(userRespDto.getNodes())) {
                    nodeSetIds.addAll(userRespDto.getNodes().stream().map(IdAndNameDto::getId).collect(Collectors.toSet()));
                }
            }
            // Path ids without a num map to null ids in the output nodes.
            Map<Long, String> nodeIdNumMap = nodeService.getNumByIds(bizId, nodeSetIds);

            List<UserDto> result = Lists.newArrayListWithCapacity(list.size());
            for (UserRespDto userRespDto : list) {
                // id and nodes are excluded from the copy because both change type and are set by
                // hand.
                UserDto userDto = BeanUtil.convert(userRespDto, UserDto.class, "id", "nodes");
                // The user's num becomes the external id.
                userDto.setId(userRespDto.getNum());
                if (CollectionUtils.isNotEmpty(userRespDto.getNodes())) {
                    List<StrIdAndNameDto> nodes = Lists.newArrayListWithCapacity(userRespDto.getNodes().size());
                    for (IdAndNameDto idAndNameDto : userRespDto.getNodes()) {
                        StrIdAndNameDto dto = new StrIdAndNameDto();
                        dto.setName(idAndNameDto.getName());
                        dto.setId(nodeIdNumMap.get(idAndNameDto.getId()));
                        nodes.add(dto);
                    }
                    userDto.setNodes(nodes);

                    result.add(userDto);
                }
            }

            return result;
        }

        //查询其他商户的用户,不做权限控制
        Set<Long> nodeIds = null;
        // For another merchant the single department is translated by num without descendants, and
        // no permission, role or WeCom enrichment applies.
        if (Objects.nonNull(reqDto.getNodeId())) {
            nodeIds = Sets.newHashSet();
            // getIdByNum resolves the num inside the requested merchant.
            Long nodeId = nodeService.getIdByNum(reqDto.getBizId(), reqDto.getNodeId());
            nodeIds.add(nodeId);
        }
        UserQueryParams userQueryParams = new UserQueryParams();
        userQueryParams.setBizId(reqDto.getBizId());
        userQueryParams.setNodeIds(nodeIds);
        userQueryParams.setQuery(reqDto.getQuery());
        // Permission control is off and no page offset or size is set on these parameters.
        userQueryParams.setNeedPermissionControl(false);
        List<User> users = userMapper.queryUserByQueryParams(userQueryParams);
        if (CollectionUtils.isEmpty(users)) {
            return Collections.emptyList();
        }
        int count = userMapper.getCountByQueryParams(userQueryParams);
        if (reqDto.getPageDto() != null) {
            reqDto.getPageDto().setCount(count);
        }

        Map<Long, Node> nodeMap = nodeService.getNodeMap(reqDto.getBizId());
        // Passing null roles and WeCom maps leaves role names, avatars and statuses unset.
        List<UserRespDto> list = buildUserList(users, null, null, nodeMap, reqDto.getBizId());

        Set<Long> nodeSetIds = Sets.newHashSet();
        for (UserRespDto userRespDto : list) {
            if (CollectionUtils.isNotEmpty(userRespDto.getNodes())) {
                nodeSetIds.addAll(userRespDto.getNodes().stream().map(IdAndNameDto::getId).collect(Collectors.toSet()));
            }
        }
        // Department nums are looked up within the requested merchant.
        Map<Long, String> nodeIdNumMap = nodeService.getNumByIds(reqDto.getBizId(), nodeSetIds);

        List<UserDto> result = Lists.newArrayListWithCapacity(list.size());
        for (UserRespDto userRespDto : list) {
            UserDto userDto = BeanUtil.convert(userRespDto, UserDto.class, "id", "nodes");
            userDto.setId(userRespDto.getNum());
            if (CollectionUtils.isNotEmpty(userRespDto.getNodes())) {
                List<StrIdAndNameDto> nodes = Lists.newArrayListWithCapacity(userRespDto.getNodes().size());
                for (IdAndNameDto idAndNameDto : userRespDto.getNodes()) {
                    StrIdAndNameDto dto = new StrIdAndNameDto();
                    dto.setName(idAndNameDto.getName());
                    dto.setId(nodeIdNumMap.get(idAndNameDto.getId()));
                    nodes.add(dto);
                }
                userDto.setNodes(nodes);

                result.add(userDto);
            }
        }

        return result;
    }

    /**
     * Searches soft-deleted users by query and returns them with their stored values restored.
     * Each result is placed under a single synthetic department.
     */
    @Override
    public List<UserDto> getDeletedUserList(UserListQuery params) {
        // A bizId in the request overrides the operator's merchant.
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        Long bizId = userInfo.getBizId();
        if (params.getBizId() != null) {
            bizId = params.getBizId();
        }
        log.info("getDeletedUserList, params:{}, bizId:{}", params, bizId);
        // A blank query returns an empty list without touching the database.
        if (StringUtils.isBlank(params.getQuery())) {
            return Collections.emptyList();
        }

        UserQueryParams userQueryParams = new UserQueryParams();
        userQueryParams.setQuery(params.getQuery());
        userQueryParams.setBizId(bizId);
        if (params.getPageDto() != null) {
            // Same 1-based offset rule as buildUserQueryParams, e.g. page 2 of size 10 gives
            // offset 10.
            userQueryParams.setOffset((params.getPageDto().getPageNum() - 1) * params.getPageDto().getPageSize());
            userQueryParams.setPageSize(params.getPageDto().getPageSize());
        }

        List<User> list = userMapper.queryDeletedUserList(userQueryParams);
        if (CollectionUtils.isEmpty(list)) {
            log.info("没有离职成员");
            return Collections.emptyList();
        }
        List<UserDto> result = Lists.newArrayListWithCapacity(list.size());
        // All results share one synthetic node whose id is DELETED.
        StrIdAndNameDto fakeNode = new StrIdAndNameDto("DELETED", "已离职");
        List<StrIdAndNameDto> nodes = Collections.singletonList(fakeNode);
        for (User user : list) {
            // The per-user prefix embeds the database id, e.g. user 42 gives "DEL$42$".
            String prefix = String.format("DEL$%d$", user.getId());
            UserDto userRespDto = new UserDto();
            userRespDto.setIsDeleted(1);
            userRespDto.setId(user.getNum());
            userRespDto.setName(user.getName());
            userRespDto.setAvatar(user.getAvatar());
            // Mobile, email and identifier lose the prefix, e.g. "DEL$42$abc" becomes "abc";
            // values without it are returned as they are.
            userRespDto.setMobile(removeDeletedPrefix(user.getMobile(), prefix));
            userRespDto.setEmail(removeDeletedPrefix(user.getEmail(), prefix));
            userRespDto.setEnable(user.getEnabled());
            userRespDto.setIdentifier(removeDeletedPrefix(user.getIdentifier(), prefix));
            userRespDto.setNodes(nodes);
            result.add(userRespDto);
        }
        return result;
    }

    /**
     * Strips prefix from the start of value once. Blank or null values and values not starting
     * with the prefix come back unchanged.
     */
    private String removeDeletedPrefix(String value, String prefix) {
        if (StringUtils.isBlank(value)) return value;
        if (value.startsWith(prefix)) {
            return value.substring(prefix.length());
        }
        return value;
    }

    /**
     * Returns a page of manageable users as value/label pairs, using the num as value and the name
     * as label, for option pickers.
     */
    public List<BDataValueDto> getBDataOption(String query, PageDto pageDto) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("query user list, bizId={}, userId={}, query={}, pageDto={}", bizId, userId, query, pageDto);
        // The login check runs after the ids are read and logged.
        Preconditions.checkArgument(userId != null, "用户未登录");

        List<BDataValueDto> result = Lists.newArrayList();
        // Limits the options to users the operator may manage.
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        UserQueryParams userQueryParams = new UserQueryParams();
        userQueryParams.setUserIds(manageUserIds);
        userQueryParams.setBizId(bizId);
        userQueryParams.setQuery(query);
        if (pageDto != null) {
            // Uses the offset computed by PageDto itself rather than deriving it from the page
            // number.
            userQueryParams.setOffset(pageDto.getOffset());
            userQueryParams.setPageSize(pageDto.getPageSize());
        }
        List<User> list = userMapper.queryUserByQueryParams(userQueryParams);
        // Count and current page size are written even when the page is empty.
        if (pageDto != null) {
            int count = userMapper.getCountByQueryParams(userQueryParams);
            pageDto.setCount(count);
            pageDto.setCurPageCount(list.size());
        }

        if (CollectionUtils.isEmpty(list)) {
            return Collections.emptyList();
        }
        if(CollectionUtils.isNotEmpty(list)){
            for (User it: list){
                BDataValueDto dto = new BDataValueDto();
                dto.setValue(it.getNum());
                dto.setLabel(it.getName());
                result.add(dto);
            }
        }
        return result;
    }

    /**
     * Resolves comma-separated user nums to value/label pairs. Blank entries are skipped and
     * duplicates collapse.
     */
    public List<BDataValueDto> getBDataValues(String values) {
        Long userId = LoginUtils.getCurrentUserId();
        Long bizId = LoginUtils.getCurrentUserBizId();
        log.info("query user list, bizId={}, userId={}, values={}", bizId, userId, values);
        Preconditions.checkArgument(userId != null, "用户未登录");

        List<BDataValueDto> result = Lists.newArrayList();
        String[] args = StringUtils.split(values, ",");
        // Example: " a, ,b,a" gives the set {"a","b"}.
        Set<String> nums = Sets.newHashSet();
        for (String it: args){
            if (StringUtils.isNotBlank(it)) nums.add(it.trim());
        }

        // Users are looked up by num alone, without a merchant filter; unknown nums simply yield
        // no entry.
        List<User> list = userMapper.getUserInfoByNums(nums);
        if(CollectionUtils.isNotEmpty(list)){
            for (User it: list){
                BDataValueDto dto = new BDataValueDto();
                dto.setValue(it.getNum());
                dto.setLabel(it.getName());
                result.add(dto);
            }
        }

        return result;
    }

    /**
     * Returns a user's direct leader and department leaders, looking the user up by id or, failing
     * that, by WeCom member num. It returns null when neither is given.
     */
    public UserLeaderResp queryUserLeader(String corpId, Long userId, String weworkUserNum){
        log.info("通过用户查询领导：:corpId：{},userId:{};weworkUserId:{}", corpId, userId, weworkUserNum);
        // A non-null userId takes precedence, and weworkUserNum is then used only in the error
        // message.
        if (Objects.nonNull(userId)){
            User user = userMapper.selectUserByIdAndCorpId(userId, corpId);
            if (Objects.isNull(user)){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"当前用户"+weworkUserNum+"未找到");
            }
            UserLeaderResp resp = new UserLeaderResp();
            resp.setUserId(userId);
            resp.setUserDirectLeader(user.getDirectLeader());
            // Department leaders are returned as WeCom user ids.
            List<WeworkDepartmentUser> weworkDepartmentUsers= weworkDepartmentUserMapper.queryDeptLeader(corpId,user.getWeworkUserId());
            List<String> leaderUserId = weworkDepartmentUsers.stream().map(WeworkDepartmentUser::getWeworkUserId).collect(Collectors.toList());
            resp.setUserDeptLeaders(leaderUserId);
            return resp;
        }

        // The WeCom member is found by num, and its WeCom id then locates the local user in the
        // given corp.
        if (StringUtils.isNotBlank(weworkUserNum)){
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(weworkUserNum);
            if (Objects.isNull(weworkUser)){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"当前企微成员"+weworkUserNum+"未找到");
            }
            User user = userMapper.selectUserByWeworkUserIdAndCorpId(weworkUser.getWeworkUserId(),corpId);
            if (Objects.isNull(user)){
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,"当前用户"+weworkUserNum+"未找到");
            }
            UserLeaderResp resp = new UserLeaderResp();
            resp.setUserId(user.getId());
            resp.setUserDirectLeader(user.getDirectLeader());
            List<WeworkDepartmentUser> weworkDepartmentUsers= weworkDepartmentUserMapper.queryDeptLeader(corpId,user.getWeworkUserId());
            List<String> leaderUserId = weworkDepartmentUsers.stream().map(WeworkDepartmentUser::getWeworkUserId).collect(Collectors.toList());
            resp.setUserDeptLeaders(leaderUserId);
            return resp;
        }
        // Neither a userId nor a non-blank num was supplied.
        return null;
    }

    /**
     * Handles a user's resignation by soft-deleting every row of the user's WeCom id in the corp
     * and inserting a fresh copy of the record under a new id. Both steps share one transaction.
     */
    @Override
    @Transactional
    public void dimisson(UserDimissionReqDto req) {
        req.validate();

        // The user is located by num alone.
        User user = userMapper.selectUserbyNum(req.getNum());
        if (user == null) throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "目标用户不存在");

        // Soft-deletes all rows bound to this WeCom user id in the user's corp, including the one
        // just loaded.
        userMapper.softDelByWeworkUserIds(user.getCorpId(), Sets.newHashSet(user.getWeworkUserId()));

        Date now = new Date();
        // The copy keeps the loaded fields, takes the new name if given, gets new timestamps and
        // isDeleted 0, and has its id cleared for a fresh key.
        if (req.getName() != null) user.setName(req.getName());
        user.setCreateTime(now);
        user.setUpdateTime(now);
        user.setIsDeleted(NumberUtils.INTEGER_ZERO);
        user.setId(null);

        // Inserts the copy as a new row while the old rows stay soft-deleted.
        userMapper.insert(user);
    }
}
