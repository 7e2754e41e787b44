package com.syrizo.scrm.sms.service;

import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.service.dto.req.ScrmSendSmsReqDto;
import com.syrizo.scrm.sms.dto.SmsTaskDetailRespDto;
import com.syrizo.scrm.sms.dto.SmsTaskReqDto;
import com.syrizo.scrm.sms.dto.SmsTaskRespDto;
import com.syrizo.scrm.sms.dto.SmsTemplateOptionRespDto;

import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletResponse;

/**
 * Descriptions:短信任务
 */
public interface SmsTaskService {

    /**
     * 创建短信任务
     * @param reqDto 参数
     */
    Long createTask(SmsTaskReqDto reqDto);

    /**
     * 查询列表
     * @param reqDto 参数
     * @return 列表
     */
    List<SmsTaskRespDto> taskList(SmsTaskReqDto reqDto);

    /**
     * 查询详情
     * @param reqDto 参数
     * @return 详情
     */
    List<SmsTaskDetailRespDto> taskDetail(SmsTaskReqDto reqDto);

    /**
     * 上传excel
     * @param inputStream 文件输入流
     * @return 客户信息
     */
    List<CustomerDto> importExcelFile(InputStream inputStream);

    /**
     * 短信回调
     */
    void callback();

    /**
     * 主动拉取
     */
    void noticePull();

    /**
     * 定时任务发送
     */
    void send();

    /**
     * 取消任务
     *
     * @param taskId 任务id
     */
    void cancel(String taskId);

    /**
     * 统计
     *
     * @param reqDto 参数
     */
    List<SmsTaskRespDto> statistic(SmsTaskReqDto reqDto);

    /**
     * 标签下拉
     *
     * @param bizId 商户id
     * @return 标签列表
     */
    List<String> option(Long bizId);

    /**
     * 导出
     *
     * @param reqDto   入参
     * @param response 响应
     */
    void exportExcel(SmsTaskReqDto reqDto, HttpServletResponse response);

    /**
     * 短信内容下拉
     *
     * @param bizId 商户id
     * @return 有效模板列表
     */
    List<SmsTemplateOptionRespDto> optionTemplate(Long bizId);

    /**
     * 发送SCRM短信
     *
     * @param reqDto 请求参数
     */
    Long sendCustomSmsByTemplateId(ScrmSendSmsReqDto reqDto);

    /**
     * ai营销，自定义短信
     * @param reqDto dto
     */
    Long sendCustomSms(ScrmSendSmsReqDto reqDto);

    /**
     * 服务通知，自定义短信
     *
     * @param reqDto dto
     */
    Long sendNoticeSms(ScrmSendSmsReqDto reqDto);

    /**
     * 服务通知，批量自定义短信
     *
     * @param reqDto dto
     */
    Long sendNoticeSmsBatch(ScrmSendSmsReqDto reqDto);

    /**
     * 根据短信任务id查询短信的发送状态
     *
     * @param smsTaskDetailIds 短信任务id
     * @return key：task_detail_id, value:0，1，2
     */
    Map<Long, Integer> getSendStatusBySmsTaskDetailIds(Collection<Long> smsTaskDetailIds);

    /**
     * 判断是否使用ScrmSmsService
     */
    boolean isOpen();
}
