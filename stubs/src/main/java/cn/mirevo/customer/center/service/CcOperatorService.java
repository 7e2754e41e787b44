/*
 * Stand-in for the customer centre's operator service (outside code): runs one SOP condition (customer tag, customer
 * stage, new customer) over the shared in-memory store and the program's wework relations, and writes the result,
 * finished, to the operator-result index in Elasticsearch under a new request id, where the centre puts the results
 * of its asynchronous runs. Customers are given by number, members by user id (tag and stage conditions look at the
 * members' wework user numbers the request maps the user ids to).
 */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerBindReq;
import cn.mirevo.customer.center.dto.req.CustomerStageReq;
import cn.mirevo.customer.center.dto.req.SetBindingReq;
import cn.mirevo.customer.center.dto.req.SetStageReq;
import cn.mirevo.customer.center.dto.req.operator.CustomerStageQueryReq;
import cn.mirevo.customer.center.dto.req.operator.CustomerTagQueryReq;
import cn.mirevo.customer.center.dto.req.operator.NewCustomerQueryReq;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.dto.OperatorResultItemDto;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactRelationMapper;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import org.apache.http.Header;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RestHighLevelClient;
import org.elasticsearch.common.xcontent.XContentType;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import tk.mybatis.mapper.entity.Example;

@Service
public class CcOperatorService {

    @Autowired
    private CustomerCenterStore store;
    @Autowired
    private RestHighLevelClient client;
    @Autowired
    private UserMapper userMapper;
    @Autowired
    private WeworkContactRelationMapper weworkContactRelationMapper;

    @Value("${scrm.elasticsearch.operatorResultIndex}")
    private String operatorResultIndex;

    /** Each (customer, member) whose tags from that member hold a tag of every group. */
    public String customerTagAsync(CustomerTagQueryReq req) {
        List<OperatorResultItemDto> items = new ArrayList<>();
        List<List<String>> groups = req.getTagGroups() == null ? Collections.emptyList() : req.getTagGroups();
        List<Map.Entry<Long, String>> members = members(req.getUserId2WeworkUserNumMap());
        for (CustomerCenterStore.Customer c : store.customersOf(req.getBizId())) {
            for (Map.Entry<Long, String> member : members) {
                Set<String> tags = c.getTags().get(CustomerCenterStore.userKey(member.getValue()));
                if (tags != null && !groups.isEmpty() && groups.stream().allMatch(g -> g.stream().anyMatch(tags::contains))) {
                    items.add(item(c.getNum(), String.valueOf(member.getKey())));
                }
            }
        }
        return save(req.getBizId(), items);
    }

    /** Each (customer, member) whose stage from that member, or the first stage for a bound customer with none, is asked for. */
    public String customerStageAsync(CustomerStageQueryReq req) {
        List<OperatorResultItemDto> items = new ArrayList<>();
        Set<Long> stageIds = req.getStageIds() == null ? Collections.emptySet() : req.getStageIds();
        List<Map.Entry<Long, String>> members = members(req.getUserIdWeworkUserNumMap());
        for (CustomerCenterStore.Customer c : store.customersOf(req.getBizId())) {
            for (Map.Entry<Long, String> member : members) {
                String userNum = member.getValue();
                Object stage = c.getStages().get(CustomerCenterStore.userKey(userNum));
                Long stageId = stage instanceof SetStageReq ? ((SetStageReq) stage).getStageId()
                        : stage instanceof CustomerStageReq ? ((CustomerStageReq) stage).getStageId() : null;
                if (stageId == null && c.getBindings().containsKey(CustomerCenterStore.userKey(userNum))) {
                    stageId = req.getFirstStageId();
                }
                if (stageId != null && stageIds.contains(stageId)) {
                    items.add(item(c.getNum(), String.valueOf(member.getKey())));
                }
            }
        }
        return save(req.getBizId(), items);
    }

    /**
     * Type 1 or 3: the members' wework contacts added in [addFriendStart, addFriendEnd] (a missing bound is open);
     * type 2 or 3: the customers bound to the members and not unbound (the store keeps no binding time).
     */
    public String newCustomerAsync(NewCustomerQueryReq req) {
        List<OperatorResultItemDto> items = new ArrayList<>();
        int type = req.getCustomerType() == null ? 0 : req.getCustomerType();
        List<Long> userIds = req.getUserIds() == null ? Collections.emptyList() : req.getUserIds();
        if ((type == 1 || type == 3) && !userIds.isEmpty()) {
            Map<Long, String> userWeworkIds = userMapper.queryUserAndWeworkUserMap(userIds);
            Map<String, Long> weworkUserIdToUser = new HashMap<>();
            userWeworkIds.forEach((userId, weworkUserId) -> weworkUserIdToUser.put(weworkUserId, userId));
            if (!weworkUserIdToUser.isEmpty()) {
                Example example = new Example(WeworkContactRelation.class);
                Example.Criteria criteria = example.createCriteria().andEqualTo("bizId", req.getBizId())
                        .andEqualTo("isDeleted", 0).andIn("weworkUserId", weworkUserIdToUser.keySet());
                if (req.getAddFriendStart() != null) {
                    criteria.andGreaterThanOrEqualTo("addTime", req.getAddFriendStart());
                }
                if (req.getAddFriendEnd() != null) {
                    criteria.andLessThanOrEqualTo("addTime", req.getAddFriendEnd());
                }
                for (WeworkContactRelation r : weworkContactRelationMapper.selectByExample(example)) {
                    String num = store.find(req.getBizId(), "contact", r.getContactId());
                    if (num != null) {
                        items.add(item(num, String.valueOf(weworkUserIdToUser.get(r.getWeworkUserId()))));
                    }
                }
            }
        }
        if (type == 2 || type == 3) {
            for (CustomerCenterStore.Customer c : store.customersOf(req.getBizId())) {
                for (Object b : c.getBindings().values()) {
                    Long userId = b instanceof SetBindingReq ? ((SetBindingReq) b).getUserId()
                            : b instanceof CustomerBindReq ? ((CustomerBindReq) b).getUserId() : null;
                    Integer deleted = b instanceof SetBindingReq ? ((SetBindingReq) b).getIsDeleted()
                            : b instanceof CustomerBindReq ? ((CustomerBindReq) b).getIsDeleted() : null;
                    if (userId != null && userIds.contains(userId) && !Objects.equals(deleted, 1)) {
                        items.add(item(c.getNum(), String.valueOf(userId)));
                    }
                }
            }
        }
        return save(req.getBizId(), items);
    }

    /** The members that have a wework user number. */
    private static List<Map.Entry<Long, String>> members(Map<Long, String> userNums) {
        List<Map.Entry<Long, String>> list = new ArrayList<>();
        if (userNums != null) {
            userNums.entrySet().stream().filter(e -> e.getKey() != null && e.getValue() != null).forEach(list::add);
        }
        return list;
    }

    private static OperatorResultItemDto item(String customerNum, String memberId) {
        OperatorResultItemDto item = new OperatorResultItemDto();
        item.setCustomerId(customerNum);
        item.setMemberId(memberId);
        return item;
    }

    /** Writes the finished result (customers by number, members by user id) and returns its request id. */
    private String save(Long bizId, List<OperatorResultItemDto> items) {
        OperatorResult result = new OperatorResult();
        result.setRequestId(UUID.randomUUID().toString().replace("-", ""));
        result.setBizId(bizId);
        result.setCustomerType(OperatorResultCustomerType.CUSTOMER_NUM.getType());
        result.setMemberType(OperatorResultMemberType.USER_ID.getType());
        result.setStatus(OperatorResultStatus.FINISH.getStatus());
        result.setList(items);
        result.setCreateTime(new Date());
        result.setUpdateTime(new Date());
        IndexRequest request = new IndexRequest(operatorResultIndex, "doc", result.getRequestId())
                .source(JacksonUtil.toMap(result), XContentType.JSON)
                .setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE);
        try {
            client.index(request, new Header[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return result.getRequestId();
    }
}
