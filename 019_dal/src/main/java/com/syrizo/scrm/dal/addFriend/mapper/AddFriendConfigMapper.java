/*
 * Declares MyBatis statements for add-friend config rows, on top of the generic single-table CRUD
 * inherited from tk.mybatis Mapper. Most lookups and deletes are keyed by a corp id plus one or
 * several wework user numbers, and each @Param name is the placeholder the matching SQL statement
 * binds. countList and queryList take the same query DTO, so one object can drive both the count
 * and the page of results.
 */
package com.syrizo.scrm.dal.addFriend.mapper;

import com.syrizo.scrm.dal.addFriend.dto.QueryAddFriendConfigDto;
import com.syrizo.scrm.dal.addFriend.dto.UserAddFriendConfig;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfigCriteria;

import java.util.Collection;
import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface AddFriendConfigMapper extends Mapper<AddFriendConfig> {

    int deleteByFilter(AddFriendConfigCriteria filter);

    AddFriendConfig getByWeworkUser(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum);

    List<AddFriendConfig> queryByWeworkUserNums(@Param("corpId") String corpId, @Param("weworkUserNums") Collection<String> weworkUserNums);

    /**
     * The collection is exposed to the SQL statement under the name list.
     */
    int batchInsert(@Param("list") Collection<AddFriendConfig> list);

    int countList(QueryAddFriendConfigDto queryDto);

    List<UserAddFriendConfig> queryList(QueryAddFriendConfigDto queryDto);

    int delByWeworkUserNums(@Param("corpId") String corpId, @Param("weworkUserNums") Collection<String> weworkUserNums);

    /**
     * Unlike getByWeworkUser and getByWeworkUserUniqIndex, this one takes no corpId, so its
     * parameters do not scope the lookup to a corp.
     */
    AddFriendConfig getByWeworkUserNum(@Param("weworkUserNum") String weworkUserNum );

    AddFriendConfig getByWeworkUserUniqIndex(@Param("corpId") String corpId,@Param("weworkUserNum") String weworkUserNum);

    List<AddFriendConfig> queryFailList(@Param("bizId") Long bizId);

}
