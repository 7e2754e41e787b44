/*
 * Sends to-do reminders for one group-invite task. remind checks the request, the login and the
 * operator's right to manage the task's creator. It then loads the member rows to remind and,
 * through their message ids, the matching contact rows. For each live member in the app's visible
 * range, it queues sends on a shared pool: one API-type message listing up to five contacts, and
 * at most one fixed sidebar message per member. The sends run after remind returns, and their
 * failures are only logged.
 */
package com.syrizo.scrm.groupinvite.service.impl;

import cn.mirevo.wework.sdk.exception.WeworkException;

import com.google.common.base.Preconditions;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.GroupSendTaskType;
import com.syrizo.scrm.common.perm.service.UserRoleCommonService;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteRemindDto;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteTask;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteUserDetail;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteContactDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteTaskMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteUserDetailMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.groupinvite.dto.req.GroupInviteRemindReq;
import com.syrizo.scrm.groupinvite.service.GroupInviteRemindService;
import com.syrizo.scrm.remind.service.RemindService;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.stream.Collectors;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.collect.Lists;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 消息及任务待办提醒
 *
 */
@Service
public class GroupInviteRemindServiceImpl implements GroupInviteRemindService {

    private static final Logger log = LoggerFactory.getLogger(GroupInviteRemindServiceImpl.class);

    /**
     * The five threads are shared by every remind call, so queued sends from many tasks run at
     * most five at a time.
     */
    private final ExecutorService executorService = Executors.newFixedThreadPool(5);

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Autowired
    private GroupInviteTaskMapper groupInviteTaskMapper;
    @Autowired
    private GroupInviteUserDetailMapper groupInviteUserDetailMapper;
    @Autowired
    private GroupInviteContactDetailMapper groupInviteContactDetailMapper;

    @Autowired
    private RemindService remindService;

    @Autowired
    private UserRoleCommonService userRoleCommonService;

    @Override
    public void remind(GroupInviteRemindReq params) {
        // The log comes before the checks, so a null params is logged as "null" before it is
        // rejected.
        log.info("remind group invite, params={}, operatorId={}", params, LoginUtils.getCurrentUserId());
        Preconditions.checkArgument(params != null, "参数为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(params.getId()), "ID为空");
        // After this check the corp id read on the next line is known to be non-blank.
        validateLoginUser();
        String corpId = LoginUtils.getCurrentUserCorpId();
        // The task is looked up by its string number, not by its numeric primary key.
        GroupInviteTask groupInviteTask = groupInviteTaskMapper.getByNum(params.getId());
        Preconditions.checkArgument(groupInviteTask != null && groupInviteTask.getIsDeleted() == 0, "该任务不存在或已删除");
        Set<Long> manageUserIds = userRoleCommonService.getManageUserIds();
        // The task's creator must be among the users the operator manages. An empty set rejects
        // every task.
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(manageUserIds) && manageUserIds.contains(groupInviteTask.getCreateBy()), "无权访问该资源");
        // The member rows are narrowed by the task's primary key and by params.getRemindId()
        // inside the mapper query.
        List<GroupInviteUserDetail> userDetailList = groupInviteUserDetailMapper.queryRemindByTaskId(groupInviteTask.getId(), params.getRemindId());
        if (CollectionUtils.isEmpty(userDetailList)) {
            log.info("没有需要提醒的成员");
            return;
        }
        // Each member number is kept once, so each member is fetched only once.
        List<String> weworkUserNums = userDetailList.stream()
                .map(GroupInviteUserDetail::getWeworkUserNum)
                .distinct()
                .collect(Collectors.toList());
        // 这一块，只查出需要提醒的客户明细
        List<Long> msgIds = userDetailList.stream().map(GroupInviteUserDetail::getMsgId).collect(Collectors.toList());
        // Only the contacts of the listed member messages are loaded, both API-type and
        // sidebar-type.
        List<GroupInviteRemindDto> contactDetailList = groupInviteContactDetailMapper.queryRemindByTaskId(groupInviteTask.getId(), msgIds);
        if (CollectionUtils.isEmpty(contactDetailList)) {
            log.info("没有需要提醒的成员");
            return;
        }
        List<String> contactIds = contactDetailList.stream()
                .map(GroupInviteRemindDto::getContactId)
                .collect(Collectors.toList());
        Map<String, String> contactNameMap = weworkContactMapper.queryContactNameMap(corpId, contactIds);
        // Grouping by msgId links each member row to its own contacts in the loop below.
        Map<Long, List<GroupInviteRemindDto>> contactMap = contactDetailList.stream().collect(Collectors.groupingBy(GroupInviteRemindDto::getMsgId));
        List<WeworkUser> weworkUserList = weworkUserMapper.queryWeworkUsersByNums(corpId, weworkUserNums);
        // Collectors.toMap throws IllegalStateException if two users share the same num.
        Map<String, WeworkUser> weworkUserMap = weworkUserList.stream().collect(Collectors.toMap(WeworkUser::getNum, it -> it));
        String taskName = groupInviteTask.getName();
        // The time is formatted once to minute precision, and only the string is passed to the
        // worker tasks.
        String taskCreateTime = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(groupInviteTask.getCreateTime());
        // This set holds the user ids that already have a sidebar reminder queued in this call. It
        // is filled on the calling thread only.
        Set<String> sidebarRemindIds = Sets.newHashSet();
        // 需要遍历所有成员
        for (GroupInviteUserDetail u : userDetailList) {
            WeworkUser user = weworkUserMap.get(u.getWeworkUserNum());
            if (user == null || user.getIsDeleted() != 0) {
                log.warn("该成员不存在或已删除, weworkUserNum={}", u.getWeworkUserNum());
                continue;
            }
            String weworkUserId = user.getWeworkUserId();
            // This only logs. The skip happens in the check below.
            if (user.getIsAgentAuth() == 0) {
                log.warn("该成员不在自建应用可见范围内:{}", weworkUserId);
            }
            List<GroupInviteRemindDto> contactList = contactMap.get(u.getMsgId());
            // 不在自建应用可见范围内的成员不发送提醒
            if (CollectionUtils.isEmpty(contactList)
                    || user.getIsAgentAuth() == 0) {
                continue;
            }
            Map<Integer, List<String>> contactTypeMap = contactList.stream()
                    .collect(Collectors.groupingBy(GroupInviteRemindDto::getTaskType,
                            Collectors.mapping(GroupInviteRemindDto::getContactId, Collectors.toList())));
            // API-type contacts send one message per member row, so two rows for the same member
            // give two messages.
            List<String> contactIds1 = contactTypeMap.get(GroupSendTaskType.QYAPI.getValue());
            if (CollectionUtils.isNotEmpty(contactIds1)) {
                executorService.submit(() -> {
                    sendQyapi(corpId, weworkUserId, taskName, taskCreateTime, contactIds1, contactNameMap);
                });
            }
            List<String> sideBarContactIds = contactTypeMap.get(GroupSendTaskType.SIDEBAR.getValue());
            // The check and the add both run before the submit, so a later row for the same user
            // sees the id and queues no second sidebar send.
            if (!sidebarRemindIds.contains(weworkUserId) && CollectionUtils.isNotEmpty(sideBarContactIds)) {
                sidebarRemindIds.add(weworkUserId);
                executorService.submit(() -> {
                    sendSidebar(corpId, weworkUserId);
                });
            }

        }
    }

    /**
     * The sidebar text is fixed and carries no task details.
     */
    private void sendSidebar(String corpId, String weworkUserId) {
        String msg = "您有一项「客户群发」待办，请前往侧边栏【示例云SCRM】—【待办事项】尽快完成哦~";
        try {
            remindService.sendMsg(corpId, weworkUserId, msg);
        } catch (WeworkException e) {
            log.error("发送提醒失败:{}", e.getMessage());
        } catch (Exception e) {
            log.error("发送提醒失败", e);
        }
    }

    private void sendQyapi(String corpId, String weworkUserId, String taskName, String taskCreateTime, List<String> contactIds, Map<String, String> contactNameMap) {
        // The relations are limited to this member's links to the listed contacts. Their remarks
        // take priority over contact names.
        List<WeworkContactRelation> relations = weworkContactRelationMapper.selectByCorpIdAndContactIds(corpId, contactIds, weworkUserId);
        // Null remarks are filtered out because Collectors.toMap throws NullPointerException on
        // null values.
        Map<String, String> remarkMap = relations.stream().filter(r -> r.getRemark() != null).collect(Collectors.toMap(WeworkContactRelation::getContactId, WeworkContactRelation::getRemark));
        String msg = buildMsg(taskName, taskCreateTime, contactIds, contactNameMap, remarkMap);
        try {
            remindService.sendMsg(corpId, weworkUserId, msg);
        } catch (WeworkException e) {
            log.error("发送提醒失败:{}", e.getMessage());
        } catch (Exception e) {
            log.error("发送提醒失败", e);
        }
    }

    /**
     * At most five names are shown, while the count covers every contact. For example, 8 contacts
     * give 5 names followed by "等8个客户".
     */
    private String buildMsg(String taskName, String taskCreateTime, List<String> contactIds, Map<String, String> contactNameMap, Map<String, String> remarkMap) {
        int contactCount = contactIds.size();
        int namesCount = 5;
        List<String> contactNames = Lists.newArrayListWithCapacity(namesCount);
        int size = 0;
        for (String contactId : contactIds) {
            String remark = remarkMap.get(contactId);
            String name = contactNameMap.get(contactId);
            // A blank remark falls back to the contact name. A contact missing from the name map
            // adds null, which the join turns into an empty string.
            if (StringUtils.isBlank(remark)) {
                contactNames.add(name);
            } else {
                contactNames.add(remark);
            }
            // The pre-increment counts the name just added, so the loop stops right after the
            // fifth one.
            if (++size >= namesCount) {
                break;
            }
        }
        String contactName = StringUtils.join(contactNames, '、');
        StringBuilder sb = new StringBuilder(128);
        sb.append("【示例云助手】\n")
                .append("管理员提醒您发送群发任务：\n")
                .append("“").append(taskName).append("”")
                .append("任务创建于").append(taskCreateTime)
                .append("，将群发给“").append(contactName).append("”等")
                .append(contactCount)
                .append("个客户，可前往“群发助手”消息中确认发送。");
        return sb.toString();
    }

    /**
     * Throws IllegalArgumentException unless there is a logged-in user with a non-null id, a
     * non-null bizId and a non-blank corpId.
     */
    private void validateLoginUser() {
        CurrentUserInfo currentUser = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(currentUser != null, "用户未登录");
        Long operatorId = currentUser.getId();
        Long bizId = currentUser.getBizId();
        String corpId = currentUser.getCorpId();
        Preconditions.checkArgument(operatorId != null, "用户ID为空");
        Preconditions.checkArgument(bizId != null, "商户ID为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "企业ID为空");
    }
}
