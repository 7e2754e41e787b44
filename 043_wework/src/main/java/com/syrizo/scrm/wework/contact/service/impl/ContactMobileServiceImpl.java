/*
 * Stores the remark phone numbers kept for each pair of member and contact, and reads them back
 * for one pair or grouped across many pairs. Reads go straight to the mapper. Saving first loads
 * the current numbers, splits the difference into numbers to add and numbers to remove, then
 * inserts before it deletes.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.wework.entity.WeworkContactMobile;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMobileMapper;
import com.syrizo.scrm.wework.contact.service.ContactMobileService;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class ContactMobileServiceImpl implements ContactMobileService {

    private static final Logger log = LoggerFactory.getLogger(ContactMobileServiceImpl.class);

    @Resource
    private WeworkContactMobileMapper weworkContactMobileMapper;

    @Autowired
    private IdGen idGen;

    @Override
    public Map<String, List<String>> getRemarkMobile(Long bizId, String corpId, List<String> weworkUserIds, List<String> contactIds) {
        List<WeworkContactMobile> weworkContactMobiles = weworkContactMobileMapper.queryRemarkMobileList(bizId, corpId, weworkUserIds, contactIds);
        Map<String, List<String>> remarkMobileMap = Maps.newHashMap();
        for (WeworkContactMobile contactMobile : weworkContactMobiles) {
            // The key is the member id and the contact id joined with no separator, so member "u1"
            // with contact "c2" gives "u1c2". Callers must build their lookup keys the same way.
            // Rows that share a key collect their numbers in the order the mapper returns them.
            String key = contactMobile.getWeworkUserId() + contactMobile.getContactId();
            if (remarkMobileMap.containsKey(key)){
                remarkMobileMap.get(key).add(contactMobile.getRemarkMobile());
            } else {
                List<String> list = Lists.newArrayList(contactMobile.getRemarkMobile());
                remarkMobileMap.put(key, list);
            }
        }
        return remarkMobileMap;
    }

    @Override
    public List<String> getRemarkMobile(String corpId, String weworkUserId, String contactId, Integer isDeleted) {
        Set<String> weworkContactMobiles = weworkContactMobileMapper.queryRemarkMobiles(corpId, weworkUserId, contactId, isDeleted);
        // An empty or null result becomes a new empty list, so this method never returns null.
        if (CollectionUtils.isEmpty(weworkContactMobiles)){
            return Lists.newArrayList();
        }
        return weworkContactMobiles.stream().collect(Collectors.toList());
    }

    @Override
    public void saveRemarkMobiles(Long bizId, String corpId, Long userId, String weworkUserId, String contactId, Set<String> remarkMobiles) {
        // Only rows queried with flag 0 count as current, so numbers outside that set are treated
        // as absent and can be inserted again.
        Set<String> originMobiles = weworkContactMobileMapper.queryRemarkMobiles(corpId, weworkUserId, contactId, 0);
        // Example: requested {A, B} against stored {B, C} gives unchanged {B}, added {A} and
        // removed {C}. Both sets must be non-null, because Guava's set views reject null.
        Set<String> notChange = Sets.intersection(remarkMobiles, originMobiles);
        Set<String> addMobiles = Sets.difference(remarkMobiles, notChange);
        Set<String> delMobiles = Sets.difference(originMobiles, notChange);
        // Every inserted row uses this one timestamp as both its creation time and its update
        // time.
        Date curDate = new Date();

        // 添加
        List<WeworkContactMobile> addContactMobiles = Lists.newArrayList();
        for (String mobile : addMobiles){
            WeworkContactMobile contactMobile = new WeworkContactMobile();
            contactMobile.setNum(idGen.getNum());
            contactMobile.setBizId(bizId);
            contactMobile.setCorpId(corpId);
            contactMobile.setWeworkUserId(weworkUserId);
            contactMobile.setContactId(contactId);
            contactMobile.setRemarkMobile(mobile);
            contactMobile.setCreateBy(userId);
            contactMobile.setUpdateBy(userId);
            contactMobile.setCreateTime(curDate);
            contactMobile.setUpdateTime(curDate);
            addContactMobiles.add(contactMobile);
        }
        // When there is nothing new, the mapper is skipped, so no empty batch insert is issued.
        if (CollectionUtils.isNotEmpty(addContactMobiles)){
            weworkContactMobileMapper.batchInsert(addContactMobiles);
        }
        // 删除
        if (CollectionUtils.isNotEmpty(delMobiles)){
            // Deletes run after inserts, and the mapper receives the acting user id along with the
            // numbers to remove.
            weworkContactMobileMapper.delByMobiles(corpId, userId, weworkUserId, contactId, delMobiles);
        }
    }

}
