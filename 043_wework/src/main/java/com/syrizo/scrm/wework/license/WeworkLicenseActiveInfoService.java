package com.syrizo.scrm.wework.license;

import cn.mirevo.wework.sdk.entity.license.account.ActivatedAccountDto;
import cn.mirevo.wework.sdk.entity.license.account.GetActiveInfoByUserResp;

import com.syrizo.scrm.dal.wework.entity.WeworkCorp;

import java.util.List;
import java.util.Set;

import lombok.NonNull;

/**
 * Covers pulling activation data for corp users and reading back per-corp license info and which
 * users hold a bound license.
 */
public interface WeworkLicenseActiveInfoService {

    /**
     * 拉取所有生效corp的weworkuser的授权信息
     */
    void fetchAll();

    /**
     * 拉取单个corp的weworkuser的授权信息
     * @param corp
     */
    void fetch(WeworkCorp corp);

    /**
     * 获取激活账号列表
     * @param corpId 企业id
     */
    List<ActivatedAccountDto> licenseAcountList(@NonNull String corpId);

    /**
     * 获取用户的授权详情
     * @param corpId 当前归属的该corpid
     * @param userId wework 的userid
     * @return
     */
    GetActiveInfoByUserResp licenseAccountDetailByUserId(String corpId, String userId);

    /**
     * 获取单个corp的info
     * @param corpId
     * @return
     */
    CorpLicenseInfo getCorpLicenseInfo(String corpId);

    /**
     * 获取绑定的授权的weworkuserIds lst
     * @param corpId
     * @return
     */
    Set<String> getHasBindingLicenseWeworkUserId(String corpId);

    /**
     * 用户激活状态
     *
     * @param corpId
     * @param weworkUserId
     * @return
     */
    boolean getWeworkUserLicenseStatus(String corpId, String weworkUserId);
}
