/*
 * Runs a queued export task that turns a stored chat message query into an Excel file of text
 * messages and uploads it. buildTask wraps the work in a Runnable. That Runnable calls
 * createExportFile, which fixes corp id, business id and message type before exportExcel writes a
 * local file, uploads it and deletes the local copy. Whatever happens, the Runnable marks the task
 * with status 2 and saves it, with either the upload result or an error message.
 */
package com.syrizo.scrm.chat.service.impl;

import cn.mirevo.wework.sdk.enums.ChatMsgType;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.chat.dto.message.MessageReqDto;
import com.syrizo.scrm.chat.service.WeworkMessageService;
import com.syrizo.scrm.common.dto.MessageListRespDto;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.excel.ExcelHeader;
import com.syrizo.scrm.common.utils.BackendExcelUtils;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.wework.contact.service.impl.AbstractExportService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 导出微信会话服务实现类
 *
 */
@Service("wechatMsgExport")
public class ExportWeChatMsgServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(ExportWeChatMsgServiceImpl.class);

    @Resource
    private ExportTaskMapper exportTaskMapper;

    @Resource
    private WeworkMessageService weworkMessageService;

    /**
     * A null task is only logged and never written. Otherwise the finally block sets status 2 and
     * the update time and writes the task, so a failed export is saved with errorMsg set, and a
     * successful one with the uploaded URL in filePath, which is null if no file was found.
     */
    @Override
    protected Runnable buildTask(final ExportTask task, final String json) {
        return () -> {
            String filePath;
            if (task == null) {
                log.warn("build task is null");
                return;
            }
            try {
                log.info("run task num: {}", task.getNum());
                filePath = createExportFile(task, json);
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }

    /**
     * 创建导出文件
     * @param task 导出任务
     * @param json 导出任务查询参数
     * @return 文件存放路径
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        // The corp directory is prepared before the JSON is parsed, so this call happens even when
        // parsing fails.
        createCorpDir(corpId);
        // 获取确定corpId和bizId
        MessageReqDto messageReqDto = JSON.parseObject(json, MessageReqDto.class);
        // Corp id and business id come from the task and override any values in the stored JSON,
        // and the message types are replaced so that only the text type is requested.
        messageReqDto.setCorpId(corpId);
        messageReqDto.setBizId(task.getBizId());
        messageReqDto.setChatMsgTypes(Lists.newArrayList(ChatMsgType.TEXT.getValue()));
        // 生成excel
        return exportExcel(messageReqDto);
    }

    /**
     * Returns the upload URL, or null when the written file is not found. Failures leave as
     * BusinessException: one already of that type is rethrown unchanged, and IOException and other
     * exceptions are wrapped with fixed messages.
     */
    public String exportExcel(MessageReqDto messageReqDto) {
        String url = null;
        String filePath = null;
        try {
            //构造导出文件头
            List<ExcelHeader> excelHeaders = buildExportExcelHeader();
            //获取导出文件临时存放路径
            filePath = createFilePath(messageReqDto.getCorpId(), ExportTaskType.WECHAT_MSG, null);
            // 会话记录列表
            MessageListRespDto messageListRespDto = weworkMessageService.messageList(messageReqDto);
            // Rows come from getTalkerMsgList and are written to one sheet, with columns in the
            // order of the headers.
            BackendExcelUtils.doListToLocalExcel(filePath, messageListRespDto.getTalkerMsgList(), excelHeaders, "微信会话");
            File file = new File(filePath);
            if (file.exists()) {
                //上传oss
                url = uploadOss(messageReqDto.getCorpId(), file);
            }
        } catch (BusinessException e) {
            log.error("导出文件异常：exception:{}",e.getMessage());
            throw e;
        } catch (IOException e) {
            log.error("createExportFile IOException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "json格式错误");
        } catch (Exception e) {
            log.error("createExportFile error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // The temp file is deleted once the export has finished, whether it worked or not.
            if(StringUtils.isNotBlank(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    // 删除临时文件
                    file.delete();
                }
            }
        }
        return url;
    }

    /**
     * 构建导出文件头
     *
     * @return 导出文件头
     */
    private List<ExcelHeader> buildExportExcelHeader() {
        // Each header pairs a field name of the message rows with its column title; the time
        // column also carries the pattern used to format its values.
        List<ExcelHeader> excelHeaders = Lists.newArrayList();
        excelHeaders.add(new ExcelHeader("senderName", "消息发送人"));
        excelHeaders.add(new ExcelHeader("msgTime", "聊天时间", "yyyy-MM-dd HH:mm:ss"));
        excelHeaders.add(new ExcelHeader("msgText", "消息内容"));
        return excelHeaders;
    }
}
