/* Stand-in for the customer centre's customer-info service (outside code): reads a customer and changes its mobiles, in the shared store. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerInfoService {

    @Autowired
    private CustomerCenterStore store;

    /** The customer's details, or null for a number the centre never gave. */
    public CustomerDetailResp queryCustomerDetail(Long bizId, String customerNum) {
        CustomerCenterStore.Customer c = store.existing(bizId, customerNum);
        return c == null ? null : CustomerCenterStore.toResp(c);
    }

    /** Sets the first and/or second mobile given; each then leads to this customer. */
    public void modCustomerMobiles(ModMobileReq req) {
        CustomerCenterStore.Customer c = store.existing(req.getBizId(), req.getCustomerNum());
        if (c == null) {
            throw new IllegalArgumentException("unknown customer " + req.getCustomerNum());
        }
        synchronized (c) {
            if (req.getMobile1() != null) {
                c.setMobile1(req.getMobile1());
                store.linkMobile(req.getBizId(), req.getMobile1(), c.getNum());
            }
            if (req.getMobile2() != null) {
                c.setMobile2(req.getMobile2());
                store.linkMobile(req.getBizId(), req.getMobile2(), c.getNum());
            }
        }
    }
}
