package com.syrizo.scrm.wallet.service;

import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Wallet operations for the current logged-in user. Methods take the raw request parameters as a
 * string map and return whatever result the implementation produces, so callers must not assume a
 * fixed type.
 */
public interface WalletService {
    /**
     * 获取账户信息
     *
     * @param params
     * @return
     */
    Object accountInfo(Map<String, String> params);

    /**
     * 获取微信付款码
     *
     * @param params
     * @return
     */
    Object wxPayQrcode(Map<String, String> params);

    /**
     * 查询付款码付款结果
     *
     * @param params
     * @return
     */
    Object getPayStatus(Map<String, String> params);

    /**
     * 线下充值（获取银行对公转账信息）
     *
     * @param params
     * @return
     */
    Object payOffline(Map<String, String> params);

    /**
     * 按月统计消费数据
     *
     * @param params
     * @return
     */
    Object consumeStatisticsByMonth(Map<String, String> params);

    /**
     * 获取客户充值虚拟账号
     *
     * @param params
     * @return
     */
    Object getBankVirtualAccount(Map<String, String> params);
    /**
     * 导出按月消费统计Excel文件
     *
     * @param params 参数
     */
    void exprotConsumeStatisticsByMonth(Map<String, String> params,HttpServletResponse response);

    /**
     * 查询商户充值收支明细
     *
     * @return
     */
    Object getRevenueList(Map<String, String> params);


    /**
     * 导出商户充值收支明细
     */
    void  exportRevenueList(Map<String, String> params,HttpServletResponse response);

    /**
     * 账单费用
     *
     * @return
     */
    Object getBillList(Map<String, String> params);

    /**
     * Writes an Excel file of the bill list straight into the response, with the same contract as
     * the other export methods. Nothing is returned; output goes only through the response.
     */
    void  exportBillList(Map<String, String> params, HttpServletResponse response);

    /**
     * 可确认收款单
     *
     * @return
     */
    Object getConfirmationList(Map<String, String> params);

    /**
     * 确认收款单
     *
     * @return
     */
    Object confirm(Map<String, String> params);
}
