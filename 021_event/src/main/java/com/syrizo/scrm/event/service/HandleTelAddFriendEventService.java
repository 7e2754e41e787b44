/*
 * Declares saving from a remark template, plus getters for a Welcome, tag ids and a remark.
 */
package com.syrizo.scrm.event.service;

import com.syrizo.scrm.event.service.dto.Welcome;

import java.util.List;

/**
 * 手机号引流加微
 */
public interface HandleTelAddFriendEventService {

    void saveRemark(String remarkTemplate);
    
    Welcome getWelcome();
    
    List<String> getTagIds();

    String getRemark();
}
