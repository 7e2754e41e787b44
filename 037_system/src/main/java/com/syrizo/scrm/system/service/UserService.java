/*
 * The contract for managing system users. It covers listing users and the add, modify, enable or
 * disable, and dimission flows, each driven by its request DTO. It also covers role assignment,
 * personal info, and opening and handling WeChat Work accounts. Lookup helpers map user ids to
 * names or to entities.
 */
package com.syrizo.scrm.system.service;

import com.syrizo.scrm.common.dto.UserRoleRespDto;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.system.dto.request.HandleQyAccountReqDto;
import com.syrizo.scrm.system.dto.request.OpenQyAccountReqDto;
import com.syrizo.scrm.system.dto.request.UserAddReqDto;
import com.syrizo.scrm.system.dto.request.UserDimissionReqDto;
import com.syrizo.scrm.system.dto.request.UserListQuery;
import com.syrizo.scrm.system.dto.request.UserListReqDto;
import com.syrizo.scrm.system.dto.request.UserModReqDto;
import com.syrizo.scrm.system.dto.request.UserRoleReqDto;
import com.syrizo.scrm.system.dto.response.BizAccountRespDto;
import com.syrizo.scrm.system.dto.response.PersonalInfoRespDto;
import com.syrizo.scrm.system.dto.response.UserDto;
import com.syrizo.scrm.system.dto.response.UserRespDto;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 系统用户(员工)管理
 */
public interface UserService {

    List<UserRespDto> list(UserListReqDto reqDto);

    void add(UserAddReqDto reqDto);

    void mod(UserModReqDto reqDto);

    /**
     * The request's to() turns each role into one UserRole per managed department, or into one row
     * with a null department.
     */
    void setRoles(UserRoleReqDto reqDto);

    List<UserRoleRespDto> userRoleDetail(UserRoleReqDto reqDto);

    Map<Long, String> getUserIdAndNameByUserIds(Set<Long> userIds);

    /**
     * Uses UserModReqDto, whose validateEnableOrDisableParams needs only the id and an enable of 0
     * or 1.
     */
    void enableOrDisable(UserModReqDto reqDto);

    PersonalInfoRespDto personalInfo();

    Map<Long, User> queryUserMap(Collection<Long> userIds);

    /** 企微成员对应的系统用户, 没有时新建 */
    User insertUser(WeworkUser weworkUser, boolean isOpen);

    BizAccountRespDto queryBizAccount();

    void openQyAccount(OpenQyAccountReqDto reqDto);

    void handleQyAccount(HandleQyAccountReqDto reqDto);

    List<UserDto> getUserList(UserListQuery reqDto);

    /**
     * Returns the same UserDto shape as getUserList, whose isDeleted field marks leavers.
     */
    List<UserDto> getDeletedUserList(UserListQuery params);

    /**
     * Takes the leaver's num and an optional new name, as UserDimissionReqDto holds them.
     */
    void dimisson(UserDimissionReqDto req);
}
