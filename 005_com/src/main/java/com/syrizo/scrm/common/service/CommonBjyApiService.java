/*
 * Declares POST calls that send a URI, string parameters, app id, app key and token, and return
 * the payload of a RestfulResult, typed by a Jackson TypeReference, as one value or a list.
 */
package com.syrizo.scrm.common.service;

import com.fasterxml.jackson.core.type.TypeReference;
import com.syrizo.common.utils.RestfulResult;

import java.io.Serializable;
import java.util.List;
import java.util.Map;

/**
 * The type argument fixes T, so the caller decides how the response body is deserialised.
 */
public interface CommonBjyApiService {

    <T extends Serializable> T postBjyApi(TypeReference<RestfulResult<T>> type, String uri, Map<String,
            String> params,  String appId, String appKey,String token);
    
    <T extends Serializable> List<T> postListBjyApi(TypeReference<RestfulResult<List<T>>> type, String uri,
        Map<String, String> params, String appId, String appKey,String token);

}
