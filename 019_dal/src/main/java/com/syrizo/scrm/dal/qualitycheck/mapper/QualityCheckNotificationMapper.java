/*
 * A MyBatis mapper for notification rules. It deletes or toggles a rule by corpId and num, lists
 * or counts rules with the same filters, loads rules by ids, and finds the enabled rules that
 * match the word groups or behaviors of a hit.
 */
package com.syrizo.scrm.dal.qualitycheck.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckNotification;

import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QualityCheckNotificationMapper extends Mapper<QualityCheckNotification> {

    /**
     * The rule is addressed by num, not id, and updateBy is recorded. The method returns the
     * affected row count.
     */
    int delNotification(@Param("corpId") String corpId, @Param("num") String num, @Param("updateBy") Long updateBy);

    int openOrCloseNotification(@Param("corpId") String corpId, @Param("num") String num,
                                @Param("isEnabled") Integer isEnabled, @Param("updateBy") Long updateBy);

    /**
     * This method takes the same filters as queryNotificationList, so the count is the total
     * behind one page of that list.
     */
    int queryNotificationCount(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                               @Param("senderType") Integer senderType, @Param("userIds") Set<Long> userIds);

    /**
     * pageDto selects the page of rules to return.
     */
    List<QualityCheckNotification> queryNotificationList(@Param("bizId") Long bizId, @Param("corpId") String corpId,
                                                         @Param("senderType") Integer senderType, @Param("userIds") Set<Long> userIds,
                                                         @Param("pageDto") PageDto pageDto);

    List<QualityCheckNotification> queryByIds(@Param("ids") Collection<Long> ids);

    /**
     * 启用中的、发送方类型相同、且关注所给敏感词组或行为之一的通知规则；isNotifyTimeout 非空时还须相等
     */
    List<QualityCheckNotification> queryMatchNotification(@Param("corpId") String corpId, @Param("senderType") Integer senderType,
                                                          @Param("wordNums") List<String> wordNums,
                                                          @Param("behaviorNums") List<String> behaviorNums,
                                                          @Param("isNotifyTimeout") Integer isNotifyTimeout);
}
