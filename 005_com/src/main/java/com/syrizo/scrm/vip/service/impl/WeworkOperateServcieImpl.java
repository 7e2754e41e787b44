/*
 * Asks the injected operate service for the status of a list of wework ids under one business id,
 * and turns the reply into a map from wework id to its online flag.
 */
package com.syrizo.scrm.vip.service.impl;

import cn.mirevo.link.common_dto.dto.BaseResponse;
import cn.mirevo.link.common_dto.dto.ResponseCodeType;
import cn.mirevo.link.service.OperateService;
import cn.mirevo.link.service.response.WeworkStatusInfo;

import com.google.common.collect.Maps;
import com.syrizo.scrm.vip.service.WeworkOperateService;

import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WeworkOperateServcieImpl implements WeworkOperateService {

    private static final Logger log = LoggerFactory.getLogger(WeworkOperateServcieImpl.class);

    @Autowired
    private OperateService operateService;


    @Override
    public Map<String, Boolean> queryWeworkIsOnline(Long bizId, List<String> weworkIds) {
        BaseResponse<List<WeworkStatusInfo>> weworksStatus = operateService.queryWeworksStatus(bizId, weworkIds);
        Map<String, Boolean> weworkIsOnline = Maps.newHashMap();
        // Any response code other than success leaves the map empty, so callers get the same
        // result for a failed call as for no statuses.
        if (weworksStatus.getCode() == ResponseCodeType.SUCCESS.getCode()) {
            for (WeworkStatusInfo info : weworksStatus.getData()) {
                // If the data repeats a wework id, the later entry overwrites the earlier one.
                weworkIsOnline.put(info.getWeworkId(), info.isOnline());
            }
        }
        return weworkIsOnline;
    }


}
