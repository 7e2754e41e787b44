/*
 * Reads and updates wework_contact_stage rows for members and their contacts. It provides single
 * and batch lookups of current stages, counts, a bulk insert, and updates matched by stage or by
 * final stage. It also returns sets of contact ids filtered by following or finished stages, and
 * checks (member number, contact) pairs against both kinds of stage at once.
 */
package com.syrizo.scrm.dal.contactstage.mapper;

import com.syrizo.scrm.dal.contactstage.entity.WeworkContactStage;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkContactStageMapper extends Mapper<WeworkContactStage> {
    /**
     * Takes only corpId and contact ids with no member, so the result can hold rows from several
     * members for the same contact.
     */
    List<WeworkContactStage> queryStageByContactIds(@Param("corpId") String corpId, @Param("contactIds") Collection<String> contactIds);
    /** 成员对该客户的阶段 */
    WeworkContactStage queryContactStage(@Param("corpId") String corpId, @Param("contactId") String contactId, @Param("weworkUserNum") String weworkUserNum);
    /** 成员对客户的当前阶段（最近一条），没有时为 null */
    WeworkContactStage selectCurrentStageByParams(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum,
                                                  @Param("contactId") String contactId);
    /** 成员对客户处于 stageId 的阶段行改为 stage 的状态（流转） */
    int updateByStageId(WeworkContactStage stage);
    /** 成员对客户以 finalStageId 结束的阶段行改为 stage 的原因、备注 */
    int updateByFinalStageId(WeworkContactStage stage);
    /**
     * Inserts the whole list through one mapped statement and returns the affected row count.
     */
    int batchInsert(@Param("list") List<WeworkContactStage> list);
    /** 成员们对客户们的当前阶段，每对一条 */
    List<WeworkContactStage> queryContactStageList(@Param("corpId") String corpId, @Param("weworkUserNums") Collection<String> weworkUserNums,
                                                   @Param("contactIds") Collection<String> contactIds);
    /** 成员（编号）与客户的未删除阶段数 */
    int countContactStage(@org.apache.ibatis.annotations.Param("corpId") String corpId, @org.apache.ibatis.annotations.Param("weworkUserNum") String weworkUserNum, @org.apache.ibatis.annotations.Param("contactId") String contactId);
    /**
     * Takes only corpId and returns WeworkUserNumContactIdDto pairs, so one call covers a whole
     * enterprise.
     */
    java.util.List<com.syrizo.scrm.dal.wework.dto.WeworkUserNumContactIdDto> selectExistStageByCorpId(@org.apache.ibatis.annotations.Param("corpId") String corpId);

    /**
     * 这些（成员编号, 客户）对中当前阶段为跟进中阶段 followingStageIds 之一、或以 finishStageIds 之一结束的阶段行
     */
    List<WeworkContactStage> queryByStage(@Param("corpId") String corpId, @Param("followingStageIds") Collection<Long> followingStageIds,
                                          @Param("finishStageIds") Collection<Long> finishStageIds,
                                          @Param("pairs") Collection<com.syrizo.scrm.dal.wework.dto.ContactWeworkNumPair> pairs);

    /** 这些成员的客户中当前处于这些跟进中阶段的客户 id */
    java.util.Set<String> selectContactIdsByFollowingStageIds(@Param("corpId") String corpId, @Param("weworkUserNums") Collection<String> weworkUserNums,
                                                              @Param("stageIds") Collection<Long> stageIds);

    /** 这些成员的客户中当前以这些阶段结束的客户 id */
    java.util.Set<String> selectContactIdsByFinishStageIds(@Param("corpId") String corpId, @Param("weworkUserNums") Collection<String> weworkUserNums,
                                                           @Param("stageIds") Collection<Long> stageIds);
}
