/*
 * Stores each business's order-payment notification settings as one JSON list under the
 * ORDER_PAY_NOTIFY setting name, through SettingService. setConfig serialises the whole submitted
 * list. getConfig parses it back, turns target numbers into user names and adds default entries
 * for any of the three known notify types that is missing. notifyConfigList scans the stored lists
 * of all businesses for an open NO_PAY entry.
 */
package com.syrizo.scrm.common.service;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.enums.OrderNotifyTargetType;
import com.syrizo.scrm.common.enums.OrderNotifyType;
import com.syrizo.scrm.common.enums.SettingEnum;
import com.syrizo.scrm.common.service.dto.NotificationConfigDto;
import com.syrizo.scrm.common.service.dto.req.SettingReqDto;
import com.syrizo.scrm.common.service.dto.resp.SettingRespDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.system.entity.Setting;
import com.syrizo.scrm.dal.system.mapper.SettingMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
public class NotificationSettingServiceImpl implements NotificationSettingService {

    private static final Logger log = LoggerFactory.getLogger(NotificationSettingServiceImpl.class);
    @Autowired
    private SettingService settingService;
    @Autowired
    private SettingMapper settingMapper;
    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Override
    @Transactional
    public void setConfig(List<NotificationConfigDto> params) {
        // The business comes from the logged-in user; entries that already carry a bizId keep it.
        Long bizId = LoginUtils.getCurrentUserBizId();
        // 给biz_id 赋值
        for (NotificationConfigDto param : params) {
            param.validate();
            if (param.getBizId() == null) {
                param.setBizId(bizId);
            }
        }
        // The whole list becomes one JSON setting value.
        String settingValue = JacksonUtil.obj2Str(params);
        SettingReqDto settingReqDto = new SettingReqDto();
        settingReqDto.setParamName(SettingEnum.ORDER_PAY_NOTIFY.getName());
        settingReqDto.setParamValue(settingValue);
        SettingRespDto respDto = settingService.modSetting(settingReqDto);
        // BusinessException is unchecked here, since the method declares no throws, so throwing it
        // rolls back the transaction under Spring's default rule.
        if (respDto == null) {
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "配置保存失败");
        }
        log.info("save success notify config:{}", respDto);
    }

    @Override
    public List<NotificationConfigDto> getConfig(Long bizId) {
        List<NotificationConfigDto> result = new ArrayList<>();
        // Null when nothing is stored, which leaves result empty and typeSet null, so all three
        // defaults are added below.
        String params = settingService.getSettingDetail(bizId, SettingEnum.ORDER_PAY_NOTIFY.getName());
        Set<Integer> typeSet = null;
        if (params != null) {
            log.info("get notify config:{}", params);
            try {
                List<NotificationConfigDto> list = JacksonUtil.str2List(params, NotificationConfigDto.class);
                result.addAll(list);
                typeSet = list.stream().map(NotificationConfigDto::getType).collect(Collectors.toSet());
            } catch (IOException e) {
                e.printStackTrace();
                // A parse failure becomes a SYSTEM_ERROR for the caller, whereas notifyConfigList
                // skips settings it cannot read.
                throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, "配置解析异常");
            }
        }
        for (NotificationConfigDto notificationConfigDto : result) {
            if (StringUtils.isNoneBlank(notificationConfigDto.getTargets())) {
                // Targets are comma-separated user numbers, looked up in the logged-in user's corp
                // rather than one taken from bizId, and the names are joined in input order:
                // "u1,u2" with names X and Y gives "X,Y". A number with no name appears as the
                // text null.
                List<String> targetNames = Arrays.stream(notificationConfigDto.getTargets().split(",")).collect(Collectors.toList());
                Map<String, String> numName = weworkUserMapper.queryWeworkUserNameMapByNums(LoginUtils.getCurrentUserCorpId(), targetNames);
                StringBuilder builder = new StringBuilder();
                for (String targetName : targetNames) {
                    builder.append(numName.get(targetName)).append(',');
                }
                // Drops the trailing comma appended after the last name.
                notificationConfigDto.setTargetNames(builder.substring(0, builder.length() - 1));
            }
        }
        if (typeSet == null) {
            typeSet = Collections.emptySet();
        }
        // Missing types get defaults: NO_PAY is built with 0, and the two finish-pay types with 1
        // and target types INVITE and BIND, so the result always holds an entry for each of the
        // three types.
        if (!typeSet.contains(OrderNotifyType.NO_PAY.getValue())) {
            result.add(new NotificationConfigDto(bizId, 0, OrderNotifyType.NO_PAY.getValue()));
        }
        if (!typeSet.contains(OrderNotifyType.MEETING_FINISH_PAY.getValue())) {
            NotificationConfigDto meetingPay = new NotificationConfigDto(bizId, 1, OrderNotifyType.MEETING_FINISH_PAY.getValue());
            meetingPay.setTargetType(OrderNotifyTargetType.INVITE.getValue());
            result.add(meetingPay);
        }
        if (!typeSet.contains(OrderNotifyType.NET_SCHOOL_FINISH_PAY.getValue())) {
            NotificationConfigDto schoolPay = new NotificationConfigDto(bizId, 1, OrderNotifyType.NET_SCHOOL_FINISH_PAY.getValue());
            schoolPay.setTargetType(OrderNotifyTargetType.BIND.getValue());
            result.add(schoolPay);
        }
        return result;
    }

    @Override
    public List<NotificationConfigDto> notifyConfigList() {
        List<NotificationConfigDto> list = new ArrayList<>();
        // Reads the setting rows of all businesses, not of one bizId.
        List<Setting> settings = settingMapper.getListByName(SettingEnum.ORDER_PAY_NOTIFY.getName());
        for (Setting setting : settings) {
            try {
                List<NotificationConfigDto> str2List = JacksonUtil.str2List(setting.getParamValue(), NotificationConfigDto.class);
                for (NotificationConfigDto notificationConfigDto : str2List) {
                    // Only the first NO_PAY entry whose open value is 1 is taken, so each setting
                    // row contributes at most one entry.
                    if (notificationConfigDto.getOpen() == 1 && notificationConfigDto.getType() == OrderNotifyType.NO_PAY.getValue()) {
                        list.add(notificationConfigDto);
                        break;
                    }
                }
            } catch (IOException e) {
                // Unreadable JSON is logged and that row is skipped; the remaining rows are still
                // processed.
                log.info("str2json err {}", setting);
            }
        }
        return list;
    }
}
