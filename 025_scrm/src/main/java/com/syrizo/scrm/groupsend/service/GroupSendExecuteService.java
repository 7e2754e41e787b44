/*
 * Declares two parameterless group-send jobs: starting system task sends and refreshing send
 * times.
 */
package com.syrizo.scrm.groupsend.service;

public interface GroupSendExecuteService {


    void systemTaskSendStart();

    void freshSendTime();
}
