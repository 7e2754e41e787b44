/*
 * Response returning the number of a task just added or modified, buildable empty or directly from
 * that number.
 */
package com.syrizo.scrm.groupsend.dto.response;

import lombok.Data;

@Data
public class AddOrModResp {

    public AddOrModResp() {

    }

    public AddOrModResp(String taskNum) {
        this.taskNum = taskNum;
    }

    /**
     * 返回任务编号
     */
    private String taskNum;
}
