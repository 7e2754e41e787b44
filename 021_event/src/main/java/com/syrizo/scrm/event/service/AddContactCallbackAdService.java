/*
 * Declares two no-argument callbacks whose implementation reads all its inputs from
 * ReplyContextUtil.
 */
package com.syrizo.scrm.event.service;

public interface AddContactCallbackAdService {

    void callbackEventToAd();

    void callbackEventToMarketingMaterialApplet();

}
