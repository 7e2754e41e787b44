/* Stand-in for the customer centre's customer-tag service (outside code): keeps the tags each member set on each customer, in the shared store. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.AttachAllTag;
import cn.mirevo.customer.center.dto.req.AttachTagReq;
import cn.mirevo.customer.center.dto.req.BatchSetTagReq;
import cn.mirevo.customer.center.dto.req.SetTagReq;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerTagService {

    @Autowired
    private CustomerCenterStore store;

    public void attachTag(AttachTagReq req) {
        store.customer(req.getBizId(), req.getCustomerNum())
                .setTags(req.getWeworkUserNum(), req.getAddTagIds(), req.getRemoveTagIds(), false);
    }

    public void updateAllTag(AttachAllTag req) {
        store.customer(req.getBizId(), req.getCustomerNum()).setTags(req.getWeworkUserNum(), req.getAllTagIds(), null, true);
    }

    /** All or none: every entry needs a customer number. */
    public void batchSetTags(BatchSetTagReq req) {
        req.getList().forEach(t -> store.customer(req.getBizId(), t.getCustomerNum()));
        req.getList().forEach(t -> store.customer(req.getBizId(), t.getCustomerNum())
                .setTags(t.getWeworkUserNum(), t.getTagIds(), null, true));
    }

    public void setTags(SetTagReq req) {
        store.customer(req.getBizId(), req.getCustomerNum()).setTags(null, req.getTagIds(), null, true);
    }
}
