/* Stand-in for the customer centre's customer-detail service (outside code): keeps each customer's basic details in the shared store. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import java.beans.PropertyDescriptor;
import java.util.Collection;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerDetailService {

    @Autowired
    private CustomerCenterStore store;

    public void add(CustomerDetailReq req) {
        CustomerCenterStore.Customer c = store.customer(req.getBizId(), req.getCustomerNum());
        if (Integer.valueOf(0).equals(req.getCoverValue()) && c.getDetail() != null) {
            CustomerDetailReq d = new CustomerDetailReq();
            BeanUtils.copyProperties(req, d);
            BeanWrapper old = new BeanWrapperImpl(c.getDetail());
            BeanWrapper merged = new BeanWrapperImpl(d);
            for (PropertyDescriptor p : old.getPropertyDescriptors()) {
                Object value = p.getWriteMethod() == null ? null : old.getPropertyValue(p.getName());
                if (value != null && !"".equals(value)) {
                    merged.setPropertyValue(p.getName(), value);
                }
            }
            c.setDetail(d);
            return;
        }
        c.setDetail(req);
    }

    /** All or none: every entry needs a customer number. */
    public void addBatch(Long bizId, List<CustomerDetailReq> list) {
        list.forEach(req -> store.customer(bizId, req.getCustomerNum()));
        list.forEach(req -> store.customer(bizId, req.getCustomerNum()).setDetail(req));
    }

    /** Sets the name, channel and description that are given on the customer's details, logging each change. */
    public void updateCustomerDetail(ModMobileReq req, String corpId) {
        CustomerCenterStore.Customer c = store.customer(req.getBizId(), req.getCustomerNum());
        synchronized (c) {
            CustomerDetailReq d = new CustomerDetailReq();
            if (c.getDetail() != null) {
                BeanUtils.copyProperties(c.getDetail(), d);
            }
            d.setBizId(req.getBizId());
            d.setCustomerNum(req.getCustomerNum());
            if (StringUtils.isNotBlank(req.getName())) {
                c.logBasic("name", d.getName(), req.getName(), req.getModuleType(), req.getSource());
                d.setName(req.getName());
            }
            if (StringUtils.isNotBlank(req.getChannelId())) {
                c.logBasic("channelId", d.getChannelId(), req.getChannelId(), req.getModuleType(), req.getSource());
                d.setChannelId(req.getChannelId());
            }
            if (StringUtils.isNotBlank(req.getDescription())) {
                c.logBasic("description", d.getDescription(), req.getDescription(), req.getModuleType(), req.getSource());
                d.setDescription(req.getDescription());
            }
            c.setDetail(d);
        }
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

    /** The details of the known customers the union ids lead to, each with the union id it was found by. */
    public List<CustomerDetailResp> queryCustomerDetailInfo(CustomerDetailReq req) {
        if (req.getUnionIds() == null) {
            return new java.util.ArrayList<>();
        }
        return req.getUnionIds().stream().filter(Objects::nonNull).distinct().map(unionId -> {
            String num = store.find(req.getBizId(), "unionid", unionId);
            CustomerCenterStore.Customer c = num == null ? null : store.existing(req.getBizId(), num);
            if (c == null) {
                return null;
            }
            CustomerDetailResp resp = CustomerCenterStore.toResp(c);
            resp.setUnionId(unionId);
            return resp;
        }).filter(Objects::nonNull).collect(Collectors.toList());
    }

    /** The customer's promoter, or null (also when the customer is unknown). */
    public Long getPromoterIdByCustomerNum(Long bizId, String customerNum) {
        CustomerCenterStore.Customer c = store.existing(bizId, customerNum);
        return c == null ? null : c.getPromoterId();
    }

    public void setPromoterIdByCustomerNum(Long bizId, Long promoterId, String customerNum) {
        store.customer(bizId, customerNum).setPromoterId(promoterId);
    }
}
