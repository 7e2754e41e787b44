/* Stand-in for the customer centre's customer-stage service (outside code): keeps each member's last stage setting per customer, in the shared store. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.BatchSetStageReq;
import cn.mirevo.customer.center.dto.req.SetStageReq;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerStageService {

    @Autowired
    private CustomerCenterStore store;

    public void setStage(SetStageReq req) {
        store.customer(req.getBizId(), req.getCustomerNum()).getStages()
                .put(CustomerCenterStore.userKey(req.getWeworkUserNum()), req);
    }

    /** All or none: every entry needs a customer number. */
    public void batchSetStage(BatchSetStageReq req) {
        req.getList().forEach(s -> store.customer(req.getBizId(), s.getCustomerNum()));
        req.getList().forEach(s -> store.customer(req.getBizId(), s.getCustomerNum()).getStages()
                .put(CustomerCenterStore.userKey(s.getWeworkUserNum()), s));
    }
}
