/*
 * Declares void checks of whether in-service and departure reassignments succeeded.
 */
package com.syrizo.scrm.tranfer.service;

public interface TransferService {

    /**
     * 在职分配，查看分配的是否成功
     */
    void queryInJobTransferStatus();

    /**
     * 离职分配，查看分配的是否成功
     */
    void queryDimissionTransferStatus();

}
