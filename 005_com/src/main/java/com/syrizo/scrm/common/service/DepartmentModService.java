package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.DepartmentModMsg;

/**
 * Publishes department change messages.
 */
public interface DepartmentModService {
    /**
     * 部门修改发送到kafka
     * @param msg {@link DepartmentModMsg}
     */
    void departmentModToKafka(DepartmentModMsg msg);
}
