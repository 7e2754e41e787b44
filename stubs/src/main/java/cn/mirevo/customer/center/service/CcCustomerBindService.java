/* Stand-in for the customer centre's binding service (outside code): keeps which members a customer is bound to (and unbound from), in the shared store. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.BatchSetBindingReq;
import cn.mirevo.customer.center.dto.req.SetBindingReq;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerBindService {

    @Autowired
    private CustomerCenterStore store;

    public void setBinding(SetBindingReq req) {
        req.validate();
        store.customer(req.getBizId(), req.getCustomerNum()).getBindings().put(req.getWeworkUserNum(), req);
    }

    /** All or none: every entry needs a customer number. */
    public void batchSetBinding(BatchSetBindingReq req) {
        req.getList().forEach(b -> store.customer(req.getBizId(), b.getCustomerNum()));
        req.getList().forEach(b -> store.customer(req.getBizId(), b.getCustomerNum()).getBindings()
                .put(CustomerCenterStore.userKey(b.getWeworkUserNum()), b));
    }
}
