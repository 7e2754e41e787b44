/*
 * MyBatis mapper for WeworkContactTag rows, layered on the tk.mybatis generic Mapper. Most methods
 * take a corpId and narrow it with collections of contact ids, wework user ids or tag ids.
 * TagGroupPair lists feed the matching queries that return Set results. ContactQueryParams objects
 * drive the filtered selects and the count. Every named argument binds by its @Param name to a
 * statement kept outside this interface, so those names and the statements must change together.
 */
package com.syrizo.scrm.dal.weworkTag.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.transfer.dto.ContactQueryParams;
import com.syrizo.scrm.dal.weworkTag.dto.TagGroupPair;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTag;
import com.syrizo.scrm.dal.weworkTag.entity.WeworkContactTagCriteria;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactTagMapper extends Mapper<WeworkContactTag> {
    /**
     * A single unannotated criteria argument, so the statement reads its properties by name; the
     * int is what MyBatis reports for the statement.
     */
    int deleteByFilter(WeworkContactTagCriteria criteria);

    /**
     * Both collections are bound by name for the statement to expand; how an empty or null
     * collection behaves is decided by that statement, not by this signature.
     */
    List<WeworkContactTag> queryWeworkTagList(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds, @Param("contactIds") Collection<String> contactIds);

    List<String> queryWeworkTagIds(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("contactId") String contactId);

    void delTags(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("contactId") String contactId, @Param("tagIds") Collection<String> tagIds, @Param("updateBy") Long updateBy);

    Set<String> selectContactIdsByQueryParams(ContactQueryParams queryParams);

    Set<String> selectTakeoverContactIdsByQueryParams(ContactQueryParams queryParams);

    List<WeworkContactTag> selectByCorpIdContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds, @Param("weworkUserId") String weworkUserId);

    List<WeworkContactTag> selectByCorpIdAndContactIdsAndWeworkUserIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds, @Param("weworkUserIds") Collection<String> weworkUserIds);

    List<WeworkContactTag> selectByContactQueryParams(ContactQueryParams queryParams);


    /**
     * Boxed Integer return, so a statement yielding no row gives null rather than zero.
     */
    Integer getCountByQueryParams(ContactQueryParams queryParams);

    List<WeworkContactTag> queryByCorpIdAndContactIds(@Param("corpId") String corpId, @Param("contactIds") List<String> contactIds);

    /**
     * Like queryByCorpIdAndContactIds, but only the rows of wework users still in the corp.
     */
    List<WeworkContactTag> queryByCorpIdAndContactIdsFilterWeworkUserIds(@Param("corpId") String corpId, @Param("contactIds") List<String> contactIds);

    /**
     * 批量插入
     *
     * @param weworkContactTags
     */
    int batchInsert(@Param("list") List<WeworkContactTag> weworkContactTags);

    /**
     * Unlike most methods here it takes no corpId; rows are chosen by the ids collection alone.
     */
    int logicDeleteByIds(@Param("ids") Collection<Long> ids, @Param("updateBy") Long updateBy);

    int logicDeleteByTagIds(@Param("corpId") String corpId, @Param("tagIds") Collection<String> tagIds, @Param("updateBy") Long updateBy);

    /**
     * 查询在组和人标签下，在客户标签的匹配的contactId
     */
    List<String> queryMatchedContactIdByGroupAndTag(@Param("useAgent") Integer useAgent,
                                                    @Param("bizId") Long bizId, @Param("corpId")  String corpId, @Param("weworkUserId") String weworkUserId,
                                                    @Param("groupTags") List<TagGroupPair> groupTags);

    /**
     * Same three keys as queryWeworkTagIds, but the Set return drops duplicates that the List
     * version would keep.
     */
    Set<String> selectTagIdsByParams(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("contactId") String contactId);

    /**
     * isDeleted is a boxed Integer, so callers may pass null; what null means is left to the
     * statement.
     */
    List<WeworkContactTag> queryContactTags(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId,
                                            @Param("contactId") String contactId, @Param("isDeleted") Integer isDeleted);

    int delByWeworkUserIds(@Param("corpId") String corpId, @Param("weworkUserIds") Collection<String> weworkUserIds);

    /**
     * Old id and newUserId are both String, so swapping the two arguments is not caught by the
     * compiler.
     */
    int updateWeworkUserId(@Param("corpId") String corpId, @Param("weworkUserId") String weworkUserId, @Param("newUserId") String newUserId);

    /**
     * This and the next two queries share the groupTags parameter name, so one TagGroupPair list
     * can be passed to each; each returns a Set, so repeats collapse.
     */
    Set<String> queryMatchedContactIdAndIncludeAll(@Param("corpId") String corpId,
                                                   @Param("contactIds") Collection<String> contactIds,
                                                   @Param("groupTags") List<TagGroupPair> groupTags);

    Set<String> selectSameMeetTagContactIds(@Param("corpId") String corpId,
                                            @Param("weworkUserIds") Collection<String> weworkUserIds,
                                            @Param("groupTags") List<TagGroupPair> groupTags);

    Set<String> selectMeetOneOfTageContactIds(@Param("corpId") String corpId,
                                              @Param("weworkUserIds") Collection<String> weworkUserIds,
                                              @Param("groupTags") List<TagGroupPair> groupTags);


    /**
     * 只有不可包含的标签组（现在是固定传进来的某个标签组全都不能包含，且只能查有标签的contactIds）
     */
    Set<String> queryMatchedContactIdOnlyExclude(@Param("corpId") String corpId,
                                                    @Param("contactIds") Collection<String> contactIds,
                                                    @Param("excludeGroupTags") List<TagGroupPair> excludeGroupTags);


    /**
     * 已包含分组标签下的任意的客户
     */
    Set<String> queryMatchedContactIdAndIncludeOne(@Param("corpId") String corpId,
                                                   @Param("contactIds") Collection<String> contactIds,
                                                   @Param("groupTags") List<TagGroupPair> groupTags);

    /**
     * 查contactIds没有标签的（有员工没有标签的表现也是所有员工都没有标签才ok）
     */
    Set<String> queryNotExistsContactId(@Param("corpId") String corpId,
                                     @Param("contactIds") Collection<String> contactIds);

    // 根据标签id查询关联的相关信息
    List<WeworkContactTag> queryInfoByCorpAndTagId(@Param("corpId") String corpId,
                                                   @Param("tagId") String tagId);

    /**
     * 删除该标签关联的客户数据(即打该标签的客户)
     * @param tagId
     */
    void delContactInfo(@Param("corpId") String corpId,
                        @Param("tagId") String tagId);

    // 查询标签对应的客户数
    @MapF2F
    Map<String, Integer> queryByTagCount(@Param("corpId") String corpId,
                                              @Param("weworkUserId") String weworkUserId);

}
