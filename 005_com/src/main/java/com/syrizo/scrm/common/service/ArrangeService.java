package com.syrizo.scrm.common.service;

import com.syrizo.scrm.common.service.dto.SelectedContact2WeworkUserDto;

import java.util.List;
import java.util.Map;

/**
 * @desc 分单service
 **/
public interface ArrangeService {
    /**
     * 分单
     * @param corpId 企业id
     * @param contactUserIds k客户id，v员工ids
     * @return 元素{@link SelectedContact2WeworkUserDto}
     */
    List<SelectedContact2WeworkUserDto> arrangeAvailableWeworkUserId(String corpId, Map<String, List<String>> contactUserIds);
}
