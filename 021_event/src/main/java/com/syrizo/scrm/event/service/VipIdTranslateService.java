/*
 * RoomEventHandler calls the two chat methods after its room log call. The contact hook takes no
 * argument.
 */
package com.syrizo.scrm.event.service;

import cn.mirevo.wework.sdk.callback.corp.external.CreateExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.UpdateExternalChat;

public interface VipIdTranslateService {

    void onAddExternalContact();

    void onCreateExternalChat(CreateExternalChat event);

    void onUpdateExternalChat(UpdateExternalChat event);
}
