/*
 * Contract for corp tags: resolving tag names and ids, saving tag groups and tags given as SDK
 * types, adding and removing tags on a contact, reading the tag ids of each contact, and handling
 * WeworkTagMsg sync messages.
 */
package com.syrizo.scrm.common.service;

import cn.mirevo.wework.sdk.entity.external.croptag.CorpTag;
import cn.mirevo.wework.sdk.entity.external.croptag.CorpTagGroup;
import com.syrizo.scrm.common.dto.WeworkTagMsg;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * 企业标签
 */
public interface ScrmTagService {

    /**
     * The only method here scoped by corpId without a bizId.
     */
    Map<String, String> getNameByIds(String corpId, Collection<String> ids);

    String getTagIdByNames(Long bizId, String groupName, String tagName);

    void saveTagGroup(Long bizId, String corpId, Long userId, CorpTagGroup tagGroup);

    void saveTag(Long bizId, String corpId, Long userId, String tagGroupId, CorpTag corpTag);

    /**
     * addTags and rmTags are separate lists, so one call can both add and remove tags on a
     * contact.
     */
    void attachTagByContactId(Long bizId, String contactId, List<String> addTags, List<String> rmTags);

    Map<String, List<String>> getTagIdsByContact(Long bizId, List<String> contactIds);

    void contactTagSync(WeworkTagMsg msg);

    void syncCrmTagDataToScrm(WeworkTagMsg msg);

    List<String> filterTagIds(Long bizId, List<String> tagIds);
}
