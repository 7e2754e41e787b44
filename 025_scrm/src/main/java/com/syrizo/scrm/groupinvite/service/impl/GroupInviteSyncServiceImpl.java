/*
 * For each authorized corp, loads the group-invite tasks that the task mapper returns for that
 * corp and the current time, then sets join status 1 on each task's qualifying contact detail
 * rows. Control flows from startAll to start(bizId, corpId) to start(bizId, corpId, task), and the
 * three mappers are the only shared state.
 */
package com.syrizo.scrm.groupinvite.service.impl;

import com.google.common.collect.Lists;
import com.syrizo.scrm.dal.groupsend.dto.GroupInviteContactJoinStatusDto;
import com.syrizo.scrm.dal.groupsend.entity.GroupInviteTask;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteContactDetailMapper;
import com.syrizo.scrm.dal.groupsend.mapper.GroupInviteTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.groupinvite.service.GroupInviteSyncService;

import java.util.Date;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class GroupInviteSyncServiceImpl implements GroupInviteSyncService {
    private static final Logger log = LoggerFactory.getLogger(GroupInviteSyncServiceImpl.class);

    @Autowired
    private WeworkCorpMapper weworkCorpMapper;
    @Autowired
    private GroupInviteTaskMapper groupInviteTaskMapper;
    @Autowired
    private GroupInviteContactDetailMapper groupInviteContactDetailMapper;

    @Override
    public void startAll() {
        // 获取已授权的企业的任务
        log.info("start sync group msg task");
        List<WeworkCorp> corpList = weworkCorpMapper.selectAllAuthed();
        // With no authorized corp there is nothing to scan, so the run ends after logging.
        if (CollectionUtils.isEmpty(corpList)) {
            log.info("no authed corp found");
            return;
        }
        for (WeworkCorp corp : corpList) {
            start(corp.getBizId(), corp.getCorpId());
        }
    }

    public void start(Long bizId, String corpId) {
        // The current time is passed as the deadline reference, so which tasks come back depends
        // on when the run happens.
        List<GroupInviteTask> taskList = groupInviteTaskMapper.queryByDeadline(corpId, new Date());
        if (CollectionUtils.isEmpty(taskList)) {
            return;
        }
        for (GroupInviteTask task : taskList) {
            start(bizId, corpId, task);
        }
    }


    /**
     * Rolls back on any exception, checked or unchecked, not only on runtime exceptions.
     */
    @Transactional(rollbackFor = Exception.class)
    public void start(Long bizId, String corpId, GroupInviteTask task) {
        Long taskId = task.getId();
        log.info("sync group invite task, corpId:{}, taskId:{}", corpId, taskId);
        // 取出所有邀群人对应的外部联系人及加入状态
        List<GroupInviteContactJoinStatusDto> list = groupInviteContactDetailMapper.queryJoinStatusByTaskId(taskId);
        if (CollectionUtils.isEmpty(list)) {
            log.info("nothing to sync, taskId:{}", taskId);
            return;
        }

        List<Long> ids = Lists.newArrayListWithCapacity(list.size());
        // A row qualifies when it has a join time and either no quit time or a quit time strictly
        // after its create time. For example, a row that joined and then quit after it was created
        // is included, while one whose quit time equals or precedes its create time is skipped.
        for (GroupInviteContactJoinStatusDto it : list) {
            // 未加群
            if (it.getJoinTime() == null) {
                continue;
            } else if (it.getQuitTime() == null) {
                // 加群但未退群
                ids.add(it.getId());
            } else if (it.getQuitTime().after(it.getCreateTime())) {
                // 退群
                ids.add(it.getId());
            }
        }

        // The empty check means the mapper never gets an empty id list, and all qualifying rows
        // are updated in a single call with 1 and -1L.
        if (CollectionUtils.isNotEmpty(ids)) {
            log.info("update join status, ids={}", ids);

            // 标记为已加入
            groupInviteContactDetailMapper.updateJoinStatusByIds(ids, 1, -1L);
        }
    }
}
