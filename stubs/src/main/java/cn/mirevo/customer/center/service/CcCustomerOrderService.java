/* Stand-in for the customer centre's order service (outside code): keeps the orders entered by hand in the shared order store and lists, finds, reassigns and deletes them. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.QueryOrderListReq;
import cn.mirevo.customer.center.dto.req.TuitionReportReq;
import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderPayStatusReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderReq;
import cn.mirevo.customer.center.dto.resp.OrderPayRecordResp;
import cn.mirevo.customer.center.dto.resp.RefundOrderListResp;
import cn.mirevo.customer.center.dto.resp.TuitionReportDto;
import cn.mirevo.customer.center.dto.resp.TuitionReportRespDto;
import cn.mirevo.customer.center.enums.PayStatusEnum;
import cn.mirevo.customer.center.enums.TuitionReportTypeEnum;
import java.util.ArrayList;
import java.util.Date;
import cn.mirevo.customer.center.dto.req.order.OrderReq;
import cn.mirevo.customer.center.dto.resp.CustomerOrderWeworkInfoResp;
import cn.mirevo.customer.center.dto.resp.OrderListResp;
import cn.mirevo.customer.center.dto.resp.OrderTotalResp;
import cn.mirevo.customer.center.dto.resp.PageOrderListResp;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerOrderService {

    @Autowired
    private CustomerOrderStore store;

    public void addOrderManuel(OrderReq req) {
        store.save(req);
    }

    /** Adds (or replaces) an order synced from another system (e.g. the shop), bound to its customer. */
    public void addOrder(OrderReq req) {
        store.save(req).setCustomerNum(req.getCustomerNum());
    }

    /** Whether any business has an order with that order number. */
    public Boolean checkOrderExist(String orderNo) {
        return store.byOrderNo(null, orderNo) != null;
    }

    public void delOrder(OrderReq req) {
        CustomerOrderStore.Order order = store.byOrderNo(req.getBizId(), req.getOrderNo());
        if (order != null) {
            store.remove(order);
        }
    }

    /** The order with that number in the centre, or null. */
    public OrderListResp customerOrdDetail(String num) {
        CustomerOrderStore.Order order = store.byNum(num);
        return order == null ? null : CustomerOrderStore.toResp(order);
    }

    /** Sets the achieving member and/or department of the business's orders with those order numbers. */
    public void batchUpdate(Long bizId, List<String> orderNos, Long assignUserId, Long assignDeptId) {
        for (String orderNo : orderNos) {
            CustomerOrderStore.Order order = store.byOrderNo(bizId, orderNo);
            if (order == null) {
                continue;
            }
            if (assignUserId != null) {
                order.getReq().setConsultantId(assignUserId);
            }
            if (assignDeptId != null) {
                order.getReq().setAchieveDepartId(assignDeptId);
            }
        }
    }

    /** The matching orders, newest first: one page, or all of them when no page is given. */
    public PageOrderListResp orderList(QueryOrderListReq q) {
        List<CustomerOrderStore.Order> all = store.find(o -> matches(o, q));
        PageOrderListResp resp = new PageOrderListResp();
        PageDto page = new PageDto();
        resp.setList(CustomerOrderStore.page(all, q.getPageDto(), page).stream()
                .map(CustomerOrderStore::toResp).collect(Collectors.toList()));
        resp.setPageDto(page);
        return resp;
    }

    /** The user of each order of the business's customer, newest order first. */
    public List<CustomerOrderWeworkInfoResp> queryCustomerOrderList(Long bizId, String customerNum) {
        return store.find(o -> Objects.equals(o.getBizId(), bizId) && Objects.equals(o.getCustomerNum(), customerNum))
                .stream().map(o -> {
                    CustomerOrderWeworkInfoResp resp = new CustomerOrderWeworkInfoResp();
                    resp.setUserId(o.getReq().getUserId());
                    return resp;
                }).collect(Collectors.toList());
    }

    /** The number of matching orders of each user that has any. */
    public OrderTotalResp orderCountGroupByUser(QueryOrderListReq q) {
        OrderTotalResp resp = new OrderTotalResp();
        resp.setUserOrderCount(store.find(o -> matches(o, q)).stream().filter(o -> o.getReq().getUserId() != null)
                .collect(Collectors.groupingBy(o -> o.getReq().getUserId(), Collectors.summingInt(o -> 1))));
        return resp;
    }

    /** The matching orders, newest first, unpaged. */
    public List<OrderListResp> pureQueryOrderList(QueryOrderListReq q) {
        return store.find(o -> matches(o, q)).stream().map(CustomerOrderStore::toResp).collect(Collectors.toList());
    }

    /** Sets the pay status and paid amount of the business's order, and its status when one is given. */
    public void setOrderPayStatus(SetOrderPayStatusReq req) {
        CustomerOrderStore.Order order = orderOf(req.getBizId(), req.getOrderNo());
        order.getReq().setPayStatus(req.getPayStatus());
        order.getReq().setPaidAmount(req.getPaidAmount());
        if (req.getOrderStatus() != null) {
            order.getReq().setStatus(req.getOrderStatus());
        }
    }

    /** Sets the member the order's performance belongs to. */
    public void setOrder(SetOrderReq req) {
        orderOf(req.getBizId(), req.getOrderNo()).getReq().setConsultantId(req.getBelongUserId());
    }

    /** Adds a paid record (paid now) to the business's order. */
    public void addOrderPayRecord(OrderRecordReq req) {
        CustomerOrderStore.Order order = orderOf(req.getBizId(), req.getOrderNo());
        OrderPayRecordResp r = new OrderPayRecordResp();
        r.setNum(store.nextNum("P"));
        r.setPayNo(req.getPayNo());
        r.setChannelType(req.getChannelType());
        r.setPayAmount(req.getPayAmount());
        r.setPayStatus(PayStatusEnum.PAID.getValue());
        r.setPayTime(req.getPayTime() != null ? req.getPayTime() : new Date());
        order.getPayRecords().add(r);
    }

    /**
     * A page of the tuition report: a line for each paid record and each refund of the orders of the business (of
     * every business but the excluded ones for the main business), limited to the products asked for.
     */
    public TuitionReportRespDto tuitionReportList(TuitionReportReq req) {
        List<TuitionReportDto> lines = new ArrayList<>();
        for (CustomerOrderStore.Order o : store.find(o -> inScope(o, req))) {
            OrderReq r = o.getReq();
            String skuNo = o.skus().isEmpty() ? r.getSkuNo()
                    : (o.skus().get(0).getProductId() != null ? o.skus().get(0).getProductId() : o.skus().get(0).getSkuNo());
            if (req.getSkuNos() != null && !req.getSkuNos().contains(skuNo)) {
                continue;
            }
            for (OrderPayRecordResp p : o.getPayRecords()) {
                if (Objects.equals(p.getPayStatus(), PayStatusEnum.PAID.getValue())) {
                    TuitionReportDto line = line(o, skuNo, TuitionReportTypeEnum.PAYMENT);
                    line.setAmount(p.getPayAmount());
                    line.setBusinessTime(p.getPayTime());
                    line.setPayNo(p.getPayNo());
                    line.setChannelType(p.getChannelType());
                    lines.add(line);
                }
            }
            for (RefundOrderListResp refund : o.getRefunds()) {
                TuitionReportDto line = line(o, skuNo, TuitionReportTypeEnum.REFUND);
                line.setAmount(refund.getRefundAmount());
                line.setRefundSerialNo(refund.getRefundNo());
                lines.add(line);
            }
        }
        TuitionReportRespDto resp = new TuitionReportRespDto();
        PageDto page = new PageDto();
        resp.setTuitionReportDtos(CustomerOrderStore.page(lines, req.getPageDto(), page));
        resp.setPageDto(page);
        return resp;
    }

    private static boolean inScope(CustomerOrderStore.Order o, TuitionReportReq req) {
        if (Boolean.TRUE.equals(req.getIsMainBizId())) {
            return req.getExcludeBizIds() == null || !req.getExcludeBizIds().contains(o.getBizId());
        }
        return Objects.equals(req.getBizId(), o.getBizId());
    }

    private static TuitionReportDto line(CustomerOrderStore.Order o, String skuNo, TuitionReportTypeEnum type) {
        TuitionReportDto line = new TuitionReportDto();
        line.setBizId(o.getBizId());
        line.setOrderNo(o.getOrderNo());
        line.setBusinessDataType(type.getDesc());
        line.setSkuNo(skuNo);
        line.setSchoolId(o.getReq().getSchoolId());
        line.setPayGroupKey(o.getReq().getPayGroupKey());
        line.setAchieveDepartId(o.getReq().getAchieveDepartId());
        return line;
    }

    private CustomerOrderStore.Order orderOf(Long bizId, String orderNo) {
        CustomerOrderStore.Order order = store.byOrderNo(bizId, orderNo);
        if (order == null) {
            throw new IllegalArgumentException("order not found: " + orderNo);
        }
        return order;
    }

    private static boolean matches(CustomerOrderStore.Order o, QueryOrderListReq q) {
        OrderReq r = o.getReq();
        if (Boolean.TRUE.equals(q.getIsSystemAdmin())) {
            if (q.getExcludeBizIds() != null && q.getExcludeBizIds().contains(r.getBizId())) {
                return false;
            }
        } else if (!Objects.equals(q.getBizId(), r.getBizId())) {
            return false;
        }
        long paid = o.paidAmount();
        return (q.getOrderNo() == null || q.getOrderNo().equals(r.getOrderNo()))
                && (q.getSkuName() == null || o.skus().stream().anyMatch(s -> s.getSkuName() != null && s.getSkuName().contains(q.getSkuName())))
                && (q.getOrderTimeStart() == null || !o.getOrderTime().before(q.getOrderTimeStart()))
                && (q.getOrderTimeEnd() == null || !o.getOrderTime().after(q.getOrderTimeEnd()))
                && (q.getPaidAmountStart() == null || paid >= q.getPaidAmountStart())
                && (q.getPaidAmountEnd() == null || paid <= q.getPaidAmountEnd())
                && (q.getNameOrMobile() == null || q.getNameOrMobile().equals(r.getCustomerMobile())
                    || (r.getCustomerName() != null && r.getCustomerName().contains(q.getNameOrMobile())))
                && (q.getUserId() == null || q.getUserId().equals(r.getUserId()))
                && (q.getUserIds() == null || q.getUserIds().contains(r.getUserId()))
                && (q.getSource() == null || q.getSource().equals(r.getSource()))
                && (q.getSources() == null || q.getSources().isEmpty() || q.getSources().contains(r.getSource()))
                && (q.getStatus() == null || q.getStatus().equals(r.getStatus()));
    }
}
