package com.syrizo.scrm.meeting.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.IdDto;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.enums.JsMsgType;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.meeting.entity.Meeting;
import com.syrizo.scrm.dal.meeting.entity.MeetingReportMembers;
import com.syrizo.scrm.dal.meeting.entity.MeetingSendDetail;
import com.syrizo.scrm.dal.meeting.entity.MeetingSetting;
import com.syrizo.scrm.dal.meeting.entity.MeetingTag;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.MeetingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingReportMembersMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSendDetailMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingSettingMapper;
import com.syrizo.scrm.dal.meeting.mapper.MeetingTagMapper;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import com.syrizo.scrm.material.dto.request.AddMaterialReqDto;
import com.syrizo.scrm.material.dto.request.MaterialReqDto;
import com.syrizo.scrm.material.dto.request.QueryMaterialReqDto;
import com.syrizo.scrm.material.dto.response.MaterialListRespDto;
import com.syrizo.scrm.material.dto.response.MaterialRespDto;
import com.syrizo.scrm.material.service.MaterialManagerService;
import com.syrizo.scrm.meeting.dto.request.MeetingAddOrModReqDto;
import com.syrizo.scrm.meeting.dto.request.SendMeetingMaterialReqDto;
import com.syrizo.scrm.meeting.service.MeetingService;
import com.syrizo.scrm.service.MeetingCacheService;
import com.syrizo.scrm.service.MeetingCusParamEncryRelService;
import com.syrizo.scrm.service.MeetingUrlCommonService;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;
import com.syrizo.scrm.wework.contact.service.ContactOpService;

import java.io.IOException;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.MapUtils;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class MeetingServiceImpl implements MeetingService {

    private static final Logger log = LoggerFactory.getLogger(MeetingServiceImpl.class);
    
    @Autowired
    private MeetingMapper meetingMapper;
    
    @Autowired
    private MeetingSendDetailMapper meetingSendDetailMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private MeetingSettingMapper meetingSettingMapper;

    @Autowired
    private IdGen idGen;

    @Autowired
    private MeetingTagMapper meetingTagMapper;

    @Autowired
    private MaterialManagerService materialManagerService;

    @Autowired
    private MeetingReportMembersMapper meetingReportMembersMapper;

    @Autowired
    private ParamEncryMapper paramEncryMapper;

    @Autowired
    private ContactOpService contactOpService;

    @Resource
    private MeetingCusParamEncryRelService meetingCusParamEncryRelService;

    @Resource
    private MeetingUrlCommonService meetingUrlCommonService;

    @Resource
    private MeetingCacheService meetingCacheService;

    @Override
    public Map<String, String> sendMeetingMaterial(SendMeetingMaterialReqDto params) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        params.validate();
        Map<String, String> retData = Maps.newHashMap();
        String weworkUserNum = LoginUtils.getCurrentUser().getWeworkUserNum();
        //先查是否已经存在
        MeetingSendDetail detail = meetingSendDetailMapper.querySendDetailByParams(params.getMeetingId(), weworkUserNum,
                params.getWeworkContactId(), "-1");

        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(user.getWeworkUserNum());
        String weworkUserName = weworkUser.getName();

        log.info("sendMeetingMaterial weworkUserName: {}", weworkUserName);

        Date now = new Date();
        if (Objects.isNull(detail)) {
            detail = new MeetingSendDetail();
            detail.setBizId(user.getBizId());
            detail.setContactId(params.getWeworkContactId());
            detail.setCorpId(user.getCorpId());
            detail.setCreateTime(now);
            //发送或者发编码
            if (params.getOperateType() == NumberUtils.INTEGER_ZERO.intValue()) {
                detail.setIsSendMaterial(NumberUtils.INTEGER_ONE);
                detail.setSendMaterialTime(now);
                detail.setSendStatus(NumberUtils.INTEGER_ZERO);
            } else if (params.getOperateType() == NumberUtils.INTEGER_ONE.intValue()){
                detail.setIsSendMaterial(NumberUtils.INTEGER_ZERO);
                detail.setSendStatus(NumberUtils.INTEGER_ONE);
                detail.setSendTime(now);
                detail.setTraceCode(idGen.getNum());
                String meetingInfo = buildAndSaveParamEncry(params.getMeetingId(), NumberUtils.INTEGER_ZERO,
                        params.getWeworkContactId(), detail.getTraceCode());
                //要发送的内容
                retData.put("meetingInfo",meetingInfo);
            }
            detail.setJoinStatus(NumberUtils.INTEGER_ZERO);
            detail.setMeetingId(params.getMeetingId());
            detail.setSendType(params.getSendType());
            //非任务发送，任务编号写-1
            detail.setTaskNum("-1");
            detail.setUpdateTime(now);

            detail.setWeworkUserNum(user.getWeworkUserNum());
            log.info("sendMeetingMaterial.params:{}, insert record:{}", params, detail);
            meetingSendDetailMapper.insert(detail);
        } else {
            if (params.getOperateType() == NumberUtils.INTEGER_ZERO.intValue()) {
                detail.setIsSendMaterial(NumberUtils.INTEGER_ONE);
                detail.setSendMaterialTime(now);
            } else if (params.getOperateType() == NumberUtils.INTEGER_ONE.intValue()) {
                detail.setSendStatus(NumberUtils.INTEGER_ONE);
                detail.setSendTime(now);
                if (StringUtils.isBlank(detail.getTraceCode())) {
                    detail.setTraceCode(idGen.getNum());
                    String meetingInfo = buildAndSaveParamEncry(params.getMeetingId(), NumberUtils.INTEGER_ZERO,
                            params.getWeworkContactId(), detail.getTraceCode());
                    //要发送的内容
                    retData.put("meetingInfo",meetingInfo);
                } else {
                    Meeting meeting = meetingMapper.queryById(user.getBizId(), user.getCorpId(), params.getMeetingId());
                    Preconditions.checkArgument(Objects.nonNull(meeting), "会议不存在");
                    MeetingSetting meetingSetting = meetingSettingMapper.getSetting(user.getBizId());
                    Preconditions.checkArgument(Objects.nonNull(meetingSetting), "没有配置百家云直播参数，请联系企微管理员");

                    String mInfo = meeting.getMeetingInfo();
                    if (meeting.getMeetingInfo().contains("{成员昵称}")){
                        mInfo = meeting.getMeetingInfo().replace("{成员昵称}",weworkUserName);
                    }
                    String meetingInfo = getMeetingChannelUrl(mInfo, detail.getTraceCode());
                    //开启直播带货时替换为授权链接
                    if (meeting.getLiveDeliverySwitch() == 1) {
                        String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null,
                                meeting.getNum(), weworkUser.getNum(), false, meeting.getRoomId(), meeting.getMeetingUrl(),
                                meeting.getLiveDeliveryAuthMode());
                        meetingInfo = meetingInfo.replace(meeting.getMeetingUrl(), wechatAuthMeetingCommerceUrl);

                        try {
                            meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUser.getNum(), meeting.getEndTime(), user.getId());
                        } catch (Exception e) {
                            log.error("setInviteUserId error", e);
                        }
                    }
                    if (StringUtils.isNotBlank(meetingInfo)) {
                        retData.put("meetingInfo", meetingInfo);
                    }
                }
            }
            detail.setUpdateTime(now);
            meetingSendDetailMapper.updateByPrimaryKey(detail);
        }
        return retData;
    }

    String buildAndSaveParamEncry(long meetingId, long channelId, String weworkContactId, String traceCode) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        ParamEncry param = new ParamEncry();
        Date now = new Date();
        Meeting meeting = meetingMapper.queryById(user.getBizId(), user.getCorpId(), meetingId);
        Preconditions.checkArgument(Objects.nonNull(meeting), "会议不存在");
        MeetingSetting meetingSetting = meetingSettingMapper.getSetting(user.getBizId());
        Preconditions.checkArgument(Objects.nonNull(meetingSetting), "没有配置百家云直播参数，请联系企微管理员");

        param.setCreateTime(now);
        param.setNum(traceCode);

        WeworkUser weworkUser = weworkUserMapper.queryWeworkUserByNum(user.getWeworkUserNum());
        String weworkUserName = weworkUser.getName();

        log.info("sendMeetingMaterial weworkUserName: {}", weworkUserName);

        param.setType(NumberUtils.INTEGER_ONE);
        MeetingParams mp = new MeetingParams(meeting.getId(), "-1", user.getWeworkUserNum(), weworkContactId, -1, channelId);
        param.setParams(JacksonUtil.obj2Str(mp));
        paramEncryMapper.insert(param);
        log.info("buildParamEncryList.meeting:{}, channelId:{}, param:{}", meeting, channelId, param);

        String mInfo = meeting.getMeetingInfo();
        if (meeting.getMeetingInfo().contains("{成员昵称}")){
            mInfo = meeting.getMeetingInfo().replace("{成员昵称}",weworkUserName);
        }
        String meetingInfo = getMeetingChannelUrl(mInfo, traceCode);

        //开启直播带货时替换为授权链接
        if (meeting.getLiveDeliverySwitch() == 1) {
            String wechatAuthMeetingCommerceUrl = meetingUrlCommonService.getMeetingAuthUrl(meeting.getBizId(), null,
                    meeting.getNum(), weworkUser.getNum(), false, meeting.getRoomId(), meeting.getMeetingUrl(),
                    meeting.getLiveDeliveryAuthMode());
            meetingInfo = meetingInfo.replace(meeting.getMeetingUrl(), wechatAuthMeetingCommerceUrl);

            try {
                meetingCacheService.setInviteUserId(meeting.getBizId(), weworkUser.getNum(), meeting.getEndTime(), user.getId());
            } catch (Exception e) {
                log.error("meetingCacheService,setInviteUserId error", e);
            }

            try {
                //根据邀约人与联系人的unionid,关联会议id与邀约人、unionid的关系
                WeworkContact weworkContact = weworkContactMapper.queryWeworkContact(meeting.getBizId(),
                        meeting.getCorpId(), weworkContactId);
                if (weworkContact != null && StringUtils.isNotBlank(weworkContact.getUnionid())) {
                    meetingCacheService.setMeetingParamWhenSidebarGenInvite(meeting.getBizId(), meeting.getId(),
                            weworkContact.getUnionid(), param, meeting.getEndTime());
                }
            } catch (Exception e) {
                log.error("meetingCacheService,setMeetingParamWhenSidebarGenInvite error", e);
            }

        }

        meetingCusParamEncryRelService.insertWhenInsertParamEncry(meeting.getBizId(), traceCode, meeting.getId(),
                weworkContactId, channelId);
        getAndSetMeetingTags(meeting.getNum(), weworkContactId);
        return meetingInfo;
    }

    void getAndSetMeetingTags(String meetingId, String weworkContactId) {
        CurrentUserInfo user = LoginUtils.getCurrentUser();
        long bizId = user.getBizId();
        String corpId = user.getCorpId();
        List<MeetingTag> tags = meetingTagMapper.queryByMeetingIdAndType(meetingId, bizId, corpId, NumberUtils.INTEGER_ZERO);
        if (CollectionUtils.isNotEmpty(tags)) {
            List<String> addTags = tags.stream().map(MeetingTag::getTagId).collect(Collectors.toList());
            ModifyTagDto params = new ModifyTagDto();
            params.setBizId(bizId);
            params.setCorpId(corpId);
            params.setWeworkUserId(user.getWeworkUserId());
            params.setContactId(weworkContactId);
            params.setAddTagIds(addTags);
            log.info("getAndSetMeetingTags: 打标签:{}", params);
            contactOpService.modifyTag(params);
        }
    }

    /**
     * 获取邀约链接，将编码填入 customstr 参数
     */
    String getMeetingChannelUrl(String meetingInfo, String encryNum) {
        if (StringUtils.isNotBlank(meetingInfo)) {
            if (meetingInfo.contains("&${customstr}")) {
                meetingInfo = meetingInfo.replace("${customstr}", "customstr=" + encryNum);
            } else if (meetingInfo.contains("${customstr}")) {
                meetingInfo = meetingInfo.replace("${customstr}", "&customstr=" + encryNum);
            }
        }

        return meetingInfo;
    }

    @Override
    public List<UniformMsgDto> getMaterialDetail(IdDto params) {
        log.info("getMaterialDetail,params:{}", params);
        params.validateParams();
        Long meetingId = params.getId();
        Meeting meeting = meetingMapper.selectByPrimaryKey(meetingId);
        if (Objects.isNull(meeting)) {
            log.warn("根据会议id:{}未查询到记录", meetingId);
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "会议id不合法");
        }
        if (StringUtils.isBlank(meeting.getInviteContent())) {
            log.info("会议:{}未设置宣传材料", meetingId);
            return Collections.emptyList();
        }
        List<UniformMsgDto> msgDtos;
        try {
            msgDtos = JacksonUtil.str2List(meeting.getInviteContent(), UniformMsgDto.class);
            if (CollectionUtils.isEmpty(msgDtos)) {
                return Collections.emptyList();
            }
        } catch (IOException ex) {
            log.error("转换素材异常:", ex);
            return Collections.emptyList();
        }
        //过滤会议的链接
        msgDtos = msgDtos.stream().filter(uniformMsgDto -> !uniformMsgDto.getMsgType().equals(JsMsgType.MEETING.getValue())).collect(Collectors.toList());
        if(CollectionUtils.isEmpty(msgDtos)){
            return msgDtos;
        }
        // step2:查询素材库里该会议的素材
        List<QueryMaterialReqDto> reqDtos = Lists.newArrayList();
        QueryMaterialReqDto queryMaterialReqDto = new QueryMaterialReqDto();
        reqDtos.add(queryMaterialReqDto);
        queryMaterialReqDto.setFkId(meetingId);
        //会议类型
        queryMaterialReqDto.setFkType(2);
        List<MaterialListRespDto> materialListRespDtos = materialManagerService.query(meeting.getBizId(), meeting.getCorpId(), reqDtos);
        Map<Long, MaterialListRespDto> materialMap = null;
        if (org.apache.commons.collections4.CollectionUtils.isNotEmpty(materialListRespDtos)) {
            materialMap = materialListRespDtos.stream().collect(Collectors.toMap(MaterialListRespDto::getFkId, a -> a));
        }

        // step3:按文件地址索引素材库里的素材
        Map<String, MaterialRespDto> url2MediaDto = Maps.newHashMap();
        if (org.apache.commons.collections4.MapUtils.isNotEmpty(materialMap)) {
            MaterialListRespDto materialListRespDto = materialMap.get(meetingId);
            url2MediaDto = materialListRespDto.getMaterialReqDtoList().stream().collect(Collectors.toMap(MaterialRespDto::getFileUrl, Function.identity()));
        }
        // step4:文件、视频、图片从素材库补充mediaId和过期时间
        for (UniformMsgDto msgDto : msgDtos) {
            switch (JsMsgType.get(msgDto.getMsgType())) {
                case FILE:
                case VIDEO:
                case IMAGE:
                    String url = msgDto.getFile().getFileUrl();
                    if (url2MediaDto.containsKey(url)) {
                        MaterialRespDto materialRespDto = url2MediaDto.get(url);
                        msgDto.setMediaId(materialRespDto.getMediaId());
                        msgDto.setExpireTime(materialRespDto.getExpireTime());
                    }
                    break;
            }
        }

        return msgDtos;
    }

    private void addSaveMaterial(MeetingAddOrModReqDto reqDto, Meeting meeting){
        // 将素材内容保存到素材库
        if (CollectionUtils.isEmpty(reqDto.getContentList())) {
            return;
        }
        List<MaterialReqDto> materialReqDtos = reqDto.getContentList().stream()
                .filter(a -> a.getFile() != null && StringUtils.isNotBlank(a.getFile().getFileUrl()))
                .map(a -> {
                    MaterialReqDto materialReqDto = new MaterialReqDto();
                    // 消息类型
                    materialReqDto.setType(a.getMsgType());
                    materialReqDto.setFileUrl(a.getFile().getFileUrl());
                    materialReqDto.setFileName(a.getFile().getFileName());
                    return materialReqDto;
                }).collect(Collectors.toList());

        if (CollectionUtils.isNotEmpty(materialReqDtos)) {
            AddMaterialReqDto addMaterialReqDto = new AddMaterialReqDto();
            addMaterialReqDto.setFkId(meeting.getId());
            //会议类型
            addMaterialReqDto.setFkType(2);
            addMaterialReqDto.setStartTime(new Date());
            addMaterialReqDto.setEndTime(meeting.getEndTime());
            addMaterialReqDto.setMaterialReqDtoList(materialReqDtos);
            materialManagerService.add(addMaterialReqDto);
        }

    }

    private void batchInsertMeetingReportMembers(List<String> weworkUserNums, Meeting meeting, CurrentUserInfo currentUserInfo) {
        if (CollectionUtils.isEmpty(weworkUserNums)) {
            return;
        }
        List<MeetingReportMembers> meetingReportMembers = Lists.newArrayList();
        for (String weworkUserNum : weworkUserNums) {
            MeetingReportMembers meetingReportMember = new MeetingReportMembers();
            meetingReportMember.setBizId(currentUserInfo.getBizId());
            meetingReportMember.setCorpId(currentUserInfo.getCorpId());
            meetingReportMember.setCreateBy(currentUserInfo.getId());
            meetingReportMember.setUpdateBy(currentUserInfo.getId());
            meetingReportMember.setCreateTime(new Date());
            meetingReportMember.setUpdateTime(new Date());
            meetingReportMember.setWeworkUserNum(weworkUserNum);
            meetingReportMember.setMeetingId(meeting.getId());
            meetingReportMember.setIsDeleted(NumberUtils.INTEGER_ZERO);
            meetingReportMembers.add(meetingReportMember);
        }
        if(CollectionUtils.isNotEmpty(meetingReportMembers)){
            meetingReportMembersMapper.batchInsert(meetingReportMembers);
        }
    }
    /**
     * 更新会议通知成员
     */
    private void modMeetingReportMembers(List<String> weworkUserNums, Meeting meeting, CurrentUserInfo currentUserInfo) {
        //外部会议先删除原有的通知成员
        if(MeetingType.EXTERNAL_MEETING.getValue()==meeting.getType().intValue()){
            meetingReportMembersMapper.delByMeetingId(meeting.getId(), currentUserInfo.getId());
        }
        //有成员时重新插入
        if(CollectionUtils.isNotEmpty(weworkUserNums)){
            batchInsertMeetingReportMembers(weworkUserNums, meeting,currentUserInfo);
        }
    }


}
