/*
 * Generic tk.mybatis CRUD for PartnerInfo rows, with no custom statements.
 */
package com.syrizo.scrm.dal.sms.mapper;

import com.syrizo.scrm.dal.sms.entity.PartnerInfo;

import tk.mybatis.mapper.common.Mapper;

public interface PartnerInfoMapper extends Mapper<PartnerInfo> {
}
