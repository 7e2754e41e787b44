package com.syrizo.scrm.dal.channel.mapper;

import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.channel.entity.Channel;

import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * Mapper for channels of a business; channel num is the id callers pass around.
 */
public interface ChannelMapper extends Mapper<Channel> {

    /**
     * MyBatis returns null when no row matches.
     */
    Long getIdByNum(@Param("bizId") Long bizId, @Param("num") String num);

    /**
     * Takes no bizId, unlike getNumByIds, so the id alone picks the row.
     */
    String getNumById(@Param("id") Long id);

    /**
     * channel num -> id
     */
    @MapF2F
    Map<String, Long> getIdByNums(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);

    /**
     * id -> channel num
     */
    @MapF2F
    Map<Long, String> getNumByIds(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    /**
     * id -> name
     */
    @MapF2F
    Map<Long, String> selectIdAndNameByIds(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    /**
     * channel num -> name
     */
    @MapF2F
    Map<String, String> selectNameByNums(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);

    /**
     * channel num -> name, across businesses
     */
    @MapF2F
    Map<String, String> queryNamesByNums(@Param("nums") Collection<String> nums);

    /**
     * MyBatis fails if more than one row matches, so the name must pick at most one channel of the
     * business.
     */
    Channel getByName(@Param("bizId") Long bizId, @Param("name") String name);

    /**
     * Matches on num together with bizId and corpId.
     */
    Channel selectByNum(@Param("num") String num, @Param("bizId") Long bizId, @Param("corpId") String corpId);

    /**
     * No bizId filter; like queryNamesByNums, this reads across businesses.
     */
    List<Channel> selectByNums(@Param("nums") Collection<String> nums);

    List<Channel> queryChannels(@Param("bizId") Long bizId, @Param("ids") Collection<Long> ids);

    List<Channel> queryIdAndNameByBizId(@Param("bizId") Long bizId);

    /**
     * Null name or groupNum matches every channel of the business.
     */
    List<Channel> queryList(@Param("bizId") Long bizId, @Param("name") String name, @Param("groupNum") String groupNum);

    List<Channel> selectByGroupNum(@Param("bizId") Long bizId, @Param("groupNum") String groupNum);

    /**
     * Also takes no bizId. The result is a plain list, so which id came from which num is lost.
     */
    List<Long> queryChannelIdByNum(@Param("nums") Collection<String> nums);

    /**
     * The same key as getByName, but only the id is returned.
     */
    Long queryIdByBizIdAndChannelName(@Param("bizId") Long bizId, @Param("name") String name);

    /**
     * Id of the system channel (template business) with the given num.
     */
    Long querySysChannelId(@Param("num") String num);
}
