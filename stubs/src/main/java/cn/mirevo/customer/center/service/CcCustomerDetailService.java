/* Stand-in for the customer centre's customer-detail service (outside code): keeps each customer's basic details in the shared store. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerDetailService {

    @Autowired
    private CustomerCenterStore store;

    public void add(CustomerDetailReq req) {
        store.customer(req.getBizId(), req.getCustomerNum()).setDetail(req);
    }

    /** All or none: every entry needs a customer number. */
    public void addBatch(Long bizId, List<CustomerDetailReq> list) {
        list.forEach(req -> store.customer(bizId, req.getCustomerNum()));
        list.forEach(req -> store.customer(bizId, req.getCustomerNum()).setDetail(req));
    }

    /** The customer's details, or null for a number the centre never gave. */
    public CustomerDetailResp queryCustomerDetail(Long bizId, String customerNum) {
        CustomerCenterStore.Customer c = store.existing(bizId, customerNum);
        return c == null ? null : CustomerCenterStore.toResp(c);
    }

    /** The details of the known customers among the numbers given. */
    public List<CustomerDetailResp> queryCustomerDetails(Long bizId, Collection<String> customerNums) {
        return customerNums.stream().map(num -> store.existing(bizId, num)).filter(Objects::nonNull)
                .map(CustomerCenterStore::toResp).collect(Collectors.toList());
    }
}
