/*
 * Converts the items of an OperatorResult so that customer ids end up in a requested customer type
 * and member ids end up in the user-id type, using ConvertServiceImpl.execConvert for both
 * mappings. resultConvert validates its input and then runs convertCustomer before convertMember.
 * That order matters because convertCustomer rebuilds the item list and carries each old member id
 * onto the new item, so convertMember then maps those carried ids. Both steps change and return
 * the same OperatorResult instance, so callers see the conversion in place.
 */
package com.syrizo.scrm.sop.service.impl;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.OperatorResult;
import com.syrizo.scrm.common.dto.OperatorResultItemDto;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.OperatorResultMemberType;
import com.syrizo.scrm.sop.operators.convert.ConvertServiceImpl;
import com.syrizo.scrm.sop.service.OperatorConvertService;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class OperatorConvertServiceImpl implements OperatorConvertService {

    private static final Logger log = LoggerFactory.getLogger(OperatorConvertServiceImpl.class);

    @Autowired
    private ConvertServiceImpl convertServiceImpl;

    @Override
    public OperatorResult resultConvert(OperatorResult result, Integer wantedResultType) {
        result.validate();
        // The wanted type must resolve to a known OperatorResultCustomerType, otherwise
        // Preconditions throws IllegalArgumentException before anything is changed.
        Preconditions.checkArgument(Objects.nonNull(OperatorResultCustomerType.getByType(wantedResultType)),
                "wantedResultType is not valid");
        // With no items there is nothing to map, so only the type labels change; member type
        // NOT_USE is also a value convertMember returns early on.
        if (CollectionUtils.isEmpty(result.getList())) {
            result.setCustomerType(wantedResultType);
            result.setMemberType(OperatorResultMemberType.NOT_USE.getType());
            return result;
        }
        convertCustomer(result, wantedResultType);
        convertMember(result);
        return result;
    }

    private OperatorResult convertCustomer(OperatorResult result, Integer wantedResultType) {
        // Already in the wanted type: the list and types are kept as they are.
        if (Objects.equals(result.getCustomerType(), wantedResultType)) {
            return result;
        }
        List<String> customerIds = result.getList().stream().map(item -> item.getCustomerId())
                .collect(Collectors.toList());
        // The returned map goes from an old customer id (key) to its converted id (value); an id
        // with no entry is dropped from the list, which the size log makes visible.
        Map<String, Object> map = convertServiceImpl.execConvert(result.getBizId(), customerIds,
                OperatorResultCustomerType.getByType(result.getCustomerType()),
                OperatorResultCustomerType.getByType(wantedResultType));
        log.info("convert before size={}, after size={}", CollectionUtils.size(result.getList()),
                CollectionUtils.size(map));
        // A repeated customer id keeps the first member id seen, and null member ids are allowed.
        Map<String, String> customerId2MemberId = new HashMap<>();
        result.getList().forEach(item -> customerId2MemberId.putIfAbsent(item.getCustomerId(), item.getMemberId()));

        List<OperatorResultItemDto> list = Lists.newArrayList();
        // Each map entry becomes one new item, e.g. items [(c1,m1),(c2,null)] with map {c1→"x1"}
        // give [(x1,m1)], and c2 is gone.
        map.forEach((key, value) -> {
            OperatorResultItemDto dto = new OperatorResultItemDto();
            if (value instanceof String) {
                dto.setCustomerId((String) value);
            } else {
                dto.setCustomerId(value.toString());
            }
            dto.setMemberId(customerId2MemberId.get(key));
            list.add(dto);
        });

        // The list and customer type are replaced only after the whole new list is built.
        result.setList(list);
        result.setCustomerType(wantedResultType);
        return result;
    }

    private OperatorResult convertMember(OperatorResult result) {
        // NOT_USE has no member ids to map and USER_ID is already the target type.
        if (Objects.equals(result.getMemberType(), OperatorResultMemberType.NOT_USE.getType())
                || Objects.equals(result.getMemberType(), OperatorResultMemberType.USER_ID.getType())) {
            return result;
        }
        List<String> memberIds = result.getList().stream().map(item -> item.getMemberId()).filter(item -> Objects.nonNull(item))
                .collect(Collectors.toList());
        // When every member id is null no call is made, and memberType keeps its old value.
        if (CollectionUtils.isEmpty(memberIds)) {
            log.info("memberIds is empty");
            return result;
        }
        Map<String, Object> map = convertServiceImpl.execConvert(result.getBizId(), memberIds,
                OperatorResultMemberType.getByType(result.getMemberType()), OperatorResultMemberType.USER_ID);
        log.info("convert before size={}, after size={}", CollectionUtils.size(result.getList()),
                CollectionUtils.size(map));

        // A member id that is null or has no mapping makes newMemberId null, and the item is then
        // left without a member id.
        for (OperatorResultItemDto dto : result.getList()) {
            // For example, with map {m1→"u1"}, items with member ids m1, m9 and null end with u1,
            // null and null.
            Object newMemberId = map.get(dto.getMemberId());
            if (newMemberId == null) {
                dto.setMemberId(null);
            } else if (newMemberId instanceof String) {
                dto.setMemberId((String) newMemberId);
            } else {
                dto.setMemberId(newMemberId.toString());
            }
        }
        // Marking the type as USER_ID makes a later call on the same result return early.
        result.setMemberType(OperatorResultMemberType.USER_ID.getType());
        return result;
    }
}
