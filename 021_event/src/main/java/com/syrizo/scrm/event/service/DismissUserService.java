/*
 * Its onDeleteUser is called by UserEventHandler only after the reply context is filled.
 */
package com.syrizo.scrm.event.service;

import cn.mirevo.wework.sdk.callback.corp.contact.DeleteUser;

public interface DismissUserService {

    void onDeleteUser(DeleteUser event);

    /**
     * 拉取离职员工的客户与客户群
     */
    void pullDimissionCustomerAndRoom();
}
