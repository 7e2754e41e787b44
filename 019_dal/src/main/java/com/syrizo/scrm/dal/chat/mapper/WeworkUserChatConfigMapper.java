/*
 * Looks up members' chat-archive settings, either for a whole enterprise or for the members within
 * a merchant that match name, department and member-number filters.
 */
package com.syrizo.scrm.dal.chat.mapper;

import com.syrizo.scrm.dal.chat.entity.WeworkUserChatConfig;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * queryByCorpId filters by corpId while queryByCorpIdAndUserName filters by bizId; both return
 * full config rows, and MyBatis returns an empty list when nothing matches.
 */
public interface WeworkUserChatConfigMapper extends Mapper<WeworkUserChatConfig> {
    /** 企业全部成员的会话存档配置，含已关闭的 */
    List<WeworkUserChatConfig> queryByCorpId(@Param("corpId") String corpId);

    /**
     * 名称（或别名）含 query、在部门 departmentIds 中或编号在 weworkUserNums 中的成员的配置；
     * operate 为 1 时部门与编号两个条件满足其一即可，否则同时满足。isNewDkf 为 1 时配置中是明文成员 id
     */
    List<WeworkUserChatConfig> queryByCorpIdAndUserName(@Param("bizId") Long bizId, @Param("query") String query,
                                                        @Param("isNewDkf") Integer isNewDkf,
                                                        @Param("departmentIds") Collection<Integer> departmentIds,
                                                        @Param("weworkUserNums") Collection<String> weworkUserNums,
                                                        @Param("operate") Integer operate);
}
