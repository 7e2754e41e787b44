/* Stand-in for the customer centre's follow-record service (outside code): keeps each customer's follow records, in the shared store. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.follow.FollowReq;
import cn.mirevo.customer.center.dto.req.follow.FollowQueryParams;
import cn.mirevo.customer.center.dto.resp.FollowListResp;
import cn.mirevo.customer.center.dto.resp.FollowResp;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerFollowRecordService {

    @Autowired
    private CustomerCenterStore store;

    public void add(FollowReq req) {
        store.customer(req.getBizId(), req.getCustomerNum()).getFollows().add(req);
    }

    /** The customer's follow records of the given types, newest first, a page at a time. */
    public FollowListResp list(FollowQueryParams params) {
        CustomerCenterStore.Customer c = store.existing(params.getBizId(), params.getCustomerNum());
        List<FollowResp> all = c == null ? new ArrayList<>() : c.getFollows().stream()
                .map(f -> (FollowReq) f)
                .filter(f -> params.getFollowTypes() == null || params.getFollowTypes().contains(f.getFollowType()))
                .sorted(Comparator.comparing(FollowReq::getFollowTime, Comparator.nullsFirst(Comparator.naturalOrder())).reversed())
                .map(f -> {
                    FollowResp r = new FollowResp();
                    BeanUtils.copyProperties(f, r);
                    return r;
                }).collect(Collectors.toList());
        FollowListResp resp = new FollowListResp();
        resp.setPageDto(params.getPageDto());
        resp.setList(CcCustomerInfoService.page(all, resp.getPageDto()));
        return resp;
    }

    /**
     * Counts of the business's follow records within the period: per member number for the given
     * members, and per user id for the given users' records made outside WeChat Work (no member number).
     */
    public FollowListResp countByUserIdOrWeworkNum(FollowQueryParams params) {
        List<FollowReq> all = store.customersOf(params.getBizId()).stream().flatMap(c -> c.getFollows().stream())
                .map(f -> (FollowReq) f)
                .filter(f -> f.getFollowTime() != null
                        && (params.getStartTime() == null || !f.getFollowTime().before(params.getStartTime()))
                        && (params.getEndTime() == null || !f.getFollowTime().after(params.getEndTime())))
                .collect(Collectors.toList());
        FollowListResp resp = new FollowListResp();
        resp.setWeworkNumCount(all.stream().filter(f -> f.getWeworkUserNum() != null && params.getWeworkNums() != null
                && params.getWeworkNums().contains(f.getWeworkUserNum()))
                .collect(Collectors.groupingBy(FollowReq::getWeworkUserNum, Collectors.counting())));
        resp.setUserIdsCount(all.stream().filter(f -> f.getWeworkUserNum() == null && f.getUserId() != null
                && params.getUserIds() != null && params.getUserIds().contains(f.getUserId()))
                .collect(Collectors.groupingBy(FollowReq::getUserId, Collectors.counting())));
        return resp;
    }

    /** All or none: every entry needs a customer number. */
    public void addBatch(Long bizId, String source, List<FollowReq> list) {
        list.forEach(r -> store.customer(bizId, r.getCustomerNum()));
        list.forEach(r -> store.customer(bizId, r.getCustomerNum()).getFollows().add(r));
    }
}
