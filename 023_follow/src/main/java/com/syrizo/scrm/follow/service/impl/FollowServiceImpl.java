/*
 * Turns a follow-up request into a readable change log for a customer and stores it as a follow
 * record. It also refreshes the last-follow entry, can schedule an appointment notice, pushes the
 * record to the customer center and can mark CRM leads as followed. The request type picks one
 * content builder. Each builder uses appendContent and isSame, so only fields whose old and new
 * values differ add a line. When the resulting text is blank, nothing is inserted, pushed or
 * notified. The overload that takes a CurrentUserInfo fills the identity fields and then calls the
 * single-argument overload.
 */
package com.syrizo.scrm.follow.service.impl;

import cn.mirevo.crm.common.service.CrmLeadsService;

import com.google.common.base.Functions;
import com.google.common.collect.Sets;
import com.syrizo.common.utils.JsonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.FollowRecordType;
import com.syrizo.scrm.common.enums.NoticeType;
import com.syrizo.scrm.common.service.AreaService;
import com.syrizo.scrm.common.service.CustomerCenterService;
import com.syrizo.scrm.common.service.NoticeService;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.dto.req.AddNoticeReq;
import com.syrizo.scrm.common.service.dto.req.followparam.CorpTagDto;
import com.syrizo.scrm.common.service.dto.req.notice.NoticeExtendParam;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.follow.entity.FollowRecord;
import com.syrizo.scrm.dal.follow.entity.WeworkUserLastFollow;
import com.syrizo.scrm.dal.follow.mapper.FollowRecordMapper;
import com.syrizo.scrm.dal.follow.mapper.WeworkUserLastFollowMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.entity.CustomerStage;
import com.syrizo.scrm.dal.system.entity.CustomerStageReason;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageReasonMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.follow.dto.AllocateInfo;
import com.syrizo.scrm.follow.dto.CustomerBaseInfo;
import com.syrizo.scrm.follow.dto.CustomerStageInfo;
import com.syrizo.scrm.follow.dto.CustomerTagInfo;
import com.syrizo.scrm.follow.dto.FollowInfo;
import com.syrizo.scrm.follow.dto.FollowReqDto;
import com.syrizo.scrm.follow.service.FollowService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.curator.shaded.com.google.common.base.Preconditions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Holds no per-request state. Each method works from its arguments, the injected mappers and
 * services, and, for notices, the login context.
 */
@Service
public class FollowServiceImpl implements FollowService {

    private static final Logger log = LoggerFactory.getLogger(FollowServiceImpl.class);
    /**
     * Joins the old and new value on one changed line, for example "男 -> 女".
     */
    private static final String MID_SEPARATOR = " -> ";
    /**
     * Joins phone numbers. Tag names are joined with "/" instead.
     */
    private static final String ARRAY_SEPARATOR = ",";
    /**
     * Ends every change line, so one content string can hold several field changes.
     */
    private static final String CHANGE_ROW = "\n";

    @Autowired
    private FollowRecordMapper followRecordMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private CustomerStageMapper customerStageMapper;

    @Autowired
    private CustomerStageReasonMapper customerStageReasonMapper;

    @Autowired
    private WeworkUserLastFollowMapper weworkUserLastFollowMapper;

    @Autowired
    private CustomerCenterService centerService;

    @Autowired
    private UserMapper userMapper;

    @Autowired
    private AreaService areaService;

    @Autowired
    private NoticeService noticeService;

    @Autowired
    private CrmLeadsService crmLeadsService;

    @Autowired
    private ScrmBizService scrmBizService;

    @Override
    public void saveFollowRecord(FollowReqDto reqDto, CurrentUserInfo currentUserInfo) {
        // Fails with IllegalArgumentException before reqDto is touched, so no identity fields are
        // overwritten for an anonymous call.
        Preconditions.checkArgument(currentUserInfo != null, "用户未登录");
        reqDto.setBizId(currentUserInfo.getBizId());
        reqDto.setCorpId(currentUserInfo.getCorpId());
        reqDto.setOperatorId(currentUserInfo.getId());
        // Operator and user are both the logged-in user here. Callers of the single-argument
        // overload must set these fields themselves.
        reqDto.setUserId(currentUserInfo.getId());
        saveFollowRecord(reqDto);
    }

    @Override
    public void saveFollowRecord(FollowReqDto reqDto) {
        log.info("saveFollowRecord, operatorId:{}, reqDto:{}", reqDto.getOperatorId(), reqDto);
        // If get returns null for an unknown type value, switching on it throws
        // NullPointerException.
        FollowRecordType followRecordType = FollowRecordType.get(reqDto.getType());
        // Starts blank, so types handled only by default produce no content, and the whole save
        // path below is skipped.
        String content = "";
        switch (followRecordType) {
            // 客户信息修改
            case EDIT_CONTACT_INFO:
                content = buildEditContactInfoContent(reqDto.getCustomerBaseInfo());
                break;
            // 客户阶段修改
            case UPDATE_CONTACT_STAGE:
                content = buildUpdateStageInfoContent(reqDto.getCustomerStageInfo());
                break;
            //修改跟进进度、阶段
            case FOLLOW_INFO:
                content = buildFollowInfoContent(reqDto.getFollowInfo());
                break;
            case EDIT_CONTACT_TAG:
                content = buildEditContactTagContent(reqDto.getCustomerTagInfo());
                break;
            //修改跟进人
            case TRANSFER_CONTACT:
                // The corp id scopes the user-name lookup for the handover and takeover users.
                content = buildTransferContactContent(reqDto.getAllocateInfo(), reqDto.getCorpId());
                break;
            default:
                break;
        }

        // Blank content means no tracked field changed, so no record, last-follow entry, notice or
        // push is produced.
        if (StringUtils.isNotBlank(content)) {
            // saveLastFollow copies this record's id and create time, so it runs after the insert
            // that stores the record.
            FollowRecord followRecord = buildFollowRecord(reqDto, content);
            followRecordMapper.insert(followRecord);
            //保存最后一次跟进的记录
            saveLastFollow(followRecord);
            FollowInfo followInfo = reqDto.getFollowInfo();
            String remark = "";
            // The remark and the notice depend on the request carrying a FollowInfo, not on the
            // type. For example, an EDIT_CONTACT_TAG request that also has a FollowInfo with an
            // appointment time still gets a notice.
            if (Objects.nonNull(followInfo)) {
                remark = reqDto.getFollowInfo().getRemark();
                saveNotice(reqDto);
            }

            String operatorName = "";
            // The operator name stays empty when there is no operator id or no user matches it in
            // this corp.
            if (Objects.nonNull(reqDto.getOperatorId())) {
                User user = userMapper.selectUserByIdAndCorpId(reqDto.getOperatorId(), reqDto.getCorpId());
                if (Objects.nonNull(user)) {
                    operatorName = user.getName();
                }
            }
            // buildFollowRecord leaves userId unset. It is filled here, after the insert, for the
            // record handed to the customer center.
            followRecord.setUserId(reqDto.getUserId());
            centerService.pushFollowRecord(followRecord, remark, operatorName);

            //开通了crm并且是跟进记录,更新leads
            if (followRecordType.getValue() == FollowRecordType.FOLLOW_INFO.getValue() &&
                    scrmBizService.isOpenCrm(followRecord.getBizId())) {
                crmLeadsService.updateLeadsToFollowed(followRecord.getBizId(), followRecord.getWeworkContactId());
            }
        } else {
            // Also reached for types with no builder, not only when old and new values match.
            log.info("saveFollowRecord,修改的前后信息相同");
        }
    }

    /**
     * Creates an appointment notice only when the follow info has an appointment time and the
     * request has a non-blank customer number. Otherwise it does nothing.
     */
    private void saveNotice(FollowReqDto reqDto) {
        FollowInfo followInfo = reqDto.getFollowInfo();

        if (followInfo.getAppointmentTime() != null && !StringUtils.isBlank(reqDto.getCustomerNum())) {
            Date appointmentTime = followInfo.getAppointmentTime();
            AddNoticeReq addNoticeReq = new AddNoticeReq();
            // The business id and the receiving user come from the login context, not from reqDto.
            // The notice therefore goes to the logged-in user even if reqDto.operatorId names
            // someone else.
            CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
            addNoticeReq.setNoticeTime(appointmentTime);
            addNoticeReq.setBizId(currentUserInfo.getBizId());
            addNoticeReq.setType(NoticeType.CRM_APPOINTMENT.getType());
            addNoticeReq.setReceiveUserId(LoginUtils.getCurrentUserId());
            addNoticeReq.setCustomerNum(reqDto.getCustomerNum());

            NoticeExtendParam noticeExtendParam = new NoticeExtendParam();
            // The contact id travels in the extend parameters so the notice can point back to the
            // customer.
            noticeExtendParam.setContactId(reqDto.getContactId());
            addNoticeReq.setNoticeExtendParam(noticeExtendParam);

            noticeService.addNotice(addNoticeReq);
        }

    }

    /**
     * 保存最后一次跟进的记录
     */
    private void saveLastFollow(FollowRecord followRecord) {
        // Builds a last-follow snapshot from the stored record: its id, type, contact and creator.
        WeworkUserLastFollow lastFollow = new WeworkUserLastFollow();
        lastFollow.setBizId(followRecord.getBizId());
        lastFollow.setCorpId(followRecord.getCorpId());
        lastFollow.setWeworkUserNum(followRecord.getWeworkUserNum());
        lastFollow.setContactId(followRecord.getWeworkContactId());
        lastFollow.setType(followRecord.getType());
        // The last follow time is the record's own create time. The entry's createTime on the next
        // lines is a fresh timestamp taken when it is saved.
        lastFollow.setLastFollowTime(followRecord.getCreateTime());
        lastFollow.setFollowRecordId(followRecord.getId());
        lastFollow.setCreateBy(followRecord.getCreateBy());
        lastFollow.setCreateTime(new Date());
        weworkUserLastFollowMapper.save(lastFollow);
    }


    /**
     * 编辑客户信息
     */
    private String buildEditContactInfoContent(CustomerBaseInfo customerBaseInfo) {
        // Builds one line per changed field: name, region, phones, description and gender. If none
        // changed, it returns an empty string and the caller stores nothing.
        StringBuilder stringBuilder = new StringBuilder();
        String oldRemarkName = customerBaseInfo.getOldRemarkName();
        String newRemarkName = customerBaseInfo.getNewRemarkName();
        appendContent("【客户名称】:", stringBuilder, oldRemarkName, newRemarkName);

        String oldRegionId = customerBaseInfo.getOldRegion();
        String newRegionId = customerBaseInfo.getNewRegion();
        // Region ids are compared by their full names. Two different ids that resolve to the same
        // name therefore produce no line.
        String oldRg = areaService.getFullName(oldRegionId);
        String newRg = areaService.getFullName(newRegionId);
        appendContent("【地区】:", stringBuilder, oldRg, newRg);


        Set<String> oldRemarkMobiles = customerBaseInfo.getOldRemarkMobiles();
        Set<String> newRemarkMobiles = customerBaseInfo.getNewRemarkMobiles();
        // Null stays when a set is null or empty, so appendContent treats that side as blank and
        // writes 新增 or 删除. For example, {"138","139"} joins in set iteration order, such as
        // "138,139".
        String oldMobile = null;
        String newMobile = null;
        if (CollectionUtils.isNotEmpty(oldRemarkMobiles)) {
            oldMobile = StringUtils.join(oldRemarkMobiles.toArray(), ARRAY_SEPARATOR);
        }
        if (CollectionUtils.isNotEmpty(newRemarkMobiles)) {
            newMobile = StringUtils.join(newRemarkMobiles.toArray(), ARRAY_SEPARATOR);
        }
        appendContent("【手机号】:", stringBuilder, oldMobile, newMobile);

        String oldDescription = customerBaseInfo.getOldDescription();
        String newDescription = customerBaseInfo.getNewDescription();
        appendContent("【描述】:", stringBuilder, oldDescription, newDescription);

        // Null genders map to the unknown label on both sides. An unknown old and new gender then
        // compares equal and adds no line.
        String oldGender = getGenderInfo(customerBaseInfo.getOldGender());
        String newGender = getGenderInfo(customerBaseInfo.getNewGender());
        appendContent("【性别】:", stringBuilder, oldGender, newGender);

        return stringBuilder.toString();
    }

    /**
     * Maps 1 and 2 to the two gender labels, and null or any other number to 未知. Changing from 0
     * to 3 therefore shows no change.
     */
    private String getGenderInfo(Integer gender) {
        if (gender == null) {
            return "未知";
        }
        String genderInfo = "";
        if (gender == 1) {
            genderInfo = "男";
        } else if (gender == 2) {
            genderInfo = "女";
        } else {
            genderInfo = "未知";
        }
        return genderInfo;
    }

    /**
     * 更新客户阶段
     */
    private String buildUpdateStageInfoContent(CustomerStageInfo customerStageInfo) {
        // Describes a stage change as one line. Stage and reason ids are resolved to their display
        // text before comparing.
        Long oldStageId = customerStageInfo.getOldStageId();
        Long newStageId = customerStageInfo.getNewStageId();
        Long oldStageReasonId = customerStageInfo.getOldStageReasonId();
        Long newStageReasonId = customerStageInfo.getNewStageReasonId();
        String oldRemark = customerStageInfo.getOldRemark();
        String newRemark = customerStageInfo.getNewRemark();
        StringBuilder stringBuilder = new StringBuilder();
        // Returns empty early when the stage, reason and remark are all unchanged under isSame,
        // which is null-safe.
        if (isSame(oldStageId, newStageId) && isSame(oldStageReasonId, newStageReasonId) && isSame(oldRemark, newRemark)) {
            return stringBuilder.toString();
        }

        // Holds at most two ids. When the old stage equals the new one, the set collapses them
        // into a single lookup.
        Set<Long> stageIds = Sets.newHashSet();
        if (Objects.nonNull(oldStageId)) {
            stageIds.add(oldStageId);
        }
        if (Objects.nonNull(newStageId)) {
            stageIds.add(newStageId);
        }
        List<CustomerStage> customerStages = customerStageMapper.selectByIds(stageIds);
        // Stays null when no stage is found. The checks below guard against this, so a missing
        // stage yields an empty side.
        Map<Long, CustomerStage> id2StageMap = null;
        if (CollectionUtils.isNotEmpty(customerStages)) {
            // Collectors.toMap throws IllegalStateException if the mapper returns two rows with
            // the same id.
            id2StageMap = customerStages.stream().collect(Collectors.toMap(CustomerStage::getId, Function.identity()));
        }

        Set<Long> stageReasonIds = Sets.newHashSet();
        if (Objects.nonNull(oldStageReasonId)) {
            stageReasonIds.add(oldStageReasonId);
        }
        if (Objects.nonNull(newStageReasonId)) {
            stageReasonIds.add(newStageReasonId);
        }
        List<CustomerStageReason> customerStageReasons = customerStageReasonMapper.selectByIds(stageReasonIds);
        Map<Long, CustomerStageReason> reasonId2StageReasonMap = null;
        if (CollectionUtils.isNotEmpty(customerStageReasons)) {
            reasonId2StageReasonMap = customerStageReasons.stream().collect(Collectors.toMap(CustomerStageReason::getId, Functions.identity()));
        }

        StringBuilder oldStageVal = new StringBuilder();
        StringBuilder newStageVal = new StringBuilder();
        // A stage id that was not found leaves its side of the text empty.
        if (Objects.nonNull(oldStageId) && id2StageMap != null && id2StageMap.get(oldStageId) != null) {
            CustomerStage customerStage = id2StageMap.get(oldStageId);
            // Stages of type 1 show only their stage value, ignoring reason and remark. Other
            // stages show the name, then the reason and remark in full-width brackets. For
            // example, name "流失", reason "价格" and remark "再联系" give 流失（价格，备注：再联系）.
            if (customerStage.getType() == 1) {
                oldStageVal.append(customerStage.getStageValue());
            } else {
                oldStageVal.append(customerStage.getStageName());
                if (Objects.nonNull(oldStageReasonId) && reasonId2StageReasonMap != null && reasonId2StageReasonMap.get(oldStageReasonId) != null) {
                    String reason = reasonId2StageReasonMap.get(oldStageReasonId).getReason();
                    oldStageVal.append('（').append(reason);
                }
                if (StringUtils.isNotBlank(oldRemark)) {
                    oldStageVal.append("，备注：").append(oldRemark);
                }
                if (Objects.nonNull(oldStageReasonId)) {
                    oldStageVal.append('）');
                }
            }
        }

        if (Objects.nonNull(newStageId) && id2StageMap != null && id2StageMap.get(newStageId) != null) {
            CustomerStage customerStage = id2StageMap.get(newStageId);
            if (customerStage.getType() == 1) {
                newStageVal.append(customerStage.getStageValue());
            } else {
                newStageVal.append(customerStage.getStageName());
                if (Objects.nonNull(newStageReasonId) && reasonId2StageReasonMap != null && reasonId2StageReasonMap.get(newStageReasonId) != null) {
                    String reason = reasonId2StageReasonMap.get(newStageReasonId).getReason();
                    newStageVal.append('（').append(reason);
                }

                if (StringUtils.isNotBlank(newRemark)) {
                    newStageVal.append("，备注：").append(newRemark);
                }
                if (Objects.nonNull(newStageReasonId)) {
                    newStageVal.append('）');
                }
            }
        }
        // The rendered strings are compared, not the ids. If only the remark changed on a type-1
        // stage, both sides render alike and no line is added, even though the early return did
        // not fire.
        appendContent("【客户阶段】:", stringBuilder, oldStageVal.toString(), newStageVal.toString());
        return stringBuilder.toString();
    }

    /**
     * 修改跟进进度、阶段
     */
    private String buildFollowInfoContent(FollowInfo followInfo) {
        // Combines the stage line, the tag line and a follow-note line, in that order.
        StringBuilder stringBuilder = new StringBuilder();
        // The follow info is reshaped into the same stage and tag inputs used by the dedicated
        // update types, so the text format matches theirs.
        CustomerStageInfo customerStageInfo = followInfo.convert2StageInfo();
        String stage = buildUpdateStageInfoContent(customerStageInfo);
        if (StringUtils.isNotBlank(stage)) {
            stringBuilder.append(stage);
        }

        CustomerTagInfo customerTagInfo = followInfo.convert2TagInfo();
        String tag = buildEditContactTagContent(customerTagInfo);
        if (StringUtils.isNotBlank(tag)) {
            stringBuilder.append(tag);
        }

        if (StringUtils.isNotBlank(followInfo.getRemark())) {
            // A non-blank remark always adds a line. A follow with a note is therefore saved even
            // when stage and tags did not change.
            stringBuilder.append("【跟进记录】: ").append(followInfo.getRemark()).append(CHANGE_ROW);
        }
        return stringBuilder.toString();
    }


    /**
     * 修改客户标签
     */
    private String buildEditContactTagContent(CustomerTagInfo customerTagInfo) {
        // Tag names are joined with "/", for example tags A and B become "A/B". An empty or null
        // list stays null, which counts as blank.
        List<CorpTagDto> oldTags = customerTagInfo.getOldTags();
        List<CorpTagDto> newTags = customerTagInfo.getNewTags();
        String oldTagNames = null;
        String newTagNames = null;
        if (CollectionUtils.isNotEmpty(oldTags)) {
            oldTagNames = StringUtils.join(oldTags.stream().map(CorpTagDto::getTagName).collect(Collectors.toList()).toArray(), "/");
        }

        if (CollectionUtils.isNotEmpty(newTags)) {
            newTagNames = StringUtils.join(newTags.stream().map(CorpTagDto::getTagName).collect(Collectors.toList()).toArray(), "/");
        }
        StringBuilder stringBuilder = new StringBuilder();
        // The change test compares the tag lists through List.equals on the tag objects, not the
        // joined names. The line is written with an empty head, so it has no field label.
        if (!isSame(oldTags, newTags)) {
            appendContent("", stringBuilder, oldTagNames, newTagNames);
        }
        return stringBuilder.toString();
    }

    /**
     * 修改跟进人
     */
    private String buildTransferContactContent(AllocateInfo allocateInfo, String corpId) {
        // Both getters return user numbers. Each is turned into a wework user id, and those ids
        // are then used for the name lookup.
        String handoverUserNum = allocateInfo.getHandoverUserId();
        String handoverUserId = weworkUserMapper.queryWeworkUserIdByNum(handoverUserNum);
        String takeoverUserNum = allocateInfo.getTakeoverUserId();
        String takeoverUserId = weworkUserMapper.queryWeworkUserIdByNum(takeoverUserNum);

        // One query fetches both names. If handover and takeover resolve to the same id, the set
        // holds it once.
        Map<String, String> weworkUserNameMap = weworkUserMapper.queryWeworkUserNameMap(corpId, Sets.newHashSet(handoverUserId, takeoverUserId));
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("由「");
        String handoverUserName = weworkUserNameMap.get(handoverUserId);
        String takeoverUserName = weworkUserNameMap.get(takeoverUserId);
        // An unknown name is appended as the text "null" by StringBuilder. The transfer text is
        // never blank, so a transfer always saves a record.
        stringBuilder.append(handoverUserName).append("」转交给「").append(takeoverUserName).append('」');
        return stringBuilder.toString();
    }


    /**
     * Null-safe equality: two nulls are the same, one null is not, and otherwise equals decides.
     * For example, isSame("a", null) is false and isSame(null, null) is true.
     */
    private boolean isSame(Object oldValue, Object newValue) {
        if (Objects.isNull(oldValue) && Objects.isNull(newValue)) {
            return true;
        }
        if (Objects.nonNull(oldValue)) {
            return oldValue.equals(newValue);
        }
        return false;
    }

    /**
     * Copies the ids, type, operator and content into a new record. The whole request is also kept
     * as JSON in params.
     */
    private FollowRecord buildFollowRecord(FollowReqDto reqDto, String content) {
        FollowRecord followRecord = new FollowRecord();
        followRecord.setBizId(reqDto.getBizId());
        followRecord.setCorpId(reqDto.getCorpId());
        followRecord.setWeworkUserNum(reqDto.getWeworkUserNum());
        followRecord.setWeworkContactId(reqDto.getContactId());
        followRecord.setType(reqDto.getType());
        followRecord.setContent(content);
        followRecord.setCreateBy(reqDto.getOperatorId());
        // This time also becomes the last follow time in saveLastFollow.
        followRecord.setCreateTime(new Date());
        followRecord.setParams(JsonUtil.toStr(reqDto));
        return followRecord;
    }

    /**
     * Writes head plus a change line, or nothing. It skips the line when the values are equal, or
     * when both are blank, such as "" versus null. A blank old value gives 新增"new", a blank new
     * value gives 删除"old", and otherwise it writes old -> new. For example, ("【性别】:", "男", "女")
     * appends "【性别】:男 -> 女\n".
     */
    private void appendContent(String head, StringBuilder sb, String oldVal, String newVal) {
        if (isSame(oldVal, newVal) || StringUtils.isAllBlank(oldVal, newVal)) {
            return;
        }

        sb.append(head);
        if (StringUtils.isBlank(oldVal)) {
            sb.append("新增").append('"').append(newVal).append('"');
        } else if (StringUtils.isBlank(newVal)) {
            sb.append("删除").append('"').append(oldVal).append('"');
        } else {
            sb.append(oldVal).append(MID_SEPARATOR).append(newVal);
        }
        sb.append(CHANGE_ROW);
    }


}
