/* Stand-in for the customer centre's customer-info service (outside code): reads a customer, its stage, bindings and change logs, and changes its mobiles, in the shared store. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerBindReq;
import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.req.CustomerInfoPageReq;
import cn.mirevo.customer.center.dto.req.ModMobileReq;
import cn.mirevo.customer.center.dto.req.QueryBindStatusReq;
import cn.mirevo.customer.center.dto.req.order.OrderSkuListReq;
import cn.mirevo.customer.center.dto.resp.CustomerBasicInfoLog;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.dto.resp.CustomerInheritLog;
import cn.mirevo.customer.center.dto.resp.CustomerInheritLogResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderInfoResp;
import cn.mirevo.customer.center.dto.resp.CustomerOrderResp;
import cn.mirevo.customer.center.dto.resp.CustomerReleaselog;
import cn.mirevo.customer.center.dto.resp.CustomerReleaselogResp;
import cn.mirevo.customer.center.dto.resp.CustomerStageInfoResp;
import cn.mirevo.customer.center.dto.resp.CustomerTagLog;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerInfoService {

    @Autowired
    private CustomerCenterStore store;
    @Autowired
    private CustomerOrderStore orderStore;

    /** The customer's details, or null for a number the centre never gave. */
    public CustomerDetailResp queryCustomerDetail(Long bizId, String customerNum) {
        CustomerCenterStore.Customer c = store.existing(bizId, customerNum);
        if (c == null) {
            return null;
        }
        CustomerDetailResp resp = CustomerCenterStore.toResp(c);
        resp.setContactId(store.idOf(bizId, customerNum, "contact"));
        resp.setUnionId(store.idOf(bizId, customerNum, "unionid"));
        return resp;
    }

    /** Sets the first and/or second mobile given (and the basic details given); each mobile then leads to this customer. */
    public void modCustomerMobiles(ModMobileReq req) {
        CustomerCenterStore.Customer c = store.existing(req.getBizId(), req.getCustomerNum());
        if (c == null) {
            throw new IllegalArgumentException("unknown customer " + req.getCustomerNum());
        }
        synchronized (c) {
            if (req.getMobile1() != null) {
                c.logBasic("mobile1", c.getMobile1(), req.getMobile1(), req.getModuleType(), req.getSource());
                c.setMobile1(req.getMobile1());
                store.linkMobile(req.getBizId(), req.getMobile1(), c.getNum());
            }
            if (req.getMobile2() != null) {
                c.logBasic("mobile2", c.getMobile2(), req.getMobile2(), req.getModuleType(), req.getSource());
                c.setMobile2(req.getMobile2());
                store.linkMobile(req.getBizId(), req.getMobile2(), c.getNum());
            }
            CustomerDetailReq detail = c.getDetail();
            if (detail == null && (req.getName() != null || req.getGender() != null || req.getChannelId() != null)) {
                detail = new CustomerDetailReq();
                detail.setBizId(c.getBizId());
                detail.setCustomerNum(c.getNum());
                c.setDetail(detail);
            }
            if (req.getName() != null) {
                c.logBasic("name", detail.getName(), req.getName(), req.getModuleType(), req.getSource());
                detail.setName(req.getName());
            }
            if (req.getGender() != null) {
                c.logBasic("gender", Objects.toString(detail.getGender(), null), req.getGender().toString(),
                        req.getModuleType(), req.getSource());
                detail.setGender(req.getGender());
            }
            if (req.getChannelId() != null) {
                c.logBasic("channelId", detail.getChannelId(), req.getChannelId(), req.getModuleType(), req.getSource());
                detail.setChannelId(req.getChannelId());
            }
            if (req.getArea() != null) {
                c.logBasic("area", c.getArea(), req.getArea(), req.getModuleType(), req.getSource());
                c.setArea(req.getArea());
            }
        }
    }

    /** The stage set without a member, else the one a member set; null when none was set. */
    public CustomerStageInfoResp queryCustomerStage(Long bizId, String customerNum) {
        CustomerCenterStore.Customer c = store.existing(bizId, customerNum);
        if (c == null || c.getStages().isEmpty()) {
            return null;
        }
        Object stage = c.getStages().containsKey("") ? c.getStages().get("")
                : c.getStages().get(c.getStages().keySet().stream().sorted().findFirst().get());
        CustomerStageInfoResp resp = new CustomerStageInfoResp();
        BeanUtils.copyProperties(stage, resp);
        return resp;
    }

    /** The customer's orders, newest first: of its business, or for the main business of every business not excluded. */
    public CustomerOrderResp queryOrderInfo(CustomerInfoPageReq req) {
        List<CustomerOrderInfoResp> all = orderStore.find(o -> Objects.equals(o.getCustomerNum(), req.getCustomerNum())
                && (Boolean.TRUE.equals(req.getIsSystemAdmin())
                ? req.getExcludeBizIds() == null || !req.getExcludeBizIds().contains(o.getBizId())
                : Objects.equals(o.getBizId(), req.getBizId()))).stream().map(o -> {
                    CustomerOrderInfoResp r = new CustomerOrderInfoResp();
                    r.setBizId(o.getBizId());
                    r.setOrderNo(o.getOrderNo());
                    r.setSkuNames(o.skus().stream().map(OrderSkuListReq::getSkuName).filter(Objects::nonNull)
                            .collect(Collectors.joining(",")));
                    r.setOrderAmount(o.orderAmount());
                    r.setPaidAmount(o.paidAmount());
                    r.setStatus(o.getReq().getStatus());
                    r.setOrderTime(o.getOrderTime());
                    r.setUserId(o.getReq().getUserId());
                    r.setCreateBy(o.getReq().getCreateBy());
                    return r;
                }).collect(Collectors.toList());
        CustomerOrderResp resp = new CustomerOrderResp();
        resp.setPageDto(req.getPageDto());
        resp.setOrderInfoResps(page(all, resp.getPageDto()));
        return resp;
    }

    public CustomerBasicInfoLog queryBasicLog(CustomerInfoPageReq req) {
        CustomerCenterStore.Customer c = store.existing(req.getBizId(), req.getCustomerNum());
        CustomerBasicInfoLog log = new CustomerBasicInfoLog();
        log.setPageDto(req.getPageDto());
        log.setInfoLogResps(page(c == null ? Collections.emptyList() : newestFirst(c.getBasicLogs()), log.getPageDto()));
        return log;
    }

    public CustomerTagLog queryTagLog(CustomerInfoPageReq req) {
        CustomerCenterStore.Customer c = store.existing(req.getBizId(), req.getCustomerNum());
        CustomerTagLog log = new CustomerTagLog();
        log.setPageDto(req.getPageDto());
        log.setRespList(page(c == null ? Collections.emptyList() : newestFirst(c.getTagLogs()), log.getPageDto()));
        return log;
    }

    /** A member's binding deleted is a release of the customer to the pool. */
    public CustomerReleaselog queryReleaseLog(CustomerInfoPageReq req) {
        List<CustomerReleaselogResp> list = bindings(req).stream().filter(b -> Objects.equals(b.getIsDeleted(), 1))
                .map(b -> {
                    CustomerReleaselogResp r = new CustomerReleaselogResp();
                    r.setWeworkUserNum(b.getWeworkUserNum());
                    r.setUserId(b.getUserId());
                    r.setReleaseTime(b.getDeleteTime());
                    return r;
                }).collect(Collectors.toList());
        CustomerReleaselog log = new CustomerReleaselog();
        log.setPageDto(req.getPageDto());
        log.setRespList(page(list, log.getPageDto()));
        return log;
    }

    /** Each member bound now inherits the customer from each member whose binding was deleted. */
    public CustomerInheritLog queryInheritLog(CustomerInfoPageReq req) {
        List<CustomerBindReq> all = bindings(req);
        List<CustomerInheritLogResp> list = new ArrayList<>();
        for (CustomerBindReq from : all) {
            for (CustomerBindReq to : all) {
                if (Objects.equals(from.getIsDeleted(), 1) && !Objects.equals(to.getIsDeleted(), 1)) {
                    CustomerInheritLogResp r = new CustomerInheritLogResp();
                    r.setFromWeworkUserNum(from.getWeworkUserNum());
                    r.setToWeworkUserNum(to.getWeworkUserNum());
                    r.setInheritTime(from.getDeleteTime());
                    list.add(r);
                }
            }
        }
        CustomerInheritLog log = new CustomerInheritLog();
        log.setPageDto(req.getPageDto());
        log.setLogResps(page(list, log.getPageDto()));
        return log;
    }

    /** True when the mobile already leads to a customer other than the given one. */
    public boolean queryBindStatus(QueryBindStatusReq req) {
        String num = store.find(req.getBizId(), "mobile", req.getMobile());
        return num != null && !num.equals(req.getCustomerNum());
    }

    private List<CustomerBindReq> bindings(CustomerInfoPageReq req) {
        CustomerCenterStore.Customer c = store.existing(req.getBizId(), req.getCustomerNum());
        if (c == null) {
            return Collections.emptyList();
        }
        return c.getBindings().keySet().stream().sorted().map(k -> {
            CustomerBindReq b = new CustomerBindReq();
            BeanUtils.copyProperties(c.getBindings().get(k), b);
            return b;
        }).collect(Collectors.toList());
    }

    private static <T> List<T> newestFirst(List<T> list) {
        List<T> copy = new ArrayList<>(list);
        Collections.reverse(copy);
        return copy;
    }

    /** The page the PageDto asks for (all when it is null), its count set on it. */
    static <T> List<T> page(List<T> all, PageDto pageDto) {
        if (pageDto == null) {
            return all;
        }
        pageDto.setCount(all.size());
        List<T> page = all.stream().skip(pageDto.getOffset()).limit(pageDto.getPageSize() == null ? 0 : pageDto.getPageSize())
                .collect(Collectors.toList());
        pageDto.setCurPageCount(page.size());
        return page;
    }
}
