package com.syrizo.scrm.netschool.service;

import com.syrizo.scrm.common.service.dto.NetSchoolGoodsDto;

import java.util.List;

/**
 * Syncs net school goods into the shop SPU/SKU tables and the ES index; both writes keyed by the
 * id from NetSchoolGoodsId.getId.
 */
public interface NetSchoolGoodsService {

    /**
     * 收集需要更新的选课信息，更新到数据库里
     * @param bizId
     * @param courseList
     */
    public void collectNeedUpdate(Long bizId, List<NetSchoolGoodsDto> courseList);

    /**
     * 选课删除商品
     * @param dto
     */
    void delGoods(NetSchoolGoodsDto dto);

    /**
     * 修复网校的标记
     */
    void fixNetSchool();
}
