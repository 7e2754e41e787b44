/*
 * Builds the applet promotion statistics: lists per visitor, per promoting staff member and per
 * channel, their Excel exports, one visitor's group-chat detail, and funnel counts per material.
 * Each public entry point first gets the business id and corp id of the logged-in user from
 * baseValidate, then checks the request and queries the material-user records. The list methods
 * fetch one page of rows or keys and fill in the page total only when the request has a page
 * object. They then enrich that page through batched lookups held in maps, so no query runs per
 * row. Each count method reuses one query object and switches its filter flags in a fixed order to
 * get the browse, scan, add-friend and into-group figures.
 */
package com.syrizo.scrm.applet.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.applet.dto.req.AppletChannelListReq;
import com.syrizo.scrm.applet.dto.req.AppletCountReq;
import com.syrizo.scrm.applet.dto.req.AppletStaffListReq;
import com.syrizo.scrm.applet.dto.req.AppletUserListReq;
import com.syrizo.scrm.applet.dto.req.UserInGroupReq;
import com.syrizo.scrm.applet.dto.resp.AppletChannelListResp;
import com.syrizo.scrm.applet.dto.resp.AppletCountResp;
import com.syrizo.scrm.applet.dto.resp.AppletStaffListResp;
import com.syrizo.scrm.applet.dto.resp.AppletUserListResp;
import com.syrizo.scrm.applet.dto.resp.UserInGroupResp;
import com.syrizo.scrm.applet.service.AppletStaticService;
import com.syrizo.scrm.common.component.PojoExportExcel;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.AddWeworkStatusEnum;
import com.syrizo.scrm.common.enums.YesOrNoEnum;
import com.syrizo.scrm.common.service.CustomerDetailSupportService;
import com.syrizo.scrm.common.service.NodeService;
import com.syrizo.scrm.common.service.ScrmWeworkUserService;
import com.syrizo.scrm.common.service.SettingService;
import com.syrizo.scrm.common.service.dto.ScrmLeadsDto;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.dal.applet.dto.AppletStaticQuery;
import com.syrizo.scrm.dal.applet.dto.ChannelStaticQuery;
import com.syrizo.scrm.dal.applet.dto.StaffStaticQuery;
import com.syrizo.scrm.dal.applet.entity.AppletContactInfo;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterialUserInfo;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannelStaff;
import com.syrizo.scrm.dal.applet.mapper.AppletContactInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialUserInfoMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelStaffMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.mapper.OrganizationMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoomRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkChatRoomRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.enums.IntoGroupStatusEnum;
import com.syrizo.scrm.enums.StaffTypeEnum;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.compress.utils.Lists;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class AppletStaticServiceImpl implements AppletStaticService {

    private static final Logger log = LoggerFactory.getLogger(AppletStaticServiceImpl.class);

    /**
     * Every list row and every funnel count in this class comes from this mapper; the other
     * mappers only add names, contacts, relations and rooms to its results.
     */
    @Autowired
    private AppletMarketingMaterialUserInfoMapper appletMarketingMaterialUserInfoMapper;
    @Autowired
    private WeworkChatRoomRelationMapper weworkChatRoomRelationMapper;
    @Autowired
    private ChannelMapper channelMapper;
    @Autowired
    private AppletSpreadChannelStaffMapper appletSpreadChannelStaffMapper;
    @Autowired
    private AppletContactInfoMapper appletContactInfoMapper;
    @Autowired
    private WeworkChatRoomMapper weworkChatRoomMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private OrganizationMapper organizationMapper;
    @Autowired
    private NodeService nodeService;
    @Autowired
    private SettingService settingService;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;
    @Autowired
    private CustomerDetailSupportService customerDetailSupportService;

    @Resource
    private ScrmWeworkUserService scrmWeworkUserService;

    @Override
    public List<AppletUserListResp> userList(AppletUserListReq req) {
        log.info("userList: req:{}", req);
        // Runs before req.validate, so a missing login, business id or corp id fails first with
        // IllegalArgumentException.
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("userList: bizId:{}, corpId:{}, userId:{}", bizId, corpId, userId);

        req.validate();
        AppletStaticQuery query = req.toQuery(bizId);
        List<AppletMarketingMaterialUserInfo> userInfoList = appletMarketingMaterialUserInfoMapper.queryUserListByCondition(query);
        // An empty page returns at once, so the page object's count and curPageCount stay unset in
        // that case.
        if (CollectionUtils.isEmpty(userInfoList)) {
            log.info("userList: 无法查询到客户列表，bizId:{}, reqDto:{}", bizId, req);
            return Collections.emptyList();
        }

        // 若是分页，查询出总量
        if (req.getPageDto() != null) {
            // 再查询总量
            int count = appletMarketingMaterialUserInfoMapper.countUserListByCondition(query);
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(userInfoList.size());
        }

        return buildUserList(bizId, corpId, userInfoList);
    }

    /**
     * Turns raw material-user rows into response rows. Contacts, channel names, staff ids, contact
     * relations and lead records are each fetched once for the whole page and indexed in maps, and
     * the rows are then read from those maps in the page's order. A row with no contact record
     * keeps the user name, phone, remark and lead fields empty, and its into-group status stays
     * NO.
     */
    private List<AppletUserListResp> buildUserList(Long bizId, String corpId, List<AppletMarketingMaterialUserInfo> userInfoList) {
        Set<String> openIds = userInfoList.stream().map(AppletMarketingMaterialUserInfo::getOpenId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        List<AppletContactInfo> contactInfoList = appletContactInfoMapper.queryByOpenIds(bizId, openIds);
        // If two contact records share an openId, the merge function keeps the later one.
        Map<String, AppletContactInfo> contactInfoMap = contactInfoList.stream().collect(Collectors.toMap(AppletContactInfo::getOpenId, a -> a, (k, v) -> v));

        Set<String> channelNums = userInfoList.stream().map(AppletMarketingMaterialUserInfo::getChannelId).filter(Objects::nonNull).collect(Collectors.toSet());
        Map<String, String> channelIdAndNameMap = channelMapper.selectNameByNums(bizId, channelNums);
        // A single business-level switch that decides whether every phone in this page is masked.
        boolean mobileEncrypt = settingService.getMobileEncrypt(bizId);

        // 获取添加员工关系
        Set<String> userNums = userInfoList.stream().map(AppletMarketingMaterialUserInfo::getWeworkUserId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // Maps staff numbers from the rows to staff ids, because contact relations are keyed by
        // staff id rather than by number.
        Map<String, String> weworkUserNum2IdMap = weworkUserMapper.selectWeworkUserNumAndIdByNums(userNums);

        Set<String> contactIds = contactInfoList.stream().map(AppletContactInfo::getContactId).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        Map<String, WeworkContactRelation> contactId2RelationMap = getWeworkContactRelation(corpId, contactIds, weworkUserNum2IdMap);

        // 查询线索池信息
        List<String> mobiles = contactInfoList.stream().map(AppletContactInfo::getPhone).filter(StringUtils::isNotBlank).collect(Collectors.toList());
        List<ScrmLeadsDto> leadsDtoList = customerDetailSupportService.leadsDtoList(bizId, mobiles);
        log.info("buildUserList: leads pool list, bizId:{}, leadsDtoList:{}", bizId, leadsDtoList);
        // Leads are matched by raw phone; when two leads share a phone, the first one is kept.
        Map<String, ScrmLeadsDto> mobileLeadsMap = leadsDtoList.stream().collect(Collectors.toMap(ScrmLeadsDto::getPhone, Function.identity(), (k, v) -> k));

        List<AppletUserListResp> respList = Lists.newArrayList();
        userInfoList.forEach(e -> {
            AppletUserListResp resp = new AppletUserListResp();
            resp.setNum(e.getNum());
            resp.setAddWeworkUserName(e.getWeworkUserName());
            resp.setSpreadStaffName(e.getSpreadChannelStaffUserName());
            resp.setAddWeworkStatus(e.getIsAddFriend());
            // 添加员工状态描述
            AddWeworkStatusEnum addWeworkStatusEnum = AddWeworkStatusEnum.get(e.getIsAddFriend());
            if (addWeworkStatusEnum != null) {
                resp.setAddWeworkStatusDesc(addWeworkStatusEnum.getDesc());
            }

            // Defaults to NO and becomes YES only when a contact exists and its group status is
            // JOIN_GROUP or QUIT_GROUP. A visitor who joined and then left still counts as having
            // entered a group.
            int isJoinRoom = YesOrNoEnum.NO.getValue();
            AppletContactInfo contactInfo = contactInfoMap.get(e.getOpenId());
            if (contactInfo != null) {
                resp.setUserName(contactInfo.getNickName());
                String phone = contactInfo.getPhone();
                // Only the displayed phone is masked. The unmasked value is still used for the
                // lead lookup further down, so masking does not stop leads from matching.
                resp.setPhone(mobileEncrypt ? MobileUtils.encryptMobile(phone) : phone);
                resp.setAvatar(contactInfo.getAvatar());
                Integer intoGroupStatus = contactInfo.getIntoGroupStatus();
                // 是否入群
                if (IntoGroupStatusEnum.JOIN_GROUP.getValue() == intoGroupStatus ||
                        IntoGroupStatusEnum.QUIT_GROUP.getValue() == intoGroupStatus) {
                    isJoinRoom = YesOrNoEnum.YES.getValue();
                }
                String userNum = e.getWeworkUserId();
                String contactId = contactInfo.getContactId();
                // A remark is found only when the row has a staff number, the contact has a
                // contact id, and that number resolves to a staff id. The key must be built the
                // same way as in getWeworkContactRelation: for staff id "12" and contact "c9" both
                // sides use "12_c9".
                if (StringUtils.isNotBlank(userNum) && StringUtils.isNotBlank(contactId)) {
                    String weworkUserId = weworkUserNum2IdMap.get(userNum);
                    if (StringUtils.isNotBlank(weworkUserId)) {
                        String key = buildKey(weworkUserId, contactId);
                        WeworkContactRelation relation = contactId2RelationMap.get(key);
                        // Relations marked deleted were already filtered out, so a remark is shown
                        // only for a relation that is still active.
                        if (relation != null && StringUtils.isNotBlank(relation.getRemark())) {
                            resp.setRemarkName(relation.getRemark());
                        }
                    }
                }
                // 客户线索信息
                ScrmLeadsDto scrmLeadsDto = mobileLeadsMap.get(phone);
                if (scrmLeadsDto != null) {
                    resp.setCustomerNum(scrmLeadsDto.getCustomerNum());
                    resp.setLeadsNum(scrmLeadsDto.getLeadsNum());
                    resp.setProductLineNum(scrmLeadsDto.getProductLineNum());
                    resp.setCrmCustomerName(scrmLeadsDto.getCrmCustomerName());
                }
            }
            resp.setIntoGroupStatus(isJoinRoom);
            // 是否入群描述
            YesOrNoEnum yesOrNoEnum = YesOrNoEnum.get(isJoinRoom);
            if (yesOrNoEnum != null) {
                resp.setIntoGroupStatusDesc(yesOrNoEnum.getDesc());
            }
            resp.setDeptName(e.getSpreadChannelStaffUserDeptName());
            String channelName = channelIdAndNameMap.get(e.getChannelId());
            // A channel id with no name, or a blank one, leaves channelName unset rather than
            // setting it to an empty string.
            if (StringUtils.isNotBlank(channelName)) {
                resp.setChannelName(channelName);
            }
            respList.add(resp);
        });
        return respList;
    }

    @Override
    public List<AppletStaffListResp> staffList(AppletStaffListReq req) {
        log.info("staffList: req:{}", req);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("staffList: bizId:{},corpId:{},userId:{}", bizId, corpId, userId);

        req.validate();
        StaffStaticQuery query = req.toQuery(bizId);
        String deptId = req.getDeptId();
        // The department number is resolved to a node id, then to all descendant ids, then to
        // their names. If no descendants are found, no department-name filter is added and the
        // query keeps only what toQuery set.
        if (StringUtils.isNotBlank(deptId)) {
            Long nodeId = organizationMapper.getIdByNum(bizId, deptId);
            Set<Long> posterityIds = nodeService.getPosterityIds(nodeId, bizId);
            if (CollectionUtils.isNotEmpty(posterityIds)) {
                List<String> deptNameList = organizationMapper.queryNameByIds(bizId, posterityIds);
                query.setDeptNameList(deptNameList);
            }
        }
        // This query returns staff user ids, not whole rows; the order of this list becomes the
        // order of the response.
        List<String> staffUserIdList = appletMarketingMaterialUserInfoMapper.queryStaffListByCondition(query);
        if (CollectionUtils.isEmpty(staffUserIdList)) {
            log.info("staffList: 无法查询到员工列表，bizId:{}, reqDto:{}", bizId, req);
            return Collections.emptyList();
        }

        // 若是分页，查询出总量
        if (req.getPageDto() != null) {
            // 再查询总量
            int count = appletMarketingMaterialUserInfoMapper.countStaffListByCondition(query);
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(staffUserIdList.size());
        }

        return buildStaffList(bizId, staffUserIdList, query);
    }

    /**
     * Runs four count queries on the same query object, narrowed to the page's staff ids, and
     * changes its flags between calls. The order matters: browse uses isBrowse=1 with isScan
     * cleared, and scan uses isScan=1 with isBrowse cleared. Add-friend keeps isScan=1 and adds
     * isAddFriend=1. Into-group keeps isScan=1, clears isAddFriend, and adds isIntoGroup=1 with
     * the contact-info join. So the add-friend and into-group figures are counted only among
     * people who scanned. Any filter set earlier by toQuery stays in force for all four queries.
     */
    private List<AppletStaffListResp> buildStaffList(Long bizId, List<String> staffUserIdList, StaffStaticQuery query) {
        // Narrows every count query below to the staff ids on this page, so the maps hold only
        // keys that the loop will look up.
        query.setSpreadStaffUserIds(staffUserIdList);
        // 查询浏览员工打开小程序人数
        query.setIsScan(null);
        query.setIsBrowse(NumberUtils.INTEGER_ONE);
        Map<String, Integer> browsePeopleCountMap = appletMarketingMaterialUserInfoMapper.countUserByStaff(query);
        // 查询用户扫描员工海报二维码人数
        query.setIsBrowse(null);
        query.setIsScan(NumberUtils.INTEGER_ONE);
        Map<String, Integer> userSpreadCountMap = appletMarketingMaterialUserInfoMapper.countUserByStaff(query);
        // 查询用户扫描海报二维码和添加员工人数
        query.setIsAddFriend(NumberUtils.INTEGER_ONE);
        Map<String, Integer> addWeworkCountMap = appletMarketingMaterialUserInfoMapper.countUserByStaff(query);
        // 查询用户扫描海报二维码和进入员工群人数
        query.setIsAddFriend(null);
        query.setIsIntoGroup(NumberUtils.INTEGER_ONE);
        query.setJoinContactInfo(true);
        Map<String, Integer> inRoomCountMap = appletMarketingMaterialUserInfoMapper.countUserByStaff(query);

        List<AppletSpreadChannelStaff> staffList = appletSpreadChannelStaffMapper.queryByUserIds(bizId, staffUserIdList);
        // If one user id has several staff records, the later one is kept.
        Map<String, AppletSpreadChannelStaff> staffMap = staffList.stream().collect(Collectors.toMap(AppletSpreadChannelStaff::getUserId, a -> a, (k, v) -> v));
        Set<String> deptNums = staffList.stream().map(AppletSpreadChannelStaff::getBelongDeptId).filter(Objects::nonNull).collect(Collectors.toSet());
        // 获取部门对应的名称
        Map<String, String> deptNumAndNameMap = organizationMapper.getOrgNameByIds(bizId, deptNums);

        List<User> users = userMapper.getUserInfoByNums(staffUserIdList);
        // This toMap has no merge function, so staff numbers must be unique in the user table and
        // names must be non-null; otherwise Collectors.toMap throws.
        Map<String, String> userNameMap = users.stream().collect(Collectors.toMap(User::getNum, User::getName));

        List<AppletStaffListResp> respList = Lists.newArrayList();
        staffUserIdList.forEach(e -> {
            AppletStaffListResp resp = new AppletStaffListResp();
            AppletSpreadChannelStaff staff = staffMap.get(e);
            if (staff != null) {
                // The staff type is unboxed into an int here, so every staff record on this page
                // needs a non-null type.
                int staffType = staff.getStaffType();
                String staffName = "";
                if (StaffTypeEnum.EMPLOYEE.getStatus() == staffType) {
                    // Employees show their account name, looked up by staff number. Part-time
                    // staff show their user id as their name, and any other type leaves the name
                    // empty.
                    staffName = userNameMap.get(staff.getUserId());
                } else if (StaffTypeEnum.PART_TIME.getStatus() == staffType) {
                    // 兼职用户，取兼职名称
                    staffName = staff.getUserId();
                }
                String deptName = deptNumAndNameMap.get(staff.getBelongDeptId());
                if (StringUtils.isNotBlank(staffName)) {
                    resp.setSpreadStaffName(staffName);
                }
                if (StringUtils.isNotBlank(deptName)) {
                    resp.setDeptName(deptName);
                }
                resp.setStaffType(staffType);
                StaffTypeEnum staffTypeEnum = StaffTypeEnum.get(staffType);
                if (staffTypeEnum != null) {
                    resp.setStaffTypeDesc(staffTypeEnum.getDesc());
                }
                resp.setUserId(staff.getUserId());
            }
            // Missing keys become 0, so staff members with no matching visitors still show zero
            // counts rather than null.
            resp.setScanCount(userSpreadCountMap.getOrDefault(e, 0));
            resp.setAddWeworkCount(addWeworkCountMap.getOrDefault(e, 0));
            resp.setIntoGroupCount(inRoomCountMap.getOrDefault(e, 0));
            resp.setBrowsePeopleCount(browsePeopleCountMap.getOrDefault(e, 0));
            respList.add(resp);
        });
        return respList;
    }

    @Override
    public List<AppletChannelListResp> channelList(AppletChannelListReq req) {
        log.info("channelList: req:{}", req);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("channelList: bizId:{},userId:{}", bizId, userId);

        req.validate();
        ChannelStaticQuery query = req.toQuery(bizId);

        List<String> channelIdList = appletMarketingMaterialUserInfoMapper.queryChannelListByCondition(query);
        if (CollectionUtils.isEmpty(channelIdList)) {
            log.info("channelList: 无法查询到渠道列表，bizId:{}, reqDto:{}", bizId, req);
            return Collections.emptyList();
        }

        // 若是分页，查询出总量
        if (req.getPageDto() != null) {
            // 再查询总量
            int count = appletMarketingMaterialUserInfoMapper.countChannelListByCondition(query);
            req.getPageDto().setCount(count);
            req.getPageDto().setCurPageCount(channelIdList.size());
        }

        return buildChannelList(bizId, channelIdList, query);
    }

    /**
     * Uses the same sequence of flag changes as buildStaffList, keyed by channel id. Add-friend
     * and into-group are again counted among scanners only, and the query is first narrowed to the
     * channel ids on this page.
     */
    private List<AppletChannelListResp> buildChannelList(Long bizId, List<String> channelIdList, ChannelStaticQuery query) {
        query.setChannelIdList(channelIdList);
        // 查询浏览跳转人数
        query.setIsScan(null);
        query.setIsBrowse(NumberUtils.INTEGER_ONE);
        Map<String, Integer> browsePeopleCountMap = appletMarketingMaterialUserInfoMapper.countUserByChannel(query);
        // 查询用户扫描海报二维码人数
        query.setIsBrowse(null);
        query.setIsScan(NumberUtils.INTEGER_ONE);
        Map<String, Integer> userSpreadCountMap = appletMarketingMaterialUserInfoMapper.countUserByChannel(query);
        // 查询用户扫描海报二维码和添加员工人数
        query.setIsAddFriend(NumberUtils.INTEGER_ONE);
        Map<String, Integer> addWeworkCountMap = appletMarketingMaterialUserInfoMapper.countUserByChannel(query);
        // 查询用户扫描海报二维码和进入员工群人数
        query.setIsAddFriend(null);
        query.setIsIntoGroup(NumberUtils.INTEGER_ONE);
        query.setJoinContactInfo(true);
        Map<String, Integer> inRoomCountMap = appletMarketingMaterialUserInfoMapper.countUserByChannel(query);

        // A channel id with no name in the channel table keeps channelName unset, but its counts
        // are still filled in.
        Map<String, String> channelIdAndNameMap = channelMapper.selectNameByNums(bizId, channelIdList);

        List<AppletChannelListResp> respList = Lists.newArrayList();
        channelIdList.forEach(e -> {
            AppletChannelListResp resp = new AppletChannelListResp();
            String channelName = channelIdAndNameMap.get(e);
            if (StringUtils.isNotBlank(channelName)) {
                resp.setChannelName(channelName);
            }
            resp.setScanCount(userSpreadCountMap.getOrDefault(e, 0));
            resp.setAddWeworkCount(addWeworkCountMap.getOrDefault(e, 0));
            resp.setIntoGroupCount(inRoomCountMap.getOrDefault(e, 0));
            resp.setBrowsePeopleCount(browsePeopleCountMap.getOrDefault(e, 0));
            respList.add(resp);
        });
        return respList;
    }

    @Override
    public void exportUserList(HttpServletResponse response, AppletUserListReq req) {
        req.setPage(false);
        List<AppletUserListResp> result = userList(req);
        String dateStr = DateUtil.getCurDate("yyyyMMddHHmmss");
        String fileName = "客户数据" + "_" + dateStr + ".xlsx";
        String sheetName = "客户数据";
        try {
            PojoExportExcel.doPrint(result, AppletUserListResp.class, sheetName, response, fileName);
        } catch (Exception e) {
            log.error("exportUserList: export error: ", e);
        }
    }

    @Override
    public void exportStaffList(HttpServletResponse response, AppletStaffListReq req) {
        req.setPage(false);
        List<AppletStaffListResp> result = staffList(req);
        String dateStr = DateUtil.getCurDate("yyyyMMddHHmmss");
        String fileName = "员工数据" + "_" + dateStr + ".xlsx";
        String sheetName = "员工数据";
        try {
            PojoExportExcel.doPrint(result, AppletStaffListResp.class, sheetName, response, fileName);
        } catch (Exception e) {
            log.error("exportStaffList: export error: ", e);
        }
    }

    @Override
    public void exportChannelList(HttpServletResponse response, AppletChannelListReq req) {
        req.setPage(false);
        List<AppletChannelListResp> result = channelList(req);
        String dateStr = DateUtil.getCurDate("yyyyMMddHHmmss");
        String fileName = "渠道数据" + "_" + dateStr + ".xlsx";
        String sheetName = "渠道数据";
        try {
            PojoExportExcel.doPrint(result, AppletChannelListResp.class, sheetName, response, fileName);
        } catch (Exception e) {
            log.error("exportChannelList: export error: ", e);
        }
    }

    @Override
    public List<UserInGroupResp> userInGroupDetail(UserInGroupReq req) {
        log.info("userInGroupDetail: req:{}", req);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        Long userId = currentUserInfo.getId();
        log.info("userInGroupDetail: bizId:{}, corpId:{}, userId:{}", bizId, corpId, userId);

        req.validate();
        String num = req.getNum();
        AppletMarketingMaterialUserInfo materialUserInfo = appletMarketingMaterialUserInfoMapper.queryByNum(bizId, num);
        // An unknown record number is the only case treated as a bad request; every later gap
        // returns an empty list instead.
        if (materialUserInfo == null) {
            log.info("userInGroupDetail: 无法查询到用户记录, bizId:{}, num:{}", bizId, num);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "请求参数不合法");
        }
        String openId = materialUserInfo.getOpenId();
        if (StringUtils.isBlank(openId)) {
            log.info("userInGroupDetail: 用户openId不能为空, bizId:{}, openId:{}", bizId, openId);
            return Collections.emptyList();
        }
        AppletContactInfo contactInfo = appletContactInfoMapper.queryContactInfo(bizId, openId);
        if (contactInfo == null) {
            log.info("userInGroupDetail: 无法查询到用户, bizId:{}, openId:{}", bizId, openId);
            return Collections.emptyList();
        }
        String contactId = contactInfo.getContactId();
        // A blank contact id means the visitor never became a contact, so there are no group
        // relations to look up.
        if (StringUtils.isBlank(contactId)) {
            log.info("userInGroupDetail: 联系人未加好友, bizId:{}, openId:{}", bizId, openId);
            return Collections.emptyList();
        }
        // 查询要入群的信息
        List<WeworkChatRoomRelation> relationList = weworkChatRoomRelationMapper.queryListByContactId(corpId, contactId);
        if (CollectionUtils.isEmpty(relationList)) {
            log.info("userInGroupDetail: 无入群记录, bizId:{}, contactId:{}", bizId, contactId);
            return Collections.emptyList();
        }
        Set<String> roomIdSet = relationList.stream().map(WeworkChatRoomRelation::getWeworkRoomId).collect(Collectors.toSet());
        // 查询群信息
        List<WeworkChatRoom> weworkRoomList = weworkChatRoomMapper.batchQueryChatRooms(corpId, roomIdSet);
        if (CollectionUtils.isEmpty(weworkRoomList)) {
            log.info("userInGroupDetail: 无群记录, bizId:{}, corpId:{}, roomIdSet:{}", bizId, corpId, roomIdSet);
            return Collections.emptyList();
        }
        // 判断是否已退群
        Map<String, Integer> quitRoomMap = relationList.stream().collect(Collectors.toMap(WeworkChatRoomRelation::getWeworkRoomId, WeworkChatRoomRelation::getIsDeleted, (u, v) -> v));
        Set<String> ownerSet = weworkRoomList.stream().map(WeworkChatRoom::getOwner).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        // Only owners found by this lookup are kept; an owner missing from it is taken not to be a
        // staff member, and that room is dropped.
        Map<String, String> ownerUserNameMap = weworkUserMapper.queryWeworkUserNameMap(corpId, ownerSet);
        // 只展示群主是员工且未解散的群
        List<WeworkChatRoom> userChatRoomList = Lists.newArrayList();
        weworkRoomList.forEach(e -> {
            // Requires isDismiss to be exactly 0, which unboxes it, so a room needs a non-null
            // dismiss flag to be checked here.
            if (ownerUserNameMap.containsKey(e.getOwner()) && e.getIsDismiss() == 0) {
                userChatRoomList.add(e);
            }
        });
        if (CollectionUtils.isEmpty(userChatRoomList)) {
            log.info("userInGroupDetail: 无成员为群主的群， bizId:{}, corpId:{}, roomIdSet:{}", bizId, corpId, roomIdSet);
            return Collections.emptyList();
        }
        // This toMap has no merge function, so a room id that appears twice among the kept rooms
        // would throw IllegalStateException.
        Map<String, WeworkChatRoom> weworkRoomMap = userChatRoomList.stream().collect(Collectors.toMap(WeworkChatRoom::getWeworkRoomId, it -> it));

        List<UserInGroupResp> respList = Lists.newArrayList();
        userChatRoomList.forEach(e -> {
            UserInGroupResp resp = new UserInGroupResp();
            WeworkChatRoom weworkChatRoom = weworkRoomMap.get(e.getWeworkRoomId());
            if (weworkChatRoom != null) {
                resp.setRoomName(weworkChatRoom.getName());
                resp.setRoomOwner(ownerUserNameMap.get(weworkChatRoom.getOwner()));
            }
            // JOIN_GROUP is the default; only an isDeleted value of exactly 1 on the matching
            // relation turns it into QUIT_GROUP.
            int status = IntoGroupStatusEnum.JOIN_GROUP.getValue();
            Integer isDeleted = quitRoomMap.get(e.getWeworkRoomId());
            if (isDeleted != null && isDeleted == 1) {
                status = IntoGroupStatusEnum.QUIT_GROUP.getValue();
            }
            resp.setStatus(status);
            IntoGroupStatusEnum intoGroupStatusEnum = IntoGroupStatusEnum.get(status);
            if (intoGroupStatusEnum != null) {
                resp.setStatusDesc(intoGroupStatusEnum.getDesc());
            }
            respList.add(resp);
        });
        return respList;
    }

    @Override
    public AppletCountResp spreadStatistic(AppletCountReq req) {
        log.info("userInGroupDetail: req:{}", req);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();
        Long userId = currentUserInfo.getId();
        log.info("userInGroupDetail: bizId:{}, userId:{}", bizId, userId);

        req.validate();
        String materialId = req.getMaterialId();
        AppletStaticQuery query = new AppletStaticQuery();
        query.setBizId(bizId);
        query.setMaterialIds(Sets.newHashSet(materialId));

        // 查询浏览次数
        Integer browseCount = appletMarketingMaterialUserInfoMapper.countBrowseCountMaterialIds(query).get(materialId);
        query.setIsBrowse(NumberUtils.INTEGER_ONE);
        Integer browsePeopleCount = appletMarketingMaterialUserInfoMapper.countUserByMaterialIds(query).get(materialId);
        // 查询用户扫描海报二维码人数
        query.setIsBrowse(null);
        query.setIsScan(NumberUtils.INTEGER_ONE);
        Integer userSpreadCount = appletMarketingMaterialUserInfoMapper.countUserByMaterialIds(query).get(materialId);
        // 查询用户扫描海报二维码和添加员工人数
        query.setIsAddFriend(NumberUtils.INTEGER_ONE);
        Integer addWeworkCount = appletMarketingMaterialUserInfoMapper.countUserByMaterialIds(query).get(materialId);
        // 查询用户扫描海报二维码和进入员工群人数
        query.setIsAddFriend(null);
        query.setIsIntoGroup(NumberUtils.INTEGER_ONE);
        query.setJoinContactInfo(true);
        Integer inRoomCount = appletMarketingMaterialUserInfoMapper.countUserByMaterialIds(query).get(materialId);

        AppletCountResp resp = new AppletCountResp();
        resp.setScanCount(userSpreadCount);
        resp.setAddWeworkCount(addWeworkCount);
        resp.setIntoGroupCount(inRoomCount);
        resp.setBrowsePeopleCount(browsePeopleCount);
        resp.setBrowseCount(browseCount);
        return resp;
    }

    @Override
    public Map<String, AppletCountResp> spreadStatisticByMaterialIds(Set<String> materialIds) {
        log.info("spreadStatisticByMaterialIds: req:{}", materialIds);
        CurrentUserInfo currentUserInfo = baseValidate();
        Long bizId = currentUserInfo.getBizId();

        AppletStaticQuery query = new AppletStaticQuery();
        query.setBizId(bizId);
        // The ids are copied into a new set, so the query holds its own copy of the ids.
        query.setMaterialIds(Sets.newHashSet(materialIds));

        // 查询浏览次数
        Map<String, Integer> materialId2BrowseCountMap = appletMarketingMaterialUserInfoMapper.countBrowseCountMaterialIds(query);
        // 查询浏览人数
        query.setIsBrowse(NumberUtils.INTEGER_ONE);
        Map<String, Integer> materialId2BrowsePeopleCountMap = appletMarketingMaterialUserInfoMapper.countUserByMaterialIds(query);
        // 查询用户扫描海报二维码人数
        query.setIsBrowse(null);
        query.setIsScan(NumberUtils.INTEGER_ONE);
        Map<String, Integer> materialId2UserSpreadCountMap = appletMarketingMaterialUserInfoMapper.countUserByMaterialIds(query);
        // 查询用户扫描海报二维码和添加员工人数
        query.setIsAddFriend(NumberUtils.INTEGER_ONE);
        Map<String, Integer> materialId2AddWeworkCountMap = appletMarketingMaterialUserInfoMapper.countUserByMaterialIds(query);
        // 查询用户扫描海报二维码和进入员工群人数
        query.setIsAddFriend(null);
        query.setIsIntoGroup(NumberUtils.INTEGER_ONE);
        query.setJoinContactInfo(true);
        Map<String, Integer> materialId2InRoomCount = appletMarketingMaterialUserInfoMapper.countUserByMaterialIds(query);

        Map<String, AppletCountResp> result = Maps.newHashMap();
        // Every requested id gets a response, and missing figures become 0. For example, a
        // material with no records maps to a response with all five counts at 0.
        materialIds.forEach(materialId -> {
            AppletCountResp resp = new AppletCountResp();
            resp.setBrowseCount(materialId2BrowseCountMap.getOrDefault(materialId, NumberUtils.INTEGER_ZERO));
            resp.setAddWeworkCount(materialId2AddWeworkCountMap.getOrDefault(materialId, NumberUtils.INTEGER_ZERO));
            resp.setBrowsePeopleCount(materialId2BrowsePeopleCountMap.getOrDefault(materialId, NumberUtils.INTEGER_ZERO));
            resp.setIntoGroupCount(materialId2InRoomCount.getOrDefault(materialId, NumberUtils.INTEGER_ZERO));
            resp.setScanCount(materialId2UserSpreadCountMap.getOrDefault(materialId, NumberUtils.INTEGER_ZERO));
            result.put(materialId, resp);
        });
        return result;
    }

    /**
     * Checks run in order: the user must exist, then have a business id, then a non-blank corp id.
     * The null check comes first because the later checks call methods on the user. Each failure
     * throws IllegalArgumentException with its own message.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUserInfo != null, "当前操作用户信息不能为空");
        Preconditions.checkArgument(currentUserInfo.getBizId() != null, "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    /**
     * 查找客户对员工的备注
     *
     * @param weworkUserNum2IdMap 可能为null
     */
    private Map<String, WeworkContactRelation> getWeworkContactRelation(String corpId, Set<String> contactIds, Map<String, String> weworkUserNum2IdMap) {
        if (CollectionUtils.isEmpty(contactIds) || Objects.isNull(weworkUserNum2IdMap)) {
            return Maps.newHashMap();
        }

        Collection<String> weworkUserIds = weworkUserNum2IdMap.values();
        List<WeworkContactRelation> contactRelations = weworkContactRelationMapper.selectByCorpIdAndContactIdsAndWeworkUserIds(corpId, contactIds, weworkUserIds);

        Map<String, WeworkContactRelation> contactId2RelationMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(contactRelations)) {
            contactId2RelationMap = contactRelations.stream()
                    .filter(a -> Objects.nonNull(a.getIsDeleted()) && a.getIsDeleted() == 0)
                    .collect(Collectors.toMap(it -> buildKey(it.getWeworkUserId(), it.getContactId()), a -> a, (k, v) -> v));
        }
        return contactId2RelationMap;
    }

    /**
     * Joins the two parts with an underscore, e.g. "12" and "c9" give "12_c9". Both the writer and
     * the reader of the relation map must use this method, so that their keys match.
     */
    private String buildKey(String key, String value) {
        return key + "_" + value;
    }
}
