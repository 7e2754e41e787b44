/*
 * Stores parameter objects as JSON rows under a freshly generated num, hands that num back as a
 * short reference, and later loads or rewrites the JSON by num. Meeting params are written with
 * type 1 and returned as "&customstr=" plus the num, a fragment for appending to a query string.
 * Order-detail and playback params use type values from ParamEncryTypeEnum and return the bare
 * num. Only external-meeting params are validated before being stored or updated; other meeting
 * types are stored unchecked.
 */
package com.syrizo.scrm.common.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.common.utils.JsonUtil;
import com.syrizo.scrm.common.enums.MeetingType;
import com.syrizo.scrm.common.enums.ParamEncryTypeEnum;
import com.syrizo.scrm.common.service.ParamEncryService;
import com.syrizo.scrm.common.service.dto.MeetingParams;
import com.syrizo.scrm.common.service.dto.OrderDetailParam;
import com.syrizo.scrm.common.service.dto.resp.MeetingEncryRespDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.meeting.entity.ParamEncry;
import com.syrizo.scrm.dal.meeting.mapper.ParamEncryMapper;

import java.io.IOException;
import java.util.Date;
import java.util.List;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ParamEncryServiceImpl implements ParamEncryService {

    private static final Logger log = LoggerFactory.getLogger(ParamEncryServiceImpl.class);

    @Autowired
    private ParamEncryMapper paramEncryMapper;

    @Autowired
    private IdGen idGen;


    @Override
    public String encryMeetingParam(MeetingParams params) {
        log.info("encryMeetingParam, params:{}", params);
        // Only EXTERNAL_MEETING params are validated, matched by comparing the int value.
        if(params.getMeetingType() == MeetingType.EXTERNAL_MEETING.getValue()){
            //外呼,属性验证
            params.validateParams();
        }
        String paramsJsonStr = JsonUtil.toStr(params);
        String num = idGen.getNum();
        ParamEncry paramEncry = new ParamEncry();
        paramEncry.setNum(num);
        paramEncry.setParams(paramsJsonStr);
        // Type 1 is the only type getMeetingParamsByNum reads back.
        paramEncry.setType(NumberUtils.INTEGER_ONE);
        paramEncry.setCreateTime(new Date());
        paramEncryMapper.insertSelective(paramEncry);
        // The returned fragment is meant to be appended to a URL, and its num is the key for
        // getMeetingParamsByNum.
        return "&customstr=" + num;
    }

    @Override
    public List<MeetingEncryRespDto> batchGenerateEncryMeetingParam(List<MeetingParams> paramsList) {
        log.info("batchGenerateEncryMeetingParam, paramsList:{}", paramsList);
        if (CollectionUtils.isEmpty(paramsList)) {
            return Lists.newArrayList();
        }
        // All items are validated before any row is built, so a single failing item stops the
        // whole batch before anything is inserted.
        paramsList.forEach(a -> {
            //批量生成, 仅校验外呼
            if (a.getMeetingType() == MeetingType.EXTERNAL_MEETING.getValue()) {
                a.validateParams();
            }
        });
        List<MeetingEncryRespDto> resultList = Lists.newArrayList();
        List<ParamEncry> list = Lists.newArrayList();
        for (MeetingParams meetingParams : paramsList) {
            String paramsJsonStr = JsonUtil.toStr(meetingParams);
            String num = idGen.getNum();
            ParamEncry paramEncry = new ParamEncry();
            paramEncry.setNum(num);
            paramEncry.setParams(paramsJsonStr);
            paramEncry.setType(NumberUtils.INTEGER_ONE);
            paramEncry.setCreateTime(new Date());
            list.add(paramEncry);
            // Response items follow the input order, and each pairs its params with its own
            // reference.
            MeetingEncryRespDto item = new MeetingEncryRespDto(meetingParams);
            item.setEncryParam("&customstr=" + num);
            resultList.add(item);
        }
        // All rows go in one batchInsert call instead of one insert per item.
        if(CollectionUtils.isNotEmpty(list)){
            paramEncryMapper.batchInsert(list);
        }
        return resultList;
    }

    @Override
    public MeetingParams getMeetingParamsByNum(String num) {
        log.info("getMeetingParamsByNum,num:{}", num);
        // Returns null without a query for a blank num. It also returns null when no row exists or
        // the JSON fails to parse, so callers must handle null.
        if (StringUtils.isBlank(num)) {
            return null;
        }
        // The lookup is restricted to type 1 rows, those written by the two meeting methods above.
        String params = paramEncryMapper.getParamsByTypeAndNum(NumberUtils.INTEGER_ONE, num);
        if (StringUtils.isBlank(params)) {
            log.warn("根据参数num:{}未获取到记录", num);
            return null;
        }
        try {
            MeetingParams meetingParams = JacksonUtil.str2Obj(params, MeetingParams.class);
            return meetingParams;
        } catch (IOException ex) {
            log.error("params:{}转成MeetingParams对象异常:", params, ex);
            return null;
        }
    }

    @Override
    public void updateMeetingParam(String num, MeetingParams params) {
        // Rewrites the JSON of an existing row by num; the num and type stay as they were.
        if(params.getMeetingType() == MeetingType.EXTERNAL_MEETING.getValue()){
            //外呼,属性验证
            params.validateParams();
        }
        String paramsJsonStr = JsonUtil.toStr(params);
        paramEncryMapper.updateParamsByNum(num, paramsJsonStr);
    }

    @Override
    public String encryMeetingOrderDetailParam(OrderDetailParam params) {
        log.info("encryMeetingOrderDetailParam params:{}",params);

        // orderId is required; Preconditions throws IllegalArgumentException with this message
        // when it is null.
        Preconditions.checkArgument(params.getOrderId() != null,"orderId不能为空");
        String paramsJsonStr = JsonUtil.toStr(params);
        String num = idGen.getNum();

        ParamEncry paramEncry = new ParamEncry();
        paramEncry.setNum(num);
        paramEncry.setParams(paramsJsonStr);
        paramEncry.setType(ParamEncryTypeEnum.ORDER_TYPE.getValue());
        paramEncry.setCreateTime(new Date());
        paramEncryMapper.insertSelective(paramEncry);

        // Unlike the meeting methods, the bare num is returned without the "&customstr=" prefix.
        return num;


    }

    @Override
    public String encryMeetingParamByPlayback(MeetingParams params) {
        log.info("encryMeetingParamByPayback params:{}",params);

        // Playback params are stored without validation, under MEETING_PAYBACK_TYPE.
        String paramsJsonStr = JsonUtil.toStr(params);
        String num = idGen.getNum();

        ParamEncry paramEncry = new ParamEncry();
        paramEncry.setNum(num);
        paramEncry.setParams(paramsJsonStr);
        paramEncry.setType(ParamEncryTypeEnum.MEETING_PAYBACK_TYPE.getValue());
        paramEncry.setCreateTime(new Date());
        paramEncryMapper.insertSelective(paramEncry);

        return num;
    }


}
