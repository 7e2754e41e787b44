/*
 * Mapper for main customer update tasks: selectList and getCount page over one
 * CustomerUpdateListDto filter, and selectByNum finds a single task by num.
 */
package com.syrizo.scrm.dal.marketing.mapper;

import com.syrizo.scrm.dal.marketing.dto.CustomerUpdateListDto;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTask;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface CustomerUpdateTaskMapper extends Mapper<CustomerUpdateTask> {

    /** 一页主任务（未删除），新的在前 */
    List<CustomerUpdateTask> selectList(CustomerUpdateListDto dto);

    int getCount(CustomerUpdateListDto dto);

    CustomerUpdateTask selectByNum(@Param("num") String num);
}
