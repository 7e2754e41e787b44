/* Stand-in for the customer centre's event service (outside code): keeps each customer's events (visits, added mobiles, live...), in the shared store. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerEventService {

    @Autowired
    private CustomerCenterStore store;

    public void add(CustomerEventReq req) {
        if (req.getEventType() == null) {
            throw new IllegalArgumentException("eventType is required");
        }
        store.customer(req.getBizId(), req.getCustomerNum()).getEvents().add(req);
    }
}
