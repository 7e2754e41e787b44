/*
 * A MyBatis mapper for the scope entries of notification rules. It adds batch insert and delete, a
 * per-member match count, and two default methods that group the scope rows of several rules into
 * department numbers or member numbers for each rule number.
 */
package com.syrizo.scrm.dal.qualitycheck.mapper;

import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckNotificationScope;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QualityCheckNotificationScopeMapper extends Mapper<QualityCheckNotificationScope> {

    List<QualityCheckNotificationScope> queryNotificationScope(@Param("corpId") String corpId, @Param("num") String num);

    int batchInsert(@Param("list") List<QualityCheckNotificationScope> list);

    int batchDel(@Param("ids") Collection<Long> ids, @Param("updateBy") Long updateBy);

    /** 规则的范围中含该员工的行数 */
    int matchWeworkUserList(@Param("corpId") String corpId, @Param("num") String num, @Param("weworkUserNum") String weworkUserNum);

    List<QualityCheckNotificationScope> queryByNums(@Param("corpId") String corpId, @Param("nums") Collection<String> nums);

    /** 规则编号到其范围内的部门编号 */
    default Map<String, List<String>> queryNotificationOrgMap(String corpId, List<String> nums) {
        // A null or empty input returns an empty map without running queryByNums.
        if (nums == null || nums.isEmpty()) {
            return new HashMap<>();
        }
        // Rows with a null or empty orgNum are member rows and are skipped. For example, rows
        // (R1,"d1",null), (R1,"", "u1") and (R2,"d2",null) give {R1=[d1], R2=[d2]}.
        return queryByNums(corpId, nums).stream().filter(s -> s.getOrgNum() != null && !s.getOrgNum().isEmpty())
                .collect(Collectors.groupingBy(QualityCheckNotificationScope::getNotificationNum,
                        Collectors.mapping(QualityCheckNotificationScope::getOrgNum, Collectors.toList())));
    }

    /** 规则编号到其范围内的员工编号 */
    default Map<String, List<String>> queryNotificationWeworkUserMap(String corpId, List<String> nums) {
        if (nums == null || nums.isEmpty()) {
            return new HashMap<>();
        }
        // This method does the same grouping as queryNotificationOrgMap but keeps the member
        // numbers instead. A rule with only department rows is left out of the map.
        return queryByNums(corpId, nums).stream().filter(s -> s.getWeworkUserNum() != null && !s.getWeworkUserNum().isEmpty())
                .collect(Collectors.groupingBy(QualityCheckNotificationScope::getNotificationNum,
                        Collectors.mapping(QualityCheckNotificationScope::getWeworkUserNum, Collectors.toList())));
    }
}
