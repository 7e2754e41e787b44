/* Stand-in for the customer centre's pay-record service (outside code): lists the pay records of the orders in the shared order store and reports them by product and department. Records stay unpaid until the payer pays: here only a test's own call to markOrderPaid does. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.QueryOrderSkuDepPayRecordReportReq;
import cn.mirevo.customer.center.dto.req.QueryPayRecordListReq;
import cn.mirevo.customer.center.dto.req.order.OrderSkuListReq;
import cn.mirevo.customer.center.dto.resp.OrderPayRecordResp;
import cn.mirevo.customer.center.dto.resp.OrderSkuDepPayRecordReportList;
import cn.mirevo.customer.center.dto.resp.OrderSkuDepPayRecordReportResp;
import cn.mirevo.customer.center.dto.resp.PagePayRecordResp;
import cn.mirevo.customer.center.dto.resp.PayRecordListResp;
import cn.mirevo.customer.center.dto.resp.PayRecordStatisticsResp;
import cn.mirevo.customer.center.enums.PayStatusEnum;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerPayRecordService {

    @Autowired
    private CustomerOrderStore store;

    /**
     * The business's pay records, newest order first: one page, or all when no page is given. A non-empty
     * userIds keeps the records of orders made by those members, else a userId keeps that member's.
     */
    public PagePayRecordResp queryPayRecordList(QueryPayRecordListReq q) {
        List<PayRecordListResp> all = new ArrayList<>();
        for (CustomerOrderStore.Order o : store.find(o -> Objects.equals(o.getBizId(), q.getBizId()))) {
            Long userId = o.getReq().getUserId();
            Collection<Long> userIds = q.getUserIds();
            if (userIds != null && !userIds.isEmpty() ? !userIds.contains(userId)
                    : q.getUserId() != null && !q.getUserId().equals(userId)) {
                continue;
            }
            if (q.getOrderNo() != null && !q.getOrderNo().equals(o.getOrderNo())) {
                continue;
            }
            for (OrderPayRecordResp r : o.getPayRecords()) {
                Date payTime = r.getPayTime();
                if ((q.getPayTimeStart() != null && (payTime == null || payTime.before(q.getPayTimeStart())))
                        || (q.getPayTimeEnd() != null && (payTime == null || payTime.after(q.getPayTimeEnd())))
                        || (q.getPaidAmountStart() != null && (r.getPayAmount() == null || r.getPayAmount() < q.getPaidAmountStart()))) {
                    continue;
                }
                all.add(toResp(o, r));
            }
        }
        PagePayRecordResp resp = new PagePayRecordResp();
        PageDto page = new PageDto();
        resp.setList(CustomerOrderStore.page(all, q.getPageDto(), page));
        resp.setPageDto(page);
        return resp;
    }

    /**
     * The business's orders (by order time when a range is given) by product, each product's row followed
     * by a row per achieving department; the totals count each order once.
     */
    public OrderSkuDepPayRecordReportResp queryOrderSkuDepPayRecordReport(QueryOrderSkuDepPayRecordReportReq q) {
        List<CustomerOrderStore.Order> orders = store.find(o -> Objects.equals(o.getBizId(), q.getBizId())
                && (q.getOrderTimeStart() == null || !o.getOrderTime().before(q.getOrderTimeStart()))
                && (q.getOrderTimeEnd() == null || !o.getOrderTime().after(q.getOrderTimeEnd())));
        Map<String, OrderSkuDepPayRecordReportList> skuRows = new LinkedHashMap<>();
        Map<String, Map<String, OrderSkuDepPayRecordReportList>> depRows = new LinkedHashMap<>();
        PayRecordStatisticsResp statistics = new PayRecordStatisticsResp();
        statistics.setOrderCount(0);
        statistics.setTotalOrderAmount(0L);
        statistics.setTotalPayAmount(0L);
        statistics.setTotalRemainAmount(0L);
        for (CustomerOrderStore.Order o : orders) {
            long amount = o.orderAmount();
            long paid = o.paidAmount();
            add(statistics, amount, paid);
            Long departId = o.getReq().getAchieveDepartId();
            String departName = departId == null ? "未分配部门" : String.valueOf(departId);
            o.skus().stream().map(OrderSkuListReq::getSkuNo).filter(Objects::nonNull).distinct().forEach(skuNo -> {
                String skuName = o.skus().stream().filter(s -> skuNo.equals(s.getSkuNo())).map(OrderSkuListReq::getSkuName)
                        .findFirst().orElse(null);
                add(skuRows.computeIfAbsent(skuNo, k -> row(skuNo, skuName, null)), amount, paid);
                add(depRows.computeIfAbsent(skuNo, k -> new LinkedHashMap<>())
                        .computeIfAbsent(departName, k -> row(skuNo, skuName, departName)), amount, paid);
            });
        }
        skuRows.forEach((skuNo, row) -> row.setDepList(new ArrayList<>(depRows.get(skuNo).values())));
        OrderSkuDepPayRecordReportResp resp = new OrderSkuDepPayRecordReportResp();
        resp.setList(new ArrayList<>(skuRows.values()));
        resp.setStatistics(statistics);
        return resp;
    }

    /** Stub-only, a test's own call standing for the payer: pays the order's unpaid records now. */
    public void markOrderPaid(Long bizId, String orderNo) {
        CustomerOrderStore.Order order = store.byOrderNo(bizId, orderNo);
        if (order == null) {
            throw new IllegalArgumentException("order not found: " + orderNo);
        }
        for (OrderPayRecordResp r : order.getPayRecords()) {
            if (!Objects.equals(r.getPayStatus(), PayStatusEnum.PAID.getValue())) {
                r.setPayStatus(PayStatusEnum.PAID.getValue());
                r.setPayTime(new Date());
            }
        }
    }

    private static OrderSkuDepPayRecordReportList row(String skuNo, String skuName, String departName) {
        OrderSkuDepPayRecordReportList row = new OrderSkuDepPayRecordReportList();
        row.setSkuNo(skuNo);
        row.setSkuName(skuName);
        row.setDepartName(departName);
        row.setOrderCount(0);
        row.setTotalOrderAmount(0L);
        row.setTotalPayAmount(0L);
        row.setTotalRemainAmount(0L);
        return row;
    }

    private static void add(OrderSkuDepPayRecordReportList row, long amount, long paid) {
        row.setOrderCount(row.getOrderCount() + 1);
        row.setTotalOrderAmount(row.getTotalOrderAmount() + amount);
        row.setTotalPayAmount(row.getTotalPayAmount() + paid);
        row.setTotalRemainAmount(row.getTotalRemainAmount() + amount - paid);
    }

    private static void add(PayRecordStatisticsResp s, long amount, long paid) {
        s.setOrderCount(s.getOrderCount() + 1);
        s.setTotalOrderAmount(s.getTotalOrderAmount() + amount);
        s.setTotalPayAmount(s.getTotalPayAmount() + paid);
        s.setTotalRemainAmount(s.getTotalRemainAmount() + amount - paid);
    }

    private static PayRecordListResp toResp(CustomerOrderStore.Order o, OrderPayRecordResp r) {
        PayRecordListResp resp = new PayRecordListResp();
        long paid = o.paidAmount();
        resp.setNum(r.getNum());
        resp.setOrderNo(o.getOrderNo());
        resp.setBizId(o.getBizId());
        resp.setSourceDesc(o.getReq().getSource());
        resp.setSkuName(o.skus().stream().map(OrderSkuListReq::getSkuName).filter(Objects::nonNull).collect(Collectors.joining(",")));
        resp.setOrderAmount(o.getReq().getOrderAmount());
        resp.setDiscountAmount(o.getReq().getDiscountAmount());
        resp.setPaidAmount(paid);
        resp.setTotalRemainAmount(o.orderAmount() - paid);
        resp.setPayAmount(r.getPayAmount());
        resp.setPayStatus(r.getPayStatus());
        resp.setTypeDesc(CustomerOrderStore.channelDesc(r.getChannelType()));
        resp.setPayTime(r.getPayTime());
        resp.setCustomerName(o.getReq().getCustomerName());
        resp.setCustomerPhone(o.getReq().getCustomerMobile());
        resp.setUserId(o.getReq().getUserId());
        return resp;
    }
}
