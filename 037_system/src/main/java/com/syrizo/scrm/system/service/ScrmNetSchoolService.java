/*
 * The contract between this system and the net school, in three groups. The first hands logins off
 * in both directions: getToken, login and getNetSchoolToken. The second mirrors users, roles,
 * menus, orders, refunds and pay settings into the net school. The third looks up schools,
 * regions, courses, sign types and exam types. Many calls take a bizId naming the business.
 * Net-school role and user ids are Integer. Operator ids are Integer in some calls and Long in
 * others.
 */
package com.syrizo.scrm.system.service;

import cn.mirevo.pay.business.dto.request.PayConfigAddReq;

import com.syrizo.common.utils.ApiResult;
import com.syrizo.scrm.dal.netschool.entity.NetSchoolSyncLog;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.system.dto.request.AddNetSchoolOrderReq;
import com.syrizo.scrm.system.dto.request.AddNetSchoolRefundOrderReq;
import com.syrizo.scrm.system.dto.request.ExamTypeReq;
import com.syrizo.scrm.system.dto.request.NetSchoolCourseListReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolGoodsCanBuyReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolRoleAddReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolRoleModReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolSignTypeListReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolUserAddReqDto;
import com.syrizo.scrm.system.dto.request.NetSchoolUserModReqDto;
import com.syrizo.scrm.system.dto.response.CourseResponse;
import com.syrizo.scrm.system.dto.response.ExamTypeDto;
import com.syrizo.scrm.system.dto.response.GetNetSchoolTokenResp;
import com.syrizo.scrm.system.dto.response.NetSchoolGoodsCanBuyRespDto;
import com.syrizo.scrm.system.dto.response.NetSchoolMenuRespDto;
import com.syrizo.scrm.system.dto.response.NetSchoolRoleDetailRespDto;
import com.syrizo.scrm.system.dto.response.NetSchoolUser;
import com.syrizo.scrm.system.dto.response.NetSchoolUserDetailRespDto;
import com.syrizo.scrm.system.dto.response.SchoolListRespDto;
import com.syrizo.scrm.system.dto.response.SchoolRegionDto;
import com.syrizo.scrm.system.dto.response.SignTypeInfo;

import java.util.List;
import java.util.Set;

import javax.servlet.http.HttpSession;

/**
 * 对接网校: 网校登录本系统, 本系统的用户、角色、订单等同步到网校
 */
public interface ScrmNetSchoolService {

    /** 网校用户换取本系统的登录 token */
    ApiResult getToken(String param);

    /** 以 token 登录本系统 */
    ApiResult login(HttpSession session, String token);

    /** 当前用户登录网校的 token */
    GetNetSchoolTokenResp getNetSchoolToken();

    /**
     * operatorId here is a Long, unlike the Integer operatorId of roleDetail.
     */
    List<NetSchoolMenuRespDto> permissionMenus(Long operatorId, Long bizId);

    /**
     * Filters schools by orgName. It returns the same page type as schoolSimpleInfo.
     */
    SchoolListRespDto getSchoolList(String orgName);

    /** 网校中新建角色, 返回网校角色id */
    Integer addRole(NetSchoolRoleAddReqDto reqDto, Long bizId);

    /**
     * Takes net-school Integer ids for both the role and the operator.
     */
    NetSchoolRoleDetailRespDto roleDetail(Integer netSchoolRoleId, Integer operatorId, Long bizId);

    /**
     * The role is addressed by its net-school id, passed separately from reqDto.
     */
    void modRole(NetSchoolRoleModReqDto reqDto, Integer netSchoolRoleId, Long bizId);

    /**
     * The operator here is an Integer id, like in roleDetail.
     */
    void deleteRole(Integer netSchoolRoleId, Integer operatorId, Long bizId);

    /**
     * menuIds is a Set of strings, while the role detail carries menu ids as one string.
     */
    void setRoleMenu(Integer netSchoolRoleId, Long operatorId, Set<String> menuIds, Long bizId);

    void deleteUser(Integer netSchoolUserId, Long bizId);

    /**
     * isEnabled is an Integer flag, and it comes with a Long operatorId.
     */
    void enableDisableUser(Integer netSchoolUserId, Integer isEnabled, Long operatorId, Long bizId);

    NetSchoolUserDetailRespDto userDetail(Integer netSchoolUserId, Long operatorId, Long bizId);

    /** 本系统用户修改后同步到网校 */
    void afterModScrmUser(User user);

    /**
     * Takes an already converted request, such as one built by
     * UserModReqDto.convertToNetSchoolUserModReqDto.
     */
    void modUser(NetSchoolUserModReqDto reqDto, Long bizId);

    /** 网校中新建用户, 返回网校用户id */
    Integer addUser(NetSchoolUserAddReqDto reqDto, Long bizId);

    /** 本系统新建用户后同步到网校 */
    void afterAddScrmUser(User user);

    /**
     * roles is a single string, in the same form as NetSchoolUserDetailRespDto.roles.
     */
    void setUserRole(Integer netSchoolUserId, Long operatorId, String roles, Long bizId);

    /**
     * Fetches net-school users by their Integer ids, each with its organizations.
     */
    List<NetSchoolUser> getUserList(List<Integer> ids, Long operatorId, Long bizId);

    /** 网校开通/关闭的回调 */
    ApiResult netSchoolCallback(String param);

    List<String> getUserNetSchoolMenuUrls();

    /** 客户学习记录查询参数(加密) */
    String getLearningParams(String customerNum, Long bizId);

    /**
     * This call and the two order calls after it each take a NetSchoolSyncLog alongside the
     * business and the payload.
     */
    void updateNetSchoolUserUnionId(Long bizId, String userId, String unionId, NetSchoolSyncLog syncLog);

    void addNetSchoolOrder(Long bizId, AddNetSchoolOrderReq req, NetSchoolSyncLog syncLog);

    void addNetSchoolRefundOrder(Long bizId, AddNetSchoolRefundOrderReq req, NetSchoolSyncLog syncLog);

    /**
     * Answers with the isCanBuy flag and a message.
     */
    NetSchoolGoodsCanBuyRespDto goodsIsCanBuy(NetSchoolGoodsCanBuyReqDto req);

    /**
     * Limited to the given school ids within one business.
     */
    SchoolListRespDto schoolSimpleInfo(Long bizId, Set<Long> schoolIds);

    /**
     * Returns the nested Course items directly, unwrapped from the response envelope and the page.
     */
    List<CourseResponse.CourseData.Course> getNetSchoolCourseList(NetSchoolCourseListReqDto req);

    /** 支付配置同步到网校 */
    void syncPayConfig(PayConfigAddReq req);

    List<SignTypeInfo> getSignTypeList(NetSchoolSignTypeListReqDto req);

    /**
     * Takes no business argument, unlike getSchoolRegionBySchoolIds.
     */
    List<SchoolRegionDto> getRegionList();

    List<SchoolRegionDto> getSchoolRegionBySchoolIds(List<Long> schoolIds, Long bizId);

    /** 解除管理员与商户的关系 */
    void unbindUserBiz(Long bizId, String mobile);

    List<ExamTypeDto> getExamTypeList(ExamTypeReq req);

    /**
     * Resolves specific Long ids within one business, while getExamTypeList works from a request
     * object.
     */
    List<ExamTypeDto> getExamTypeByIds(Long bizId, List<Long> ids);
}
