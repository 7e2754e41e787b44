/*
 * Exposes a POST endpoint that hands a forwarded push request to WsPushService and returns that
 * service's response unchanged.
 */
package com.syrizo.scrm.websocket.controller;

import com.syrizo.scrm.websocket.service.WsPushService;
import com.syrizo.scrm.websocket.service.dto.WsPushReq;
import com.syrizo.scrm.websocket.service.dto.WsRestResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/**
 * Receives the pushes another node forwards here (WsPushServiceFeign) for sessions held by this node.
 */
@RestController
public class WsPushController {

    @Autowired
    private WsPushService wsPushService;

    /**
     * The JSON body is bound to WsPushReq.
     */
    @PostMapping("/ws/push.json")
    public WsRestResponse<String> push(@RequestBody WsPushReq request) {
        // There is no handling here, so whatever the service returns or throws goes straight back
        // to the calling node.
        return wsPushService.push(request);
    }
}
