/*
 * Declares a lookup that returns call lines as a JSON array.
 */
package com.syrizo.scrm.call.service;

import com.alibaba.fastjson.JSONArray;
import com.syrizo.scrm.call.dto.req.CallLineListReqDto;

public interface CallLineService {
    JSONArray list(CallLineListReqDto reqDto);
}
