/*
 * MyBatis mapper for radar access-log rows, on top of the generic tk.mybatis CRUD methods. Its own
 * queries are scoped by corpId and count clicks, visitors and views of radars, either for one
 * radar at a time or as maps keyed by radar number. The customer share list comes as a row query
 * plus a count query that take the same filters.
 */
package com.syrizo.scrm.dal.radar.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.radar.entity.MarketingRadarAccessLog;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface MarketingRadarAccessLogMapper extends Mapper<MarketingRadarAccessLog> {
    /**
     * Pages the corp's access logs using the paging settings carried in pageDto.
     */
    List<MarketingRadarAccessLog> radarAccessLogPage(@Param("corpId") String corpId, @Param("pageDto") PageDto pageDto);
    /**
     * Updates a batch of log rows in one statement; the int is the affected row count that MyBatis
     * reports.
     */
    int batchUpdateCustomer(@Param("list") List<MarketingRadarAccessLog> list);

    /** 雷达编号 -> 点击次数 */
    @MapF2F
    Map<String, Integer> queryClickCount(@Param("corpId") String corpId, @Param("radarNums") Collection<String> radarNums);

    /** 雷达编号 -> 点击人数（时间段内，不给则不限） */
    @MapF2F
    Map<String, Integer> queryClickPersonsByRadarGroup(@Param("corpId") String corpId, @Param("radarNums") Collection<String> radarNums,
                                                       @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /**
     * Returns one visitor count for a single radar number over the startTime to endTime window;
     * queryClicks below takes exactly the same arguments.
     */
    int queryClickPersons(@Param("corpId") String corpId, @Param("radarNum") String radarNum,
                          @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    int queryClicks(@Param("corpId") String corpId, @Param("radarNum") String radarNum,
                    @Param("startTime") Date startTime, @Param("endTime") Date endTime);

    /** 雷达的浏览记录，shareWeworkUserNum 给出时只要该成员分享的 */
    List<MarketingRadarAccessLog> queryShareLogList(@Param("corpId") String corpId, @Param("radarNum") String radarNum,
                                                    @Param("query") String query, @Param("shareWeworkUserNum") String shareWeworkUserNum);

    /**
     * Pages view records by customer; offset and pageSize select the slice, so page 3 with 20 rows
     * a page is offset 40, pageSize 20, and the filters must match queryShareListCountByCustomer
     * for the total to agree.
     */
    List<MarketingRadarAccessLog> queryShareListByCustomer(@Param("corpId") String corpId, @Param("radarNum") String radarNum,
                                                           @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                           @Param("shareUserNum") String shareUserNum, @Param("nickName") String nickName,
                                                           @Param("offset") Integer offset, @Param("pageSize") Integer pageSize);

    /**
     * Total for the same filters as queryShareListByCustomer minus offset and pageSize; it is
     * declared as a boxed Integer rather than int.
     */
    Integer queryShareListCountByCustomer(@Param("corpId") String corpId, @Param("radarNum") String radarNum,
                                          @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                          @Param("shareUserNum") String shareUserNum, @Param("nickName") String nickName);

    /**
     * Takes the same time and sharer filters as the customer list but no nickName and no paging,
     * so the whole matching set is loaded at once.
     */
    List<MarketingRadarAccessLog> queryShareListByShareMember(@Param("corpId") String corpId, @Param("radarNum") String radarNum,
                                                              @Param("startTime") Date startTime, @Param("endTime") Date endTime,
                                                              @Param("shareUserNum") String shareUserNum);
}
