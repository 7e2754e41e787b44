/* Stand-in for the customer centre's order-submit service (outside code): files an order's pay records, refunds, shipments, address and customer in the shared stores. Pay records come in unpaid; only the payer (in tests, CcCustomerPayRecordService.markOrderPaid) pays them. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.order.LogisticsReq;
import cn.mirevo.customer.center.dto.req.order.OrderRecordReq;
import cn.mirevo.customer.center.dto.req.order.OrderSubmitReq;
import cn.mirevo.customer.center.dto.req.order.SetOrderRefundInfoReq;
import cn.mirevo.customer.center.dto.resp.LogisticsResp;
import cn.mirevo.customer.center.dto.resp.OrderPayRecordResp;
import cn.mirevo.customer.center.dto.resp.RefundOrderListResp;
import cn.mirevo.customer.center.enums.PayStatusEnum;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.stream.Stream;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OrderCenterService {

    @Autowired
    private CustomerOrderStore orders;
    @Autowired
    private CustomerCenterStore customers;

    /** The customer is filed by mobile; the rest goes to the order the records, refunds and shipments name, which must have been added before. */
    public synchronized void submit(OrderSubmitReq req) {
        List<OrderRecordReq> records = req.getOrderRecordReqs() == null ? new ArrayList<>() : req.getOrderRecordReqs();
        List<SetOrderRefundInfoReq> refunds = req.getOrderRefundInfoReqs() == null ? new ArrayList<>() : req.getOrderRefundInfoReqs();
        List<LogisticsReq> logistics = req.getLogisticsReqs() == null ? new ArrayList<>() : req.getLogisticsReqs();
        String orderNo = Stream.concat(Stream.concat(records.stream().map(OrderRecordReq::getOrderNo),
                        refunds.stream().map(SetOrderRefundInfoReq::getOrderNo)), logistics.stream().map(LogisticsReq::getOrderNo))
                .filter(Objects::nonNull).findFirst().orElse(null);
        String customerNum = req.getLeadsReq() == null ? null : customers.numOf(req.getBizId(), "mobile", req.getLeadsReq().getMobile());
        if (orderNo == null) {
            return;
        }
        CustomerOrderStore.Order order = orders.byOrderNo(req.getBizId(), orderNo);
        if (order == null) {
            throw new IllegalArgumentException("order not found: " + orderNo);
        }
        for (OrderRecordReq r : records) {
            OrderPayRecordResp old = order.getPayRecords().stream().filter(p -> p.getNum().equals(r.getNum())).findFirst().orElse(null);
            order.getPayRecords().remove(old);
            if (!Objects.equals(r.getIsDeleted(), 1)) {
                OrderPayRecordResp p = new OrderPayRecordResp();
                BeanUtils.copyProperties(r, p);
                p.setNum(r.getNum() != null ? r.getNum() : orders.nextNum("P"));
                p.setPayStatus(old != null ? old.getPayStatus() : PayStatusEnum.UNPAID.getValue());
                p.setPayTime(old != null ? old.getPayTime() : null);
                order.getPayRecords().add(p);
            }
        }
        for (SetOrderRefundInfoReq r : refunds) {
            order.getRefunds().removeIf(p -> p.getNum().equals(r.getNum()));
            if (!Objects.equals(r.getIsDeleted(), 1)) {
                RefundOrderListResp p = new RefundOrderListResp();
                BeanUtils.copyProperties(r, p);
                p.setNum(r.getNum() != null ? r.getNum() : orders.nextNum("R"));
                order.getRefunds().add(p);
            }
        }
        order.getLogistics().clear();
        for (LogisticsReq l : logistics) {
            LogisticsResp p = new LogisticsResp();
            BeanUtils.copyProperties(l, p);
            order.getLogistics().add(p);
        }
        if (req.getAddressReq() != null && req.getAddressReq().getDeliveryAddress() != null) {
            order.setDeliveryAddress(req.getAddressReq().getDeliveryAddress());
        }
        if (customerNum != null) {
            order.setCustomerNum(customerNum);
        }
    }
}
