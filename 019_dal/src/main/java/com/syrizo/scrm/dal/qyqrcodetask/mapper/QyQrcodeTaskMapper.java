/*
 * MyBatis mapper for QR code generation tasks, adding a lookup of a member's tasks by corpId and
 * weworkUserNum.
 */
package com.syrizo.scrm.dal.qyqrcodetask.mapper;

import com.syrizo.scrm.dal.qyqrcodetask.entity.QyQrcodeTask;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface QyQrcodeTaskMapper extends Mapper<QyQrcodeTask> {
    List<QyQrcodeTask> queryTaskByWeworkUserNum(@Param("corpId") String corpId, @Param("weworkUserNum") String weworkUserNum);
}
