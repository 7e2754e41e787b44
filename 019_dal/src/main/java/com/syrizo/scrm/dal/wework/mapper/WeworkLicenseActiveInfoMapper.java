/*
 * Reads a company's license activation rows by corpId and inserts a list of them in one batch
 * statement that reads the list as list, alongside the generic tk.mybatis single-table calls.
 */
package com.syrizo.scrm.dal.wework.mapper;

import com.syrizo.scrm.dal.wework.entity.WeworkLicenseActiveInfo;

import java.util.List;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

public interface WeworkLicenseActiveInfoMapper extends Mapper<WeworkLicenseActiveInfo> {
    List<WeworkLicenseActiveInfo> getByCorpId(@Param("corpId") String corpId);

    int batchInsert(@Param("list") List<WeworkLicenseActiveInfo> list);
}
