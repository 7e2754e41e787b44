/*
 * Records an export request as a database task and hands the file work to a subclass-built job on
 * a shared thread pool, returning the task number at once. The export method reads the current
 * user's corp and biz ids, inserts the task row, then submits the job from buildTask. Subclass
 * jobs can call createCorpDir and createFilePath to place their xlsx output under the export root,
 * which init creates at startup.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.wework.contact.dto.ExportReqDto;
import com.syrizo.scrm.wework.contact.dto.ExportResp;
import com.syrizo.scrm.wework.contact.service.ExportService;

import java.io.File;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public abstract class ExportServiceImpl implements ExportService {
    private final static Logger log = LoggerFactory.getLogger(ExportServiceImpl.class);

    @Resource
    private ExportTaskMapper exportTaskMapper;

    @Autowired
    private IdGen idGen;

    //导出文件目录
    private static final String EXPORT_DIR = "./exportDir/";
    private static final String EXPORT_FILE_TYPE = ".xlsx";

    //导出线程池
    private ExecutorService executeService = new ThreadPoolExecutor(5, 5, 10L,
            TimeUnit.SECONDS, new LinkedBlockingDeque<Runnable>(200), new NamedThreadFactory("ExportFileExecuteService"));

    /**
     * Registers the pool with the monitor and creates the export root, which later per-corp
     * directories are created inside.
     */
    @PostConstruct
    public void init(){
        ThreadPoolMonitorUtils.addToMonitor(executeService);
        //判断目录是不是已经存
        File fileDir = new File(EXPORT_DIR);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
    }

    @Override
    public ExportResp export(ExportReqDto exportReqDto) {
        log.info("export task exportReqDto: {}", exportReqDto);
        // A null request returns null. A null type or blank json makes Preconditions throw
        // IllegalArgumentException before any row is written.
        if (exportReqDto == null) {
            return null;
        }

        Integer type = exportReqDto.getType();
        String json = exportReqDto.getJson();
        Preconditions.checkArgument(type != null, "type不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(json), "json不能为空");

        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        Date curDate = new Date();
        //创建导出任务
        ExportTask exportTask = new ExportTask();
        exportTask.setNum(idGen.getNum());
        exportTask.setBizId(bizId);
        exportTask.setCorpId(corpId);
        exportTask.setTaskType(type);
        // Status 1 marks a new task. The row is inserted before the job is submitted, so the
        // number already exists when the job runs. The pool has five threads and a queue of 200.
        // With no handler given, ThreadPoolExecutor's default policy makes execute throw
        // RejectedExecutionException once both are full.
        exportTask.setStatus(1);
        exportTask.setCreateBy(userInfo.getId());
        exportTask.setCreateTime(curDate);
        exportTask.setUpdateTime(curDate);
        exportTask.setIsDeleted(0);//TODO enum
        exportTaskMapper.insertSelective(exportTask);

        //执行导出任务
        executeService.execute(buildTask(exportTask, json));

        // Only the task number goes back to the caller, before the file is necessarily written.
        ExportResp exportResp = new ExportResp();
        exportResp.setTaskNum(exportTask.getNum());
        return exportResp;
    }

    /**
     * The subclass turns the stored task and the raw json into the job the pool runs.
     */
    protected abstract Runnable buildTask(ExportTask exportTask, String json);

    //生成文件路径
    public String createFilePath(String corpId, Integer excepeExportCount, String exportType) {
        String dateStr = DateUtil.getCurDate("yyyyMMdd");
        String countStr = String.valueOf(excepeExportCount);
        // Pads the count to four digits: 7 gives len 3 and "0007". 12345 gives len -1 and throws.
        int len = 4 - countStr.length();
        if(len < 0){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户当天生成文件数量过多");
        }

        StringBuilder builder = new StringBuilder();
        for (int i = 0; i < len; i++) {
            builder.append('0');
        }
        builder.append(countStr);

        // Gives EXPORT_DIR, then corpId, a separator, then dateStr, exportType, the padded count
        // and ".xlsx".
        return EXPORT_DIR + corpId + File.separator + dateStr + exportType + builder.toString() + EXPORT_FILE_TYPE;
    }

    //建立商户目录
    public void createCorpDir(String corpId) {
        // File.mkdir creates only the last level, so this relies on the root made in init.
        String dirPath = EXPORT_DIR  + corpId;
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdir();
        }
    }
}
