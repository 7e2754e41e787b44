/*
 * Supplies the friend remark, tag ids and welcome message used when a friend is added through a
 * phone-number add-friend task, reading every input from the thread-bound ReplyContext. getRemark,
 * getTagIds and getWelcome each first check that the context is a tel-add-friend event. They then
 * load the task detail by id and its parent task by task number, and return null when either is
 * missing. getTagIds and getWelcome also write back to the detail: the surviving tag ids, or the
 * plan channel number together with per-room rows. saveRemark stores a caller-given remark on the
 * detail named in the context.
 */
package com.syrizo.scrm.event.service.impl;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.AttachmentDto;
import com.syrizo.scrm.common.utils.TemplateReplaceUtil;
import com.syrizo.scrm.dal.marketing.entity.MarketingChannel;
import com.syrizo.scrm.dal.marketing.entity.MarketingPlan;
import com.syrizo.scrm.dal.marketing.mapper.MarketingChannelMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanMapper;
import com.syrizo.scrm.dal.marketing.mapper.MarketingPlanRoomCodeMapper;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTask;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTaskDetail;
import com.syrizo.scrm.dal.telAddFriend.entity.TelTaskDetailRoom;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskDetailMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelAddFriendTaskMapper;
import com.syrizo.scrm.dal.telAddFriend.mapper.TelTaskDetailRoomMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.HandleTelAddFriendEventService;
import com.syrizo.scrm.event.service.dto.Welcome;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 手机号加好友事件
 *
 */
@Service
public class HandleTelAddFriendEventServiceImpl implements HandleTelAddFriendEventService {
    private static final Logger log = LoggerFactory.getLogger(HandleTelAddFriendEventServiceImpl.class);
    /**
     * Placeholder that handlePlanRoom replaces with the sending member's name in a plan-room link
     * title.
     */
    private final static String SENDER_NAME = "${senderName}";

    @Autowired
    private TelAddFriendTaskMapper telAddFriendTaskMapper;

    @Autowired
    private TelAddFriendTaskDetailMapper telAddFriendTaskDetailMapper;

    @Autowired
    private WeworkTagMapper weworkTagMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private MarketingChannelMapper marketingChannelMapper;

    @Autowired
    private MarketingPlanMapper marketingPlanMapper;

    @Autowired
    private TelTaskDetailRoomMapper telTaskDetailRoomMapper;

    /**
     * Used only by getPlanRoomIds to list the group rooms of a marketing plan.
     */
    @Resource
    private MarketingPlanRoomCodeMapper marketingPlanRoomCodeMapper;

    /**
     * Returns the detail's own remark, falling back to the task-level remark only when the detail
     * remark is empty and the task's add type is 1 or 2. It returns null when the context is not a
     * tel-add-friend event or the detail or task is not found.
     */
    @Override
    public String getRemark() {
        ReplyContext replyContext = ReplyContextUtil.get();
        String corpId = replyContext.getCorpId();
        String weworkUserNum = replyContext.getWeworkUserNum();
        String mobile = replyContext.getMobile();
        Long taskDetailId = replyContext.getTaskDetailId();
        // The context fields are read first only for logging. This check still comes before any
        // lookup, so other add-friend events never query the task tables.
        if (!replyContext.isTelAddFriend()) {
            return null;
        }
        TelAddFriendTaskDetail taskDetail = telAddFriendTaskDetailMapper.selectByPrimaryKey(taskDetailId);
        if (taskDetail == null) {
            log.info("根据corpId:{}, weworkUserNum:{}, tel:{}未查询到手机号加好友任务", corpId, weworkUserNum, mobile);
            return null;
        }
        // The detail reaches its task through the task number stored on it, not through the detail
        // id.
        TelAddFriendTask task = telAddFriendTaskMapper.selectByNum(taskDetail.getTaskNum());
        if (task == null) {
            log.info("根据corpId:{}, weworkUserNum:{}, tel:{}未查询到手机号加好友任务", corpId, weworkUserNum, mobile);
            return null;
        }
        String friendRemark = taskDetail.getFriendRemark();
        // 如果备注为空
        if ((task.getAddType().intValue() == 1 || task.getAddType().intValue() == 2) &&
                StringUtils.isEmpty(friendRemark)) {
            // For example, an empty detail remark with add type 2 and task remark "VIP" yields
            // "VIP". With add type 3, the empty detail remark is returned unchanged.
            friendRemark = task.getFriendRemark();
            log.info("根据corpId:{}, weworkUserNum:{}, 打上备注friendRemark:{}", corpId, weworkUserNum, friendRemark);
            return friendRemark;
        }
        return friendRemark;
    }

    /**
     * Resolves the task's comma-separated tag ids against the tags the corp still has, stores the
     * surviving ids on the task detail and returns them. It returns null when the context, detail
     * or task is missing, the task has no tags, or none survive.
     */
    @Override
    public List<String> getTagIds() {
        ReplyContext replyContext = ReplyContextUtil.get();
        String corpId = replyContext.getCorpId();
        String weworkUserNum = replyContext.getWeworkUserNum();
        String mobile = replyContext.getMobile();
        Long taskDetailId = replyContext.getTaskDetailId();
        if (!replyContext.isTelAddFriend()) {
            return null;
        }
        TelAddFriendTaskDetail taskDetail = telAddFriendTaskDetailMapper.selectByPrimaryKey(taskDetailId);
        if (taskDetail == null) {
            log.info("根据corpId:{}, weworkUserNum:{}, tel:{}未查询到手机号加好友任务", corpId, weworkUserNum, mobile);
            return null;
        }
        TelAddFriendTask task = telAddFriendTaskMapper.selectByNum(taskDetail.getTaskNum());
        if (task == null) {
            log.info("根据corpId:{}, weworkUserNum:{}, tel:{}未查询到手机号加好友任务", corpId, weworkUserNum, mobile);
            return null;
        }
        // 如果标签集为空
        String tagIds = task.getTagIds();
        if (StringUtils.isEmpty(tagIds)) {
            log.info("weworkUserNum: {}, 标签集为空", weworkUserNum);
            return null;
        }
        // For example, "t1,t2,t3" splits into three ids. If the mapper returns only t1 and t3, the
        // detail's tag_ids becomes "t1,t3" and that two-element list is returned.
        List<String> tagList = Lists.newArrayList(tagIds.split(","));
        tagList = weworkTagMapper.selectTagIdsByCorpIdAndTagIds(corpId, tagList);
        if (CollectionUtils.isEmpty(tagList)) {
            log.info("weworkUserNum: {}, 标签都已被删除", weworkUserNum);
            return null;
        }
        // 更新任务明细 tag_ids 值
        taskDetail.setTagIds(Joiner.on(",").join(tagList));
        // The write-back happens only when at least one tag survived. Every earlier return leaves
        // the detail untouched.
        taskDetail.setUpdateTime(new Date());
        telAddFriendTaskDetailMapper.updateByPrimaryKeySelective(taskDetail);

        return tagList;
    }

    /**
     * Parses the task's welcome JSON into a Welcome and rewrites a "planRoom" attachment into a
     * link, or drops it when the plan channel cannot be used. When the link is usable, it records
     * the channel number on the detail and saves one row per plan room. It returns null when the
     * context, detail, task or welcome JSON is missing.
     */
    @Override
    public Welcome getWelcome() {
        ReplyContext replyContext = ReplyContextUtil.get();
        String corpId = replyContext.getCorpId();
        String weworkUserNum = replyContext.getWeworkUserNum();
        String mobile = replyContext.getMobile();
        Long taskDetailId = replyContext.getTaskDetailId();
        if (!replyContext.isTelAddFriend()) {
            log.info("非手机号加好友，taskDetailId:{}, tel:{}未查询到手机号加好友任务", taskDetailId, mobile);
            return null;
        }
        TelAddFriendTaskDetail taskDetail = telAddFriendTaskDetailMapper.selectByPrimaryKey(taskDetailId);
        if (taskDetail == null) {
            log.info("根据corpId:{}, weworkUserNum:{}, tel:{}未查询到手机号加好友任务", corpId, weworkUserNum, mobile);
            return null;
        }
        TelAddFriendTask task = telAddFriendTaskMapper.selectByNum(taskDetail.getTaskNum());
        if (task == null) {
            log.info("根据corpId:{}, weworkUserNum:{}, tel:{}未查询到手机号加好友任务", corpId, weworkUserNum, mobile);
            return null;
        }
        if (StringUtils.isEmpty(task.getWelcomeJson())) {
            log.info("根据corpId:{}, weworkUserNum:{}, contactId: {}, welcomejson is null", corpId, weworkUserNum, taskDetail.getContactId());
            return null;
        }
        Welcome friendWelcomeDto = null;
        // Exceptions are logged and swallowed. The method then returns whatever friendWelcomeDto
        // holds: null if parsing failed, or a partly processed welcome if a later step threw.
        try {

            friendWelcomeDto = JacksonUtil.str2Obj(task.getWelcomeJson(), Welcome.class);
            AttachmentDto planRoomDto = null;
            int planRoomIndex = -1;
            // The loop does not stop at a match, so with several planRoom attachments the last one
            // is handled. For example, matches at indexes 1 and 3 give planRoomIndex 3.
            for (int i = 0; i < friendWelcomeDto.getAttachments().size(); i++) {
                AttachmentDto attachmentDto = friendWelcomeDto.getAttachments().get(i);
                if ("planRoom".equals(attachmentDto.getMsgType())) {
                    planRoomDto = attachmentDto;
                    planRoomIndex = i;
                }
            }
            if (planRoomDto != null) {
                // 替换成超链接
                boolean userPlanRoomLink = handlePlanRoom(planRoomDto);
                // 不能使用计划群链接时, 移除该附件
                if (!userPlanRoomLink) {
                    // planRoomIndex is set together with planRoomDto, so it is never -1 here and
                    // removal by int index drops exactly that attachment.
                    friendWelcomeDto.getAttachments().remove(planRoomIndex);
                } else {
                    // 如果使用计划群: 记录计划群码(需发送的群ID列表)
                    List<String> roomIds = this.getPlanRoomIds(planRoomDto.getPlanChannelId());
                    // handlePlanRoom changed the attachment's type and url but kept planChannelId,
                    // so the same channel number drives both the room lookup and the value stored
                    // on the detail.
                    taskDetail.setPlanChannelNum(planRoomDto.getPlanChannelId());
                    // The channel number is saved before the rooms, so the detail carries it even
                    // when the plan has no rooms.
                    telAddFriendTaskDetailMapper.updateByPrimaryKey(taskDetail);
                    if (CollectionUtils.isNotEmpty(roomIds)) {
                        saveSendPlanRoom(taskDetailId, roomIds);
                    } else {
                        log.info("根据corpId:{}, weworkUserNum:{}, contactId: {}, plan roomIds is null", corpId, weworkUserNum, replyContext.getContactId());
                    }
                }
            }
        } catch (IOException e) {
            log.error("parse friendwelcome json error: ", e);
        } catch (Exception e) {
            log.error("build welcome error: ", e);
        }
        return friendWelcomeDto;
    }

    /**
     * Loads the detail named by the context's taskDetailId and overwrites its friend remark and
     * update time. It does nothing when the context has no detail id and, unlike the getters, does
     * not check isTelAddFriend.
     */
    @Override
    public void saveRemark(String remark) {
        log.info("save tel add friend task detail remark: {}", remark);
        ReplyContext ctx = ReplyContextUtil.get();
        Long taskDetailId = ctx.getTaskDetailId();
        if (taskDetailId != null) {
            TelAddFriendTaskDetail taskDetail = telAddFriendTaskDetailMapper.selectByPrimaryKey(taskDetailId);
            taskDetail.setFriendRemark(remark);
            taskDetail.setUpdateTime(new Date());
            telAddFriendTaskDetailMapper.updateByPrimaryKey(taskDetail);
        }
    }

    /**
     * 处理计划群
     */
    private boolean handlePlanRoom(AttachmentDto planRoomDto) {
        // Turns the planRoom attachment in place into a link to the marketing channel's URL. It
        // returns false, leaving the attachment unchanged, when the channel id is empty, the
        // channel is missing or deleted, or its plan is disabled or deleted.
        ReplyContext replyContext = ReplyContextUtil.get();
        String weworkUserNum = replyContext.getWeworkUserNum();
        String title = planRoomDto.getTitle();
        String planChannelId = planRoomDto.getPlanChannelId();
        if (StringUtils.isEmpty(planChannelId)) {
            return false;
        }
        MarketingChannel marketingChannel = marketingChannelMapper.getByNum(planChannelId);
        if (marketingChannel == null || marketingChannel.getIsDeleted().intValue() == 1) {
            log.info("活动渠道不存在，weworkUserNum: {} ， planChannelId: {}", weworkUserNum, planChannelId);
            return false;
        }
        MarketingPlan marketingPlan = marketingPlanMapper.selectByPrimaryKey(marketingChannel.getPlanId());
        if (marketingPlan.getIsEnabled().intValue() == 0 || marketingPlan.getIsDeleted().intValue() == 1) {
            log.info("活动已经禁用或者删除，weworkUserNum: {} ， planChannelId: {}", weworkUserNum, planChannelId);
            return false;
        }
        // 替换标题里的成员名
        if (StringUtils.isNotEmpty(title)) {
            // The member is looked up by the context's user number. For example, "Join
            // ${senderName}" with member name "Sales" becomes "Join Sales". The title keeps its
            // text when it is empty or no member is found.
            WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(weworkUserNum);
            if (weworkUser != null) {
                title = TemplateReplaceUtil.replace(title, SENDER_NAME, weworkUser.getName());
            }
        }
        // Setting msgType to "link" is what lets getWelcome send this attachment instead of the
        // planRoom type it arrived with.
        planRoomDto.setMsgType("link");
        planRoomDto.setTitle(title);
        planRoomDto.setUrl(marketingChannel.getUrl());
        planRoomDto.setPicUrl(planRoomDto.getPicUrl());
        return true;
    }

    /**
     * 获取需要发送的所有计划群信息
     */
    private List<String> getPlanRoomIds(String planChannelNum) {
        // Looks the channel up again by number to get its plan id and corp id, then returns the
        // room ids that the plan's room codes list for that corp.
        MarketingChannel marketingChannel = marketingChannelMapper.getByNum(planChannelNum);
        Long planId = marketingChannel.getPlanId();
        List<String> roomIds = marketingPlanRoomCodeMapper.queryRoomByPlanId(marketingChannel.getCorpId(), planId);
        return roomIds;
    }

    /**
     * Builds one TelTaskDetailRoom per room id for the detail, taking biz and corp ids from the
     * context, and writes them in a single batch insert. For example, three rooms give three rows.
     */
    private void saveSendPlanRoom(Long taskDetailId, List<String> roomIds) {
        ReplyContext cxt = ReplyContextUtil.get();
        // 避免重复处理
        int num = telTaskDetailRoomMapper.isExistsTaskDetailRoom(taskDetailId);
        // Any existing row for this detail skips the whole insert, so repeated welcome builds for
        // the same detail add no duplicates, even if the plan's room list has since changed.
        if (num > 0) {
            log.info("save send plan room is handle");
        } else {
            List<TelTaskDetailRoom> insertList = Lists.newArrayListWithCapacity(roomIds.size());
            for (String roomId : roomIds) {
                TelTaskDetailRoom taskDetailRoom = new TelTaskDetailRoom();
                taskDetailRoom.setBizId(cxt.getBizId());
                taskDetailRoom.setCorpId(cxt.getCorpId());
                taskDetailRoom.setTaskDetailId(taskDetailId);
                taskDetailRoom.setRoomId(roomId);
                taskDetailRoom.setCreateTime(new Date());
                taskDetailRoom.setCreateBy(-1L);
                insertList.add(taskDetailRoom);
            }
            telTaskDetailRoomMapper.batchInsert(insertList);
        }
    }

}
