/* Stand-in for the customer centre (outside code): the in-memory store of orders, with their products, pay records, refunds and shipments, that its order, pay-record and order-centre services share. Amounts are in ten-thousandths of a yuan. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.req.order.OrderSkuListReq;
import cn.mirevo.customer.center.dto.resp.ExtendFieldResp;
import cn.mirevo.customer.center.dto.resp.LogisticsResp;
import cn.mirevo.customer.center.dto.resp.OrderListResp;
import cn.mirevo.customer.center.dto.resp.OrderPayRecordResp;
import cn.mirevo.customer.center.dto.resp.OrderSkuResp;
import cn.mirevo.customer.center.dto.resp.RefundOrderListResp;
import cn.mirevo.customer.center.enums.OrderEntryMethodEnum;
import cn.mirevo.customer.center.enums.PayChannelType;
import cn.mirevo.customer.center.enums.PayStatusEnum;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import lombok.Getter;
import lombok.Setter;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Component;

@Component
public class CustomerOrderStore {

    /** One order as entered, with what was submitted for it since. */
    @Getter
    @Setter
    public static class Order {
        private final String num;
        private OrderReq req;
        private Date orderTime;
        private Date entryTime;
        private String customerNum;
        private String deliveryAddress;
        private final List<OrderPayRecordResp> payRecords = new CopyOnWriteArrayList<>();
        private final List<RefundOrderListResp> refunds = new CopyOnWriteArrayList<>();
        private final List<LogisticsResp> logistics = new CopyOnWriteArrayList<>();

        Order(String num) {
            this.num = num;
        }

        public Long getBizId() {
            return req.getBizId();
        }

        public String getOrderNo() {
            return req.getOrderNo();
        }

        public long orderAmount() {
            return req.getOrderAmount() == null ? 0L : req.getOrderAmount();
        }

        /** The sum of the paid records. */
        public long paidAmount() {
            return payRecords.stream().filter(r -> Objects.equals(r.getPayStatus(), PayStatusEnum.PAID.getValue()))
                    .mapToLong(r -> r.getPayAmount() == null ? 0L : r.getPayAmount()).sum();
        }

        public List<OrderSkuListReq> skus() {
            return req.getOrderSkuListReqs() == null ? Collections.emptyList() : req.getOrderSkuListReqs();
        }
    }

    /** Order number in the centre to order. */
    private final Map<String, Order> orders = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());

    public String nextNum(String prefix) {
        return prefix + seq.incrementAndGet();
    }

    /** Stores an order: it replaces the order with the request's id, else the business's order with its order number. */
    public synchronized Order save(OrderReq req) {
        if (req.getBizId() == null || req.getOrderNo() == null || req.getOrderNo().trim().isEmpty()) {
            throw new IllegalArgumentException("bizId and orderNo are required");
        }
        Order old = req.getId() != null ? orders.get(req.getId()) : byOrderNo(req.getBizId(), req.getOrderNo());
        Order order = new Order(old != null ? old.getNum() : nextNum("O"));
        Date now = new Date();
        OrderReq copy = new OrderReq();
        BeanUtils.copyProperties(req, copy);
        if (req.getOrderSkuListReqs() != null) {
            copy.setOrderSkuListReqs(req.getOrderSkuListReqs().stream().map(s -> {
                OrderSkuListReq sku = new OrderSkuListReq();
                BeanUtils.copyProperties(s, sku);
                return sku;
            }).collect(Collectors.toList()));
        }
        order.setReq(copy);
        order.setOrderTime(req.getCreateTime() != null ? req.getCreateTime() : now);
        order.setEntryTime(old != null ? old.getEntryTime() : now);
        order.setDeliveryAddress(req.getDeliveryAddress());
        if (old != null) {
            order.setCustomerNum(old.getCustomerNum());
            order.getPayRecords().addAll(old.getPayRecords());
            order.getRefunds().addAll(old.getRefunds());
            order.getLogistics().addAll(old.getLogistics());
        }
        orders.put(order.getNum(), order);
        return order;
    }

    public Order byNum(String num) {
        return num == null ? null : orders.get(num);
    }

    /** The order with that order number, within the business when bizId is given. */
    public Order byOrderNo(Long bizId, String orderNo) {
        return orders.values().stream().filter(o -> Objects.equals(o.getOrderNo(), orderNo)
                && (bizId == null || Objects.equals(o.getBizId(), bizId))).findFirst().orElse(null);
    }

    public void remove(Order order) {
        orders.remove(order.getNum());
    }

    /** The matching orders, newest first. */
    public List<Order> find(Predicate<Order> filter) {
        return orders.values().stream().filter(filter)
                .sorted(Comparator.comparing(Order::getOrderTime).thenComparing(Order::getNum).reversed())
                .collect(Collectors.toList());
    }

    /** One page of the list (all of it when page is null), and the page with count set, as a new object. */
    public static <T> List<T> page(List<T> all, PageDto page, PageDto out) {
        List<T> list = all;
        if (page != null) {
            BeanUtils.copyProperties(page, out);
            int from = Math.min(page.getOffset(), all.size());
            int size = page.getPageSize() == null ? all.size() : page.getPageSize();
            list = new ArrayList<>(all.subList(from, Math.min(from + size, all.size())));
        } else {
            out.setPageNum(1);
            out.setPageSize(all.size());
        }
        out.setCount(all.size());
        out.setCurPageCount(list.size());
        return list;
    }

    public static String channelDesc(Integer channelType) {
        for (PayChannelType t : PayChannelType.values()) {
            if (Objects.equals(t.getValue(), channelType)) {
                return t.getDesc();
            }
        }
        return null;
    }

    /** The order as the list shows it; answers are new objects, as a remote answer would be. */
    public static OrderListResp toResp(Order o) {
        OrderReq req = o.getReq();
        OrderListResp resp = new OrderListResp();
        resp.setId(o.getNum());
        resp.setBizId(req.getBizId());
        resp.setOrderNo(req.getOrderNo());
        resp.setOrderTime(o.getOrderTime());
        resp.setSource(req.getSource());
        resp.setSourceDesc(req.getSource());
        resp.setStatus(req.getStatus());
        List<OrderSkuResp> skus = o.skus().stream().map(s -> {
            OrderSkuResp sku = new OrderSkuResp();
            BeanUtils.copyProperties(s, sku);
            return sku;
        }).collect(Collectors.toList());
        resp.setSkuList(skus);
        resp.setSkuNames(skus.stream().map(OrderSkuResp::getSkuName).collect(Collectors.toList()));
        resp.setOrderAmount(req.getOrderAmount());
        resp.setDiscountAmount(req.getDiscountAmount());
        resp.setShouldPayAmount(req.getShouldPayAmount());
        resp.setPaymentVoucherUrl(req.getPaymentVoucherUrl());
        resp.setCustomerNum(o.getCustomerNum());
        resp.setCustomerName(req.getCustomerName());
        resp.setCustomerMobile(req.getCustomerMobile());
        resp.setUserId(req.getUserId());
        resp.setConsultantId(req.getConsultantId());
        resp.setPromoterId(req.getPromoterId());
        resp.setAchieveDepartId(req.getAchieveDepartId());
        resp.setRemark(req.getRemark());
        resp.setCreateBy(req.getCreateBy());
        resp.setEntryTime(o.getEntryTime());
        resp.setIsEntry(Objects.equals(req.getEntryMethod(), OrderEntryMethodEnum.MANUAL.getValue()) ? 1 : 0);
        resp.setDeliveryAddress(o.getDeliveryAddress());
        if (req.getDynamicColValue() != null) {
            resp.setExtendFiled(req.getDynamicColValue().stream().map(f -> {
                ExtendFieldResp field = new ExtendFieldResp();
                field.setKey(f.getKey());
                field.setValue(f.getValue());
                return field;
            }).collect(Collectors.toList()));
        }
        resp.setPayRecordList(o.getPayRecords().stream().map(r -> {
            OrderPayRecordResp copy = new OrderPayRecordResp();
            BeanUtils.copyProperties(r, copy);
            return copy;
        }).collect(Collectors.toList()));
        if (!o.getPayRecords().isEmpty()) {
            OrderPayRecordResp first = o.getPayRecords().get(0);
            resp.setPaidChannelType(first.getChannelType());
            resp.setPayNo(first.getPayNo());
            resp.setPaidTypeDesc(o.getPayRecords().stream().map(r -> channelDesc(r.getChannelType()))
                    .filter(Objects::nonNull).distinct().collect(Collectors.joining(",")));
        }
        resp.setRefundOrderList(o.getRefunds().stream().map(r -> {
            RefundOrderListResp copy = new RefundOrderListResp();
            BeanUtils.copyProperties(r, copy);
            return copy;
        }).collect(Collectors.toList()));
        resp.setRefundAmount(o.getRefunds().stream().mapToLong(r -> r.getRefundAmount() == null ? 0L : r.getRefundAmount()).sum());
        resp.setLogisticsList(o.getLogistics().stream().map(l -> {
            LogisticsResp copy = new LogisticsResp();
            BeanUtils.copyProperties(l, copy);
            return copy;
        }).collect(Collectors.toList()));
        return resp;
    }
}
