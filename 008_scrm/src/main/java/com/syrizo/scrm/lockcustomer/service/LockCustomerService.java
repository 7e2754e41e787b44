/*
 * Declares the lock-customer operations: saving a corporation's lock settings with their
 * department and member scope, reading them back with names filled in, and resolving member
 * information from an external request.
 */
package com.syrizo.scrm.lockcustomer.service;

import com.syrizo.scrm.common.service.dto.resp.WeworkUserResp;
import com.syrizo.scrm.lockcustomer.dto.LockCustomerReqDto;
import com.syrizo.scrm.lockcustomer.dto.LockCustomerRespDto;

import javax.servlet.http.HttpServletRequest;

public interface LockCustomerService {

    /**
     *  设置锁定客户
     */
    void lockCustomerSetting(LockCustomerReqDto reqDto);


    /**
     *  查询锁定客户信息
     */
    LockCustomerRespDto lockCustomerDetail();


    /**
     * 查询锁定客户 成员信息，外部请求
     */
    WeworkUserResp queryWeworkUserCode(HttpServletRequest request);


}
