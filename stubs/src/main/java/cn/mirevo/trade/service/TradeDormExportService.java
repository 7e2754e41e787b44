/* Stand-in for the trade system's dorm export service (outside code): the dorm's beds, rooms, resident students and check-out, cleaning and repair tasks in memory, exported a page at a time. */
package cn.mirevo.trade.service;

import cn.mirevo.trade.dto.DormBedListReq;
import cn.mirevo.trade.dto.DormBedResp;
import cn.mirevo.trade.dto.DormCheckoutListReq;
import cn.mirevo.trade.dto.DormCheckoutTaskResp;
import cn.mirevo.trade.dto.DormCleanTaskListReq;
import cn.mirevo.trade.dto.DormCleanTaskResp;
import cn.mirevo.trade.dto.DormMaintainTaskListReq;
import cn.mirevo.trade.dto.DormMaintainTaskResp;
import cn.mirevo.trade.dto.DormResideStudentReq;
import cn.mirevo.trade.dto.DormResideStudentResp;
import cn.mirevo.trade.dto.DormRoomListReq;
import cn.mirevo.trade.dto.DormRoomResp;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class TradeDormExportService {

    /** Rows by their class, in the order added. */
    private final Map<Class<?>, List<Object>> rows = new ConcurrentHashMap<>();

    public List<DormBedResp> exportDormBed(DormBedListReq req) {
        return page(DormBedResp.class, req.getPageDto(), null, null);
    }

    public List<DormRoomResp> exportDormRoom(DormRoomListReq req) {
        return page(DormRoomResp.class, req.getPageDto(), null, null);
    }

    public List<DormResideStudentResp> exportDormStudent(DormResideStudentReq req) {
        return page(DormResideStudentResp.class, req.getPageDto(), null, null);
    }

    public List<DormCheckoutTaskResp> exportDormCheckoutTask(DormCheckoutListReq req) {
        return page(DormCheckoutTaskResp.class, req.getPageDto(), req.getManageUserIds(), DormCheckoutTaskResp::getHandlerId);
    }

    public List<DormCleanTaskResp> exportDormCleanTask(DormCleanTaskListReq req) {
        return page(DormCleanTaskResp.class, req.getPageDto(), req.getManageUserIds(), DormCleanTaskResp::getHandlerId);
    }

    public List<DormMaintainTaskResp> exportDormMaintainTask(DormMaintainTaskListReq req) {
        return page(DormMaintainTaskResp.class, req.getPageDto(), req.getManageUserIds(), DormMaintainTaskResp::getHandlerId);
    }

    /** Stub-only, standing for the dorm's own screens: adds a bed, room, student or task (a row of one of the Resp classes). */
    public void addRow(Object row) {
        rows.computeIfAbsent(row.getClass(), k -> new CopyOnWriteArrayList<>()).add(row);
    }

    /** The page of the rows of that class, only those whose handler is one of the members when members are given. */
    private <T> List<T> page(Class<T> type, PageDto page, Set<Long> handlerIds, Function<T, Long> handler) {
        List<T> all = rows.getOrDefault(type, new CopyOnWriteArrayList<>()).stream().map(type::cast)
                .filter(r -> handlerIds == null || handlerIds.contains(handler.apply(r))).collect(Collectors.toList());
        int from = Math.min(page.getOffset(), all.size());
        return all.subList(from, Math.min(from + page.getPageSize(), all.size())).stream().map(r -> {
            T copy = BeanUtils.instantiateClass(type);
            BeanUtils.copyProperties(r, copy);
            return copy;
        }).collect(Collectors.toList());
    }
}
