package com.syrizo.scrm.synctask.service.dto.req;

import lombok.Data;

/**
 * 按同步类型查询
 */
@Data
public class SyncTypeReq {

    /** @see com.syrizo.scrm.synctask.service.enums.SyncTaskType */
    private Integer syncType;
}
