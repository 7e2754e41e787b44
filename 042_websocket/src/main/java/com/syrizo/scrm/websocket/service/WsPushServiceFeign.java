/*
 * Feign client that POSTs a WsPushReq body to /ws/push.json on the host given by the URI argument,
 * which replaces any configured base URL.
 */
package com.syrizo.scrm.websocket.service;

import com.syrizo.scrm.websocket.service.dto.WsPushReq;
import com.syrizo.scrm.websocket.service.dto.WsRestResponse;

import feign.RequestLine;

import java.net.URI;

import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.web.bind.annotation.RequestBody;

@FeignClient(name = "ws-push-service-feign")
public interface WsPushServiceFeign {


    @RequestLine("POST /ws/push.json")
    WsRestResponse<String> push(URI uri, @RequestBody WsPushReq wsPushReq);

}
