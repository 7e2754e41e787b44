/*
 * MyBatis mapper for WeworkTag rows built on the tk.mybatis generic Mapper. Lookups are scoped by
 * corpId or bizId and narrowed by group id, tag ids, tag numbers or names. Several methods return
 * String-to-String maps rather than entity lists, and TagGroupPair lists select tags by group and
 * tag together. One default method reuses another query rather than binding its own statement.
 */
package com.syrizo.scrm.dal.weworkTag.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPairInfo;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkTagCriteria;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkTagMapper extends Mapper<WeworkTag> {
    int deleteByFilter(WeworkTagCriteria criteria);
    /**
     * Corp-wide read with no group filter, unlike queryTagList, which also narrows by groupId.
     */
    List<WeworkTag> queryByCorpId(@Param("corpId") String corpId);

    int batchInsert(@Param("list") Collection<WeworkTag>  list);

    List<WeworkTag> queryTagList(@Param("corpId") String corpId, @Param("groupId") String groupId);

    List<String> queryExistTagIds(@Param("corpId") String corpId, @Param("groupId") String groupId);

    void delWeworkTagByGroup(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("groupIds") Collection<String> groupIds, @Param("updateBy") Long updateBy);

    void delWeworkTagByTagId(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("tagIds") Collection<String> tagIds, @Param("updateBy") Long updateBy);

    int logicDeleteByGroupId(@Param("corpId") String corpId, @Param("groupId") String groupId, @Param("updateBy") Long updateBy);

    int logicDeleteByTagId(@Param("corpId") String corpId, @Param("tagId") String tagId, @Param("updateBy") Long updateBy);

    void updateWeworkTag(@Param("bizId") Long bizId, @Param("corpId") String corpId, @Param("tagId") String tagId, @Param("name") String name, @Param("updateBy") Long updateBy);

    @MapF2F
    Map<String, String> selectTagIdAndNameByCorpIdAndTagIds(@Param("corpId") String corpId, @Param("tagIds") Collection<String> tagIds);

    @MapF2F
    Map<String, String> selectTagNumAndNameByCorpIdAndTagNums(@Param("corpId") String corpId, @Param("tagNums")  Collection<String> tagNums);

    /**
     * Takes only corpId, so whatever it changes spans the whole corp rather than one group or tag.
     */
    int batchSuiteDeauth(@Param("corpId") String corpId);

    List<String> filterIsDeletedTag(@Param("corpId") String corpId, @Param("tagIds") Collection<String> tagIds);

    /**
     * The TagGroupPair collection is bound as list, the same name batchInsert uses, so the
     * statement iterates that name.
     */
    List<WeworkTag> queryByGroupTags(@Param("corpId")  String corpId, @Param("list") Collection<TagGroupPair> groupTags);

    @MapF2F
    Map<String, String> queryTagIdAndName(@Param("corpId") String corpId, @Param("tagIds") Collection<String> tagIds);

    /**
     * Default method with no logic of its own: it forwards both arguments to filterIsDeletedTag,
     * so changing that statement changes this result as well.
     */
    default List<String> selectTagIdsByCorpIdAndTagIds(String corpId, Collection<String> tagIds) {
        return filterIsDeletedTag(corpId, tagIds);
    }

    @MapF2F
    Map<String, String> queryTagIdsByName(@Param("corpId") String corpId, @Param("tagNames") Collection<String> tagNames);

    List<TagGroupPairInfo> queryByTagName(@Param("corpId") String corpId, @Param("tagName") String tagName);

    /**
     * 商户下标签组名与标签名都匹配的标签id，没有时为 null
     */
    String queryByGroupNameAndTagName(@Param("bizId") Long bizId, @Param("groupName") String groupName, @Param("tagName") String tagName);

    /**
     * 商户下仍存在（未删除）的标签id
     */
    List<String> filterExistTagIds(@Param("bizId") Long bizId, @Param("tagIds") Collection<String> tagIds);

    /**
     * Keyed by bizId rather than corpId, like queryByGroupNameAndTagName and filterExistTagIds
     * beside it.
     */
    List<String> queryDeletedTagIds(@Param("bizId") Long bizId);

    /**
     * Returns the same TagGroupPairInfo type as queryByTagName, but selects by a tag-id collection
     * instead of a single name.
     */
    List<TagGroupPairInfo> queryTagGroupPairByCorpIdAndTagIds(@Param("corpId") String corpId, @Param("tagIds") Collection<String> tagIds);

    /**
     * 标签组下按名称查标签：标签名 -> 标签id
     */
    @MapF2F
    Map<String, String> queryTagIdNameByGroupIdAndNames(@Param("bizId") Long bizId, @Param("groupId") String groupId, @Param("tagNames") Collection<String> tagNames);
}
