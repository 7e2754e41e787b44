/* Stand-in for the customer centre's order service (outside code): keeps the orders entered by hand in the shared order store and lists, finds, reassigns and deletes them. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.QueryOrderListReq;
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
