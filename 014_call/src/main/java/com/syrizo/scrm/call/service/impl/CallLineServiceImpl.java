/*
 * Fetches call lines by posting to a configured URL through BjyPartnerService and returns the
 * "data" array of the JSON reply. The request DTO is only logged, and the posted parameters are
 * fixed.
 */
package com.syrizo.scrm.call.service.impl;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Maps;
import com.syrizo.scrm.bjy.sdk.service.BjyPartnerService;
import com.syrizo.scrm.call.dto.req.CallLineListReqDto;
import com.syrizo.scrm.call.service.CallLineService;

import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class CallLineServiceImpl implements CallLineService {

    private static final Logger log = LoggerFactory.getLogger(CallLineServiceImpl.class);

    @Autowired
    private BjyPartnerService bjyPartnerService;

    /**
     * Endpoint URL comes from the app.call.getLinesUrl property, so startup fails if that property
     * is not set.
     */
    @Value("${app.call.getLinesUrl}")
    private String getCallLineList;

    @Override
    public JSONArray list(CallLineListReqDto reqDto){
        log.info("get call line list reqDto:{}",reqDto);
        Map<String, String> params = Maps.newHashMap();
        // The partner_id parameter is always sent as "0", whatever the request contains.
        params.put("partner_id", "0");
        // The third argument is a new empty map each call.
        JSONObject jsonObject = bjyPartnerService.bjyPost(getCallLineList, params, Maps.newHashMap());
        // fastjson returns null here when the reply has no "data" key, so callers can receive null
        // rather than an empty array.
        return jsonObject.getJSONArray("data");
    }

}
