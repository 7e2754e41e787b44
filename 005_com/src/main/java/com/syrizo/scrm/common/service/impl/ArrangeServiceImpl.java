/*
 * Assigns each contact one sender by loading the listed users and contacts of the corp once, then
 * walking the contacts in sorted order while a per-call counter spreads the load. Users come from
 * WeworkUserMapper, filtered by their deletion flag, and contacts from WeworkContactMapper. build
 * merges both into a SelectedContact2WeworkUserDto that also lists every candidate sender. A blank
 * corpId or empty input returns an empty list without running any query.
 */
package com.syrizo.scrm.common.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.scrm.common.service.ArrangeService;
import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;
import com.syrizo.scrm.common.service.dto.WeworkUserDto;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 分单：每个客户从加了他的成员中选一名来发送。只选未删除的成员；几名可选时选本次分到客户最少的一名，
 * 一样多时按给出的顺序取前面的。没有可选成员的客户不在结果里。结果按客户 id 排序。
 */
@Service
public class ArrangeServiceImpl implements ArrangeService {

    @Autowired
    private WeworkUserMapper weworkUserMapper;

    @Autowired
    private WeworkContactMapper weworkContactMapper;

    @Override
    public List<SelectedContact2WeworkUserDto> arrangeAvailableWeworkUserId(String corpId, Map<String, List<String>> contactUserIds) {
        List<SelectedContact2WeworkUserDto> result = Lists.newArrayList();
        if (StringUtils.isBlank(corpId) || MapUtils.isEmpty(contactUserIds)) {
            return result;
        }
        // Gathers the distinct non-blank user ids across all contacts and skips null lists;
        // LinkedHashSet keeps first-seen order and removes duplicates before the query.
        Set<String> userIds = contactUserIds.values().stream().filter(list -> list != null)
                .flatMap(List::stream).filter(StringUtils::isNotBlank).collect(Collectors.toCollection(LinkedHashSet::new));
        // No query runs when there are no ids. Only users whose isDeleted is null or 0 are kept,
        // and if weworkUserId repeats, the first row wins instead of toMap throwing.
        Map<String, WeworkUser> userId2User = userIds.isEmpty() ? Maps.newHashMap()
                : weworkUserMapper.queryWeworkUserInfoList(corpId, userIds).stream()
                .filter(user -> user.getIsDeleted() == null || user.getIsDeleted() == 0)
                .collect(Collectors.toMap(WeworkUser::getWeworkUserId, Function.identity(), (a, b) -> a));
        // Contact details are looked up once for all keys; a contact id with no row still gets a
        // result, just without contact fields (see build).
        Map<String, WeworkContact> contactId2Contact = weworkContactMapper.queryWeworkContactList(corpId, contactUserIds.keySet()).stream()
                .collect(Collectors.toMap(WeworkContact::getContactId, Function.identity(), (a, b) -> a));

        // Assignment counts live only for this call and start empty each time, so balancing does
        // not carry across calls.
        Map<String, Integer> userId2Count = Maps.newHashMap();
        // TreeMap walks contact ids in natural String order, which fixes both the output order and
        // the order in which counts build up for tie-breaking.
        for (Map.Entry<String, List<String>> entry : new TreeMap<>(contactUserIds).entrySet()) {
            List<WeworkUser> candidates = new ArrayList<>();
            if (entry.getValue() != null) {
                // distinct drops repeated ids within one contact, and unknown or deleted users
                // fall out because the map lookup returns null; the contact's own ordering is
                // preserved.
                entry.getValue().stream().distinct().map(userId2User::get).filter(user -> user != null).forEach(candidates::add);
            }
            if (candidates.isEmpty()) {
                continue;
            }
            // Strict less-than keeps the earlier candidate on ties. Example: c1:[u1,u2],
            // c2:[u1,u2], c3:[u2,u1]; c1 gets u1 (0 vs 0), c2 gets u2 (0 < 1), c3 gets u2 (1 vs 1,
            // first listed).
            WeworkUser chosen = candidates.get(0);
            for (WeworkUser candidate : candidates) {
                if (userId2Count.getOrDefault(candidate.getWeworkUserId(), 0) < userId2Count.getOrDefault(chosen.getWeworkUserId(), 0)) {
                    chosen = candidate;
                }
            }
            // The count is bumped only for the chosen user, after selection, so later contacts see
            // the updated load.
            userId2Count.merge(chosen.getWeworkUserId(), 1, Integer::sum);
            result.add(build(entry.getKey(), contactId2Contact.get(entry.getKey()), chosen, candidates));
        }
        return result;
    }

    /**
     * Contact fields are filled only when the contact row was found, so otherwise only contactId
     * is set. availableSenders lists every candidate, the chosen one included, in candidate order,
     * using the internal user id.
     */
    private SelectedContact2WeworkUserDto build(String contactId, WeworkContact contact, WeworkUser chosen, List<WeworkUser> candidates) {
        SelectedContact2WeworkUserDto dto = new SelectedContact2WeworkUserDto();
        dto.setContactId(contactId);
        if (contact != null) {
            dto.setContactDigitId(contact.getWeworkDigitId());
            dto.setContactName(contact.getName());
            dto.setCustomerNum(contact.getCustomerNum());
            dto.setContactAvatar(contact.getAvatar());
            dto.setContactCorpName(contact.getCorpName());
        }
        dto.setWeworkNum(chosen.getNum());
        dto.setWeworkUserDigitId(chosen.getWeworkDigitId());
        dto.setWeworkName(chosen.getName());
        dto.setWeworkAlias(chosen.getAlias());
        dto.setWeworkAvatar(chosen.getAvatar());
        dto.setAvailableSenders(candidates.stream()
                .map(user -> new WeworkUserDto(user.getId(), user.getNum(), user.getName(), user.getAlias(), user.getAvatar()))
                .collect(Collectors.toList()));
        return dto;
    }
}
