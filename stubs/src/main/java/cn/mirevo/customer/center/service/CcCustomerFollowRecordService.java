/* Stand-in for the customer centre's follow-record service (outside code): keeps each customer's follow records, in the shared store. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import java.util.List;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerFollowRecordService {

    @Autowired
    private CustomerCenterStore store;

    public void add(FollowReq req) {
        store.customer(req.getBizId(), req.getCustomerNum()).getFollows().add(req);
    }

    /** All or none: every entry needs a customer number. */
    public void addBatch(Long bizId, String source, List<FollowReq> list) {
        list.forEach(r -> store.customer(bizId, r.getCustomerNum()));
        list.forEach(r -> store.customer(bizId, r.getCustomerNum()).getFollows().add(r));
    }
}
