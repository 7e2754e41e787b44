package com.syrizo.scrm.synctask.service;

import com.syrizo.scrm.synctask.service.dto.RemarkMobileSyncDto;

/**
 * @desc 同步微信手机号到企微
 */
public interface RemarkMobileSyncService {

    /**
     * 执行同步
     * @param dto mobile信息
     */
    void doSync(RemarkMobileSyncDto dto);

}
