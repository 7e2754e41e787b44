/*
 * Declares handlers for the corp address-book callbacks: member create, update and delete,
 * department create, update and delete, tag update and batch job result. Each takes the matching
 * SDK event object and returns nothing.
 */
package com.syrizo.scrm.callback.service;

import cn.mirevo.wework.sdk.callback.corp.contact.BatchJobResult;
import cn.mirevo.wework.sdk.callback.corp.contact.CreateParty;
import cn.mirevo.wework.sdk.callback.corp.contact.CreateUser;
import cn.mirevo.wework.sdk.callback.corp.contact.DeleteParty;
import cn.mirevo.wework.sdk.callback.corp.contact.DeleteUser;
import cn.mirevo.wework.sdk.callback.corp.contact.UpdateParty;
import cn.mirevo.wework.sdk.callback.corp.contact.UpdateTag;
import cn.mirevo.wework.sdk.callback.corp.contact.UpdateUser;

public interface CorpContactEventService {

    void onCreateUser(CreateUser event);

    void onUpdateUser(UpdateUser event);

    void onDeleteUser(DeleteUser event);

    void onCreateParty(CreateParty event);

    void onUpdateParty(UpdateParty event);

    void onDeleteParty(DeleteParty event);

    void onUpdateTag(UpdateTag event);

    /**
     * BatchJobResult here is the corp contact type, not the provider type of the same simple name
     * that ProviderEventService uses.
     */
    void onBatchJobResult(BatchJobResult event);
}
