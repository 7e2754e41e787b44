package com.syrizo.scrm.wework.contact.service;

import cn.mirevo.wework.sdk.exception.WeworkException;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.wework.contact.dto.ModifyMobileReq;
import com.syrizo.scrm.wework.contact.dto.ModifyRemarkDto;
import com.syrizo.scrm.wework.contact.dto.ModifyTagDto;

/**
 * Contact edits (remark, tags, mobile) along with tag-count upkeep.
 */
public interface ContactOpService {

    /**
     * 设置备注
     * @param modifyRemarkDto
     * @throws WeworkException
     * @throws BusinessException
     */
    void modifyRemark(ModifyRemarkDto modifyRemarkDto) throws WeworkException, BusinessException;

    /**
     * 修改客户标签
     * @param modifyTagDto
     * @throws WeworkException
     * @throws BusinessException
     */
    void modifyTag(ModifyTagDto modifyTagDto) throws WeworkException, BusinessException;

    /**
     * 保存客户标签
     * @param modifyTagDto
     * @param corpId
     */
    void saveContactTag(ModifyTagDto modifyTagDto, Long corpId);

    /**
     * 更新标签统计
     * @param bizId
     * @param wxUserId
     * @param contactId
     */
    void updateTagCount(String bizId, String wxUserId, String contactId);

    /**
     * 修复标签数量
     */
    void repairTagCount();

    /**
     * 同步修改手机号
     * @param modifyMobileReq
     */
    void modMobileByAllWeworkUserIds(ModifyMobileReq modifyMobileReq);


}
