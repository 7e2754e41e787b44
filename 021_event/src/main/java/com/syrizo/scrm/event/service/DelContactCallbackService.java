/*
 * Declares one callback taking a biz id, time, contact id and state.
 */
package com.syrizo.scrm.event.service;

import java.util.Date;

public interface DelContactCallbackService {

    void callbackEventToMarketingMaterialApplet(Long bizId, Date createTime, String contactId, String state);
}
