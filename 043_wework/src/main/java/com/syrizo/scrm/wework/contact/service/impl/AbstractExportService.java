package com.syrizo.scrm.wework.contact.service.impl;

import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.enums.ExportTaskStatus;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.wework.contact.dto.ExportQueryDto;
import com.syrizo.scrm.wework.contact.dto.ExportReqDto;
import com.syrizo.scrm.wework.contact.dto.ExportResp;
import com.syrizo.scrm.wework.contact.dto.ExportTaskDto;
import com.syrizo.scrm.wework.contact.service.ExportService;

import java.io.File;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.Nonnull;
import javax.annotation.PostConstruct;
import javax.annotation.Resource;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.redis.core.BoundValueOperations;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 导出抽象服务类
 * 
 * 提供导出服务的抽象实现，主要功能包括：
 * 1. 导出任务的创建和管理
 * 2. 异步任务的执行和调度
 * 3. 文件路径和目录的创建管理
 * 4. 导出任务状态跟踪
 * 5. 阿里云OSS文件上传
 * 6. Redis缓存导出计数统计
 */
@Service
public abstract class AbstractExportService implements ExportService {

    private static final Logger log = LoggerFactory.getLogger(AbstractExportService.class);

    @Resource
    private ExportTaskMapper exportTaskMapper;
    
    @Autowired
    private RedisTemplate<String, Object> redisTemplate;
    
    @Autowired
    private IdGen idGen;
    
    @Autowired
    private AliyunOss aliyunOss;

    // 导出文件目录配置
    private static final String EXPORT_DIR = "./exportDir/";
    
    // 导出文件类型
    private static final String EXPORT_FILE_TYPE = ".xlsx";

    // Redis缓存键前缀
    public static final String EXPORT_COUNT_PREFIX = "export_count_prefix";

    // 执行服务线程池
    private final ExecutorService executeService = new ThreadPoolExecutor(5, 5,
            10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<>(200),
            new NamedThreadFactory("ExportFileExecuteService"));

    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(executeService);
        File fileDir = new File(EXPORT_DIR);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
    }

    @Override
    public ExportResp export(ExportReqDto exportReqDto) {
        log.info("export task exportReqDto: {}", exportReqDto);
        if (exportReqDto == null) return null;
        
        Integer type = exportReqDto.getType();
        String json = exportReqDto.getJson();
        Preconditions.checkArgument(type != null, "type不能为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(json), "json不能为空");
        
        // 获取当前用户信息
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Long bizId = userInfo.getBizId();
        HttpSession httpSession = LoginUtils.getSession();
        
        Date curDate = new Date();
        
        // 创建导出任务
        ExportTask exportTask = new ExportTask();
        exportTask.setNum(idGen.getNum());
        exportTask.setBizId(bizId);
        exportTask.setCorpId(corpId);
        exportTask.setTaskType(type);
        exportTask.setStatus(1);
        exportTask.setCreateBy(userInfo.getId());
        exportTask.setCreateTime(curDate);
        exportTask.setUpdateTime(curDate);
        exportTask.setIsDeleted(0);
        exportTaskMapper.insertSelective(exportTask);
        
        // 异步执行导出任务
        executeService.execute(() -> {
            try {
                LoginUtils.setCurrentUser(userInfo);
                LoginUtils.setSession(httpSession);
                Long userId = LoginUtils.getCurrentUserId();
                String sessionId = LoginUtils.getSessionId();
                if (Objects.isNull(userId) || StringUtils.isBlank(sessionId)) {
                    log.warn("buildTask warn,exportTaskNum={},exportReqDto={},current userId={},sessionId={}",
                            exportTask.getNum(),
                            exportReqDto,
                            userId,
                            sessionId);
                }
                
                exportTask.setIsSystemAdmin(exportReqDto.getIsSystemAdmin());
                exportTask.setExcludeBizIds(exportReqDto.getExcludeBizIds());
                exportTask.setIsMainBizId(exportReqDto.getIsMainBizId());
                
                Runnable runnable = buildTask(exportTask, json);
                runnable.run();
            } catch (Exception e) {
                log.error("execute export with error", e);
                exportTask.setErrorMsg(e instanceof BusinessException ? e.getMessage() : "创建文件失败");
                exportTask.setStatus(2);
                exportTask.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(exportTask);
            } finally {
                LoginUtils.clear();
            }
        });
        
        // 增加未读导出计数
        Long totalExportCount = increaseReadExportCount();
        ExportResp exportResp = new ExportResp();
        exportResp.setTaskNum(exportTask.getNum());
        exportResp.setUnReadTaskCount(totalExportCount);
        return exportResp;
    }

    @Override
    public List<ExportTaskDto> getExportTaskList(ExportQueryDto queryDto) {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        String corpId = userInfo.getCorpId();
        Integer type = queryDto.getType();
        queryDto.validate();

        PageDto pageDto = Objects.isNull(queryDto.getPageDto()) ? new PageDto() : queryDto.getPageDto();
        Page<ExportTask> exportTasks = PageHelper.startPage(pageDto.getPageNum(),
                        pageDto.getPageSize())
                .doSelectPage(() -> exportTaskMapper.queryTaskList(corpId, userInfo.getId(), type, queryDto.getPageDto()));
        pageDto.setCount((int) exportTasks.getTotal());
        queryDto.setPageDto(pageDto);
        
        List<ExportTaskDto> result = Lists.newArrayListWithCapacity(exportTasks.size());
        for (ExportTask task : exportTasks) {
            ExportTaskDto exportTaskDto = getTaskDto(task);
            result.add(exportTaskDto);
        }
        return result;
    }


    public Long increaseReadExportCount() {
        String exportCountKey = buildExportCountKey();
        log.info("导出数量key:{}", exportCountKey);
        BoundValueOperations<String, Object> operations = redisTemplate.boundValueOps(exportCountKey);
        // 一年后未读数失效
        operations.expire(365L, TimeUnit.DAYS);
        return operations.increment();
    }

    @Override
    public void removeUnReadCount() {
        String countKey = buildExportCountKey();
        Object value = redisTemplate.opsForValue().get(countKey);
        log.info("导出数量key:{},总数量为：{}", countKey, value);
        if (Objects.nonNull(value)) {
            redisTemplate.delete(countKey);
        }
    }

    @Override
    public Long queryUnReadExportCount() {
        String countKey = buildExportCountKey();
        Object value = redisTemplate.opsForValue().get(countKey);
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        return 0L;
    }

    private String buildExportCountKey() {
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        return EXPORT_COUNT_PREFIX + "_" + userInfo.getBizId() + "_" + userInfo.getId();
    }

    public ExportTaskDto getTaskDto(ExportTask exportTask) {
        ExportTaskDto exportTaskDto = new ExportTaskDto();
        exportTaskDto.setId(exportTask.getNum());
        
        String filePath = exportTask.getFilePath();

        if (StringUtils.isNotEmpty(filePath)) {
            int index = filePath.lastIndexOf(File.separator);
            if (index > -1) {
                exportTaskDto.setFileName(filePath.substring(index + 1));
            }
        }
        exportTaskDto.setFileUrl(filePath);
        exportTaskDto.setFileType(EXPORT_FILE_TYPE);
        exportTaskDto.setCreateTime(exportTask.getCreateTime());
        exportTaskDto.setType(exportTask.getTaskType());
        ExportTaskType taskType = ExportTaskType.get(exportTask.getTaskType());
        exportTaskDto.setTypeStr(Objects.isNull(taskType) ? null : taskType.getCNDesc());
        // 任务删除
        if (exportTask.getIsDeleted().intValue() == 1) {
            exportTaskDto.setStatus(ExportTaskStatus.TASK_DELETED.getValue());
            // 任务执行失败
        } else if (StringUtils.isNotBlank(exportTask.getErrorMsg())) {
            exportTaskDto.setStatus(ExportTaskStatus.TASK_FAIL.getValue());
            exportTaskDto.setErrorMsg(exportTask.getErrorMsg());
        } else {
            exportTaskDto.setStatus(exportTask.getStatus());
        }

        return exportTaskDto;
    }

    /**
     * 构建具体的导出任务
     * <p>
     * 需要后续实例化该方法，具体执行方法
     *
     * @param exportTask  导出任务信息
     * @param json        导出参数信息
     */
    protected Runnable buildTask(ExportTask exportTask, String json) {
        throw new BusinessException(CommonErrorCode.BUSINESS_ERROR,
                "需要实例化才能构建下载任务");
    }

    /**
     * 创建导出文件文件路径
     */
    public String createFilePath(String corpId, @Nonnull ExportTaskType exportType, String fileName) {
        int count = exportTaskMapper.queryCorpIdFileIndex(corpId, DateUtil.getTodayStartTime(), DateUtil.getTodayEndTime());
        String dateStr = DateUtil.getCurDate("yyyy-MM-dd");
        String str = String.valueOf(count);
        int len = 4 - str.length();
        if (len < 0) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "商户当天生成文件数量过多");
        }
        StringBuilder builder = new StringBuilder();
        if (StringUtils.isNotBlank(fileName)) {
            builder.append(fileName);
        } else {
            builder.append(Optional.of(exportType)
                    .map(ExportTaskType::getCNDesc)
                    .orElse(""))
                    .append(dateStr);
        }
        for (int i = 0; i < len; i++) {
            builder.append('0');
        }
        builder.append(str);
        return EXPORT_DIR + corpId + File.separator + builder.toString() + EXPORT_FILE_TYPE;
    }

    /**
     * 创建商户目录
     */
    public void createCorpDir(String corpId) {
        String dirPath = EXPORT_DIR + corpId;
        File file = new File(dirPath);
        if (!file.exists()) {
            file.mkdir();
        }
    }

    /**
     * 上传文件到oss
     */
    public String uploadOss(String corpId, File file) {
        return aliyunOss.uploadFile(corpId, file, file.getName());
    }

}
