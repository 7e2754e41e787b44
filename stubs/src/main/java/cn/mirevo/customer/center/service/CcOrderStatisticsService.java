/* Stand-in for the customer centre's order-statistics service (outside code): the big screen's order list, sums and customer map, computed from the orders in CustomerOrderStore. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CcCustomerAreaReq;
import cn.mirevo.customer.center.dto.req.order.AmountStatisticsResp;
import cn.mirevo.customer.center.dto.req.order.BigScreenOrderReq;
import cn.mirevo.customer.center.dto.resp.CcCustomerStatisticsResp;
import cn.mirevo.customer.center.dto.resp.OrderPayRecordResp;
import cn.mirevo.customer.center.dto.resp.OrderSkuResp;
import cn.mirevo.customer.center.enums.PayStatusEnum;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcOrderStatisticsService {

    private static final String NO_AREA = "";

    @Autowired
    private CustomerOrderStore orders;

    @Autowired
    private CustomerCenterStore customers;

    /** The products of the paid orders, paid in the period, last paid first. */
    public List<OrderSkuResp> orderList(BigScreenOrderReq req) {
        List<OrderSkuResp> list = new ArrayList<>();
        for (CustomerOrderStore.Order o : orders.find(o -> counted(req, o))) {
            Date paidTime = o.getPayRecords().stream()
                    .filter(r -> Objects.equals(r.getPayStatus(), PayStatusEnum.PAID.getValue()) && r.getPayTime() != null)
                    .map(OrderPayRecordResp::getPayTime).max(Comparator.naturalOrder()).orElse(null);
            if (paidTime == null || !inPeriod(paidTime, req.getStartTime(), req.getEndTime())) {
                continue;
            }
            o.skus().forEach(s -> {
                OrderSkuResp sku = new OrderSkuResp();
                sku.setSkuNo(s.getSkuNo());
                sku.setSkuName(s.getSkuName());
                sku.setSkuImgUrl(s.getSkuImgUrl());
                sku.setGoodsNum(s.getGoodsNum());
                sku.setTotalPrice(s.getTotalPrice());
                sku.setSource(s.getSource());
                sku.setSkuAmount(s.getSkuAmount());
                sku.setOrderNo(o.getOrderNo());
                sku.setPaidTime(paidTime);
                list.add(sku);
            });
        }
        list.sort(Comparator.comparing(OrderSkuResp::getPaidTime).reversed());
        return list;
    }

    /** How many orders were placed in the period, their amount and what of it is paid. */
    public AmountStatisticsResp amountStatistics(BigScreenOrderReq req) {
        List<CustomerOrderStore.Order> list = orders.find(o -> counted(req, o)
                && inPeriod(o.getOrderTime(), req.getStartTime(), req.getEndTime()));
        AmountStatisticsResp resp = new AmountStatisticsResp();
        resp.setOrderCount((long) list.size());
        resp.setOrderAmount(list.stream().mapToLong(CustomerOrderStore.Order::orderAmount).sum());
        resp.setPaidAmount(list.stream().mapToLong(CustomerOrderStore.Order::paidAmount).sum());
        return resp;
    }

    /** The customers of the business's orders placed in the period, by the customer's area. */
    public List<CcCustomerStatisticsResp> orderMapStatistics(CcCustomerAreaReq req) {
        Set<String> nums = new LinkedHashSet<>();
        for (CustomerOrderStore.Order o : orders.find(o -> Objects.equals(o.getBizId(), req.getBizId())
                && inPeriod(o.getOrderTime(), req.getStartTime(), req.getEndTime()))) {
            String num = o.getCustomerNum() != null ? o.getCustomerNum()
                    : customers.find(req.getBizId(), "mobile", o.getReq().getCustomerMobile());
            if (num != null && (req.getCustomerNums() == null || req.getCustomerNums().contains(num))) {
                nums.add(num);
            }
        }
        Map<String, List<String>> byArea = new LinkedHashMap<>();
        for (String num : nums) {
            CustomerCenterStore.Customer c = customers.existing(req.getBizId(), num);
            String area = c == null || c.getArea() == null ? NO_AREA : c.getArea();
            byArea.computeIfAbsent(area, k -> new ArrayList<>()).add(num);
        }
        return byArea.entrySet().stream().map(e -> {
            CcCustomerStatisticsResp resp = new CcCustomerStatisticsResp();
            long count = e.getValue().size();
            long wechat = e.getValue().stream().filter(n -> customers.idOf(req.getBizId(), n, "contact") != null).count();
            resp.setBizId(req.getBizId());
            resp.setAreaCode(e.getKey());
            resp.setAreaName(e.getKey());
            resp.setCustomerCount(count);
            resp.setAddWechatCount(wechat);
            resp.setAddWechatRate((double) wechat / count);
            resp.setTotalRate((double) count / nums.size());
            return resp;
        }).collect(Collectors.toList());
    }

    private static boolean counted(BigScreenOrderReq req, CustomerOrderStore.Order o) {
        boolean biz = Boolean.TRUE.equals(req.getIsSystemAdmin())
                ? req.getExcludeBizIds() == null || !req.getExcludeBizIds().contains(o.getBizId())
                : Objects.equals(o.getBizId(), req.getBizId());
        List<Long> users = req.getUserIdLongs();
        return biz && (users == null || users.isEmpty() || users.contains(o.getReq().getUserId())
                || users.contains(o.getReq().getConsultantId()));
    }

    static boolean inPeriod(Date time, Date start, Date end) {
        return time != null && (start == null || !time.before(start)) && (end == null || !time.after(end));
    }
}
