/*
 * Takes the chat create and update events from RoomEventHandler, after its lock check and context
 * setup.
 */
package com.syrizo.scrm.event.service;

import cn.mirevo.wework.sdk.callback.corp.external.CreateExternalChat;
import cn.mirevo.wework.sdk.callback.corp.external.UpdateExternalChat;

public interface RoomLogService {

    void onUpdateExternalChat(UpdateExternalChat event);

    void onCreateExternalChat(CreateExternalChat event);

}
