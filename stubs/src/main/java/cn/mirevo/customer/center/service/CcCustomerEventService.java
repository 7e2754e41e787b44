/* Stand-in for the customer centre's event service (outside code): keeps each customer's events (visits, added mobiles, live...), in the shared store. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerEventReq;
import cn.mirevo.customer.center.dto.req.event.EventListQueryParams;
import cn.mirevo.customer.center.dto.req.event.EventQueryParams;
import cn.mirevo.customer.center.dto.resp.EventListResp;
import cn.mirevo.customer.center.dto.resp.EventResp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerEventService {

    @Autowired
    private CustomerCenterStore store;

    public void add(CustomerEventReq req) {
        if (req.getEventType() == null) {
            throw new IllegalArgumentException("eventType is required");
        }
        store.customer(req.getBizId(), req.getCustomerNum()).getEvents().add(req);
    }

    /** Adds each event of the merchant, from the given source; one without a type refuses the whole batch. */
    public void addBatch(Long bizId, String source, List<CustomerEventReq> reqs) {
        if (reqs.stream().anyMatch(r -> r.getEventType() == null)) {
            throw new IllegalArgumentException("eventType is required");
        }
        for (CustomerEventReq req : reqs) {
            req.setBizId(bizId);
            req.setSource(source);
            add(req);
        }
    }

    /** Gives the customer's events of the same type and access (eventData.accessNum) the submitted values of the request. */
    public void updateVisitPage(CustomerEventReq req) {
        CustomerCenterStore.Customer c = store.existing(req.getBizId(), req.getCustomerNum());
        String accessNum = req.getEventData() == null ? null : req.getEventData().getAccessNum();
        if (c == null || accessNum == null) {
            return;
        }
        c.getEvents().stream().map(e -> (CustomerEventReq) e)
                .filter(e -> Objects.equals(e.getEventType(), req.getEventType()) && e.getEventData() != null
                        && accessNum.equals(e.getEventData().getAccessNum()))
                .forEach(e -> e.getEventData().setSubmitList(req.getEventData().getSubmitList()));
    }

    /**
     * The customer's events in the time range whose type and module match one of the type params
     * (any module when a param lists none), newest first, a page at a time.
     */
    public EventListResp list(EventQueryParams params) {
        CustomerCenterStore.Customer c = store.existing(params.getBizId(), params.getCustomerNum());
        List<EventResp> all = c == null ? new ArrayList<>() : c.getEvents().stream()
                .map(e -> (CustomerEventReq) e)
                .filter(e -> params.getStartTime() == null || (e.getEventTime() != null && !e.getEventTime().before(params.getStartTime())))
                .filter(e -> params.getEndTime() == null || (e.getEventTime() != null && !e.getEventTime().after(params.getEndTime())))
                .filter(e -> params.getTypeParams() == null || params.getTypeParams().stream().anyMatch(t -> matches(t, e)))
                .sorted(Comparator.comparing(CustomerEventReq::getEventTime, Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
                .map(e -> {
                    EventResp r = new EventResp();
                    BeanUtils.copyProperties(e, r);
                    return r;
                }).collect(Collectors.toList());
        EventListResp resp = new EventListResp();
        resp.setPageDto(params.getPageDto());
        resp.setList(CcCustomerInfoService.page(all, resp.getPageDto()));
        return resp;
    }

    private static boolean matches(EventListQueryParams t, CustomerEventReq e) {
        if (!Objects.equals(t.getEventType(), e.getEventType())) {
            return false;
        }
        if (t.getModuleTypes() == null || t.getModuleTypes().isEmpty()) {
            return true;
        }
        String module = e.getEventData() == null || e.getEventData().getModule() == null ? null : e.getEventData().getModule().getType();
        return t.getModuleTypes().contains(module);
    }
}
