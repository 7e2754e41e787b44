/* Stand-in for the trade system's order service (outside code): each business's orders in memory, exported a page at a time. */
package cn.mirevo.trade.service;

import cn.mirevo.trade.dto.OrderExportRespDto;
import cn.mirevo.trade.dto.OrderListExportReqDto;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class RpcOrderService {

    private final Map<Long, List<OrderExportRespDto>> orders = new ConcurrentHashMap<>();

    /** The page of the business's orders made by the given members or departments (all when neither is given). */
    public List<OrderExportRespDto> queryExportOrderData(OrderListExportReqDto req) {
        List<OrderExportRespDto> all = orders.getOrDefault(req.getBizId(), new ArrayList<>()).stream()
                .filter(o -> (req.getManageUserIds() == null && req.getManageNodeIds() == null)
                        || (req.getManageUserIds() != null && req.getManageUserIds().contains(o.getUserId()))
                        || (req.getManageNodeIds() != null && req.getManageNodeIds().contains(o.getNodeId())))
                .collect(Collectors.toList());
        int from = Math.min(req.getPageDto().getOffset(), all.size());
        return all.subList(from, Math.min(from + req.getPageDto().getPageSize(), all.size())).stream().map(o -> {
            OrderExportRespDto copy = new OrderExportRespDto();
            BeanUtils.copyProperties(o, copy);
            return copy;
        }).collect(Collectors.toList());
    }

    /** Stub-only, standing for orders placed in the trade system: adds an order of the business. */
    public void addOrder(Long bizId, OrderExportRespDto order) {
        orders.computeIfAbsent(bizId, k -> new CopyOnWriteArrayList<>()).add(order);
    }
}
