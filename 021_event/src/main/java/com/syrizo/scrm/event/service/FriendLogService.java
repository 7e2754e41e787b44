/*
 * Declares an existence check and two no-argument contact event hooks.
 */
package com.syrizo.scrm.event.service;

public interface FriendLogService {

    boolean isExist();

    void onAddExternalContact();

    void onDelExternalContact();
}
