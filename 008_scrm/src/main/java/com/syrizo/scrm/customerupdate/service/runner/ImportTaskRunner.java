/*
 * Validates the rows of an uploaded customer-update spreadsheet, stores one task detail row and
 * its tag rows for each spreadsheet row, and then passes the rows that passed validation on to the
 * customer sync. A caller builds the runner from a task type and an ImportContext, injects the
 * collaborators through the setters, and then calls run. run sends each row in context.getData()
 * through doProcess, then calls doAfter, and always ends with release. doProcess chooses one of
 * two validators by task type; both append to the shared taskDetails and detailTags lists and
 * record failures in errors. doAfter uploads an error workbook, reports progress, batch-inserts
 * the collected rows and hands the successful ones to CustomerUpdateSupport, while the lookup
 * caches are plain unsynchronized instance maps that hold state for this one run.
 */
package com.syrizo.scrm.customerupdate.service.runner;

import cn.mirevo.crm.common.service.CrmProductLineService;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsConfigResp;
import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;

import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.common.collect.Sets;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.FileUtils;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.MobileUtils;
import com.syrizo.scrm.customerupdate.dto.CustomerUpdateDetailDto;
import com.syrizo.scrm.customerupdate.dto.CustomerUpdateTaskDto;
import com.syrizo.scrm.customerupdate.dto.ImportContext;
import com.syrizo.scrm.customerupdate.dto.ImportError;
import com.syrizo.scrm.customerupdate.dto.ImportProgress;
import com.syrizo.scrm.customerupdate.dto.ImportRow;
import com.syrizo.scrm.customerupdate.enums.CuHandlerStatusEnum;
import com.syrizo.scrm.customerupdate.enums.ProcessState;
import com.syrizo.scrm.customerupdate.enums.TaskTypeEnum;
import com.syrizo.scrm.customerupdate.enums.ValidateStatusEnum;
import com.syrizo.scrm.customerupdate.service.CustomerUpdateService;
import com.syrizo.scrm.customerupdate.service.impl.CustomerUpdateSupport;
import com.syrizo.scrm.customerupdate.utils.CustomerUpdateImportUtil;
import com.syrizo.scrm.dal.channel.entity.Channel;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTask;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetail;
import com.syrizo.scrm.dal.marketing.entity.CustomerUpdateTaskDetailTag;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskDetailMapper;
import com.syrizo.scrm.dal.marketing.mapper.CustomerUpdateTaskDetailTagMapper;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.system.mapper.CustomerStageMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagGroupMapper;
import com.syrizo.scrm.dal.weworkTag.mapper.WeworkTagMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import lombok.Setter;
import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.DateUtil;
import org.apache.poi.ss.usermodel.FillPatternType;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.IndexedColors;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 客户更新导入任务执行
 */
public class ImportTaskRunner implements Runnable {
    private static final Logger log = LoggerFactory.getLogger(ImportTaskRunner.class);

    @Setter
    private IdGen idGen;
    @Setter
    private ChannelMapper channelMapper;
    @Setter
    private UserMapper userMapper;
    @Setter
    private CustomerUpdateService customerUpdateService;
    @Setter
    private AliyunOss aliyunOss;
    @Setter
    private WeworkTagGroupMapper tagGroupMapper;
    @Setter
    private WeworkTagMapper weworkTagMapper;
    /**
     * Supplies the bizId, corpId and user id stamped on every detail and tag row and used by the
     * lookup queries, except the user lookup, which takes its bizId from the context.
     */
    @Setter
    private CurrentUserInfo userInfo;
    @Setter
    private CustomerStageMapper customerStageMapper;
    @Setter
    private CustomerUpdateTaskDetailMapper taskDetailMapper;
    @Setter
    private CustomerUpdateTaskDetailTagMapper detailTagMapper;
    /**
     * Read only by buildCustomerUpdateTaskDto, which copies the task-wide settings that go along
     * with the sync.
     */
    @Setter
    private CustomerUpdateTask task;
    @Setter
    private CustomerUpdateSupport customerUpdateSupport;
    @Setter
    private CrmProductLineService productLineService;

    // 从context中获得
    private final ImportContext context;
    /**
     * Progress object shared with the context; doProcess updates its counters on every row, and
     * run and doAfter persist it through customerUpdateService.
     */
    private final ImportProgress progress;
    /**
     * One entry per failed row, in row order; exportErrors copies each entry's source row into the
     * error workbook, and doAfter uploads that workbook only when this list is non-empty.
     */
    private final List<ImportError> errors = Lists.newArrayList();
    /**
     * Business field definitions in the column order that processMobileCustomerUpdate reads from
     * column 7 on; a null or empty list skips business-field validation entirely.
     */
    private final List<CrmLeadsConfigResp> leadsConfigResps;

    /**
     * Wall-clock start in milliseconds, set in the constructor; doAfter reports the time elapsed
     * since then as costTime.
     */
    private final long startTime;
    private static final String ERROR_FILE_NAME = "客户更新导入失败记录";
    private static final String SUFFIX = ".xlsx";


    // 跟运行有关的操作变量
    private final Set<String>mobileCache = Sets.newHashSet();
    /**
     * Union ids seen so far in this run; like the mobile set, it flags a later row that repeats an
     * earlier row's value, whether or not that earlier row passed validation.
     */
    private final Set<String> unionIdCache = Sets.newHashSet();
    /**
     * Option names per field definition, filled lazily by getOptions and keyed by the definition
     * object itself.
     */
    private final Map<CrmLeadsConfigResp, Set<String>> optionCache = new HashMap<>();
    /**
     * One error message per field definition, built the first time that field fails and reused for
     * every later failing row, so a field's message is the same on every row.
     */
    private final Map<CrmLeadsConfigResp, String> errorCache = new HashMap<>();
    /**
     * One SimpleDateFormat per pattern, reused across rows; SimpleDateFormat keeps mutable parse
     * state, so the map belongs to this runner alone.
     */
    private final Map<String, SimpleDateFormat> formatter = new HashMap<>();
    /**
     * Identifier to user id; an identifier that was not found is stored as -1, so it is queried
     * only once.
     */
    private final Map<String, Long> userIdCache = new HashMap<>();
    /**
     * Like stageIdCache, holds only ids that were found, so a channel name that does not exist is
     * queried again on every row that uses it.
     */
    private final Map<String, Long> channelIdCache = new HashMap<>();
    /**
     * Also stores a blank result for an unknown group, but the validators query again whenever the
     * cached value is blank, so unknown groups are looked up on every row.
     */
    private final Map<String, String> tagGroupIdCache = new HashMap<>();
    private final Map<String, Long> stageIdCache = new HashMap<>();

    private final int taskType;
    private final List<String> headers;
    /**
     * One detail per processed row, failed rows included, each added before its checks run;
     * doAfter inserts all of them.
     */
    private final List<CustomerUpdateTaskDetail> taskDetails;
    /**
     * Tag rows for all details, linked to their detail by taskDetailNum until doAfter can set
     * taskDetailId.
     */
    private final List<CustomerUpdateTaskDetailTag> detailTags;
    /**
     * Ids of successful details that carry nothing to update; buildUpdateDetailDtos fills it, and
     * doAfter marks these rows SUCCESS without syncing them.
     */
    private final List<Long> taskDetailIds;

    /**
     * Reads progress, headers and business fields from the context once. The setters must all be
     * called before run, because the row validators already use idGen, userInfo and the mappers.
     */
    public ImportTaskRunner(Integer taskType, ImportContext context) {
        this.taskType = taskType;
        this.context = context;
        this.progress = context.getProgress();
        this.headers = context.getHeaders();
        this.leadsConfigResps = context.getBusinessFields();
        this.taskDetails = Lists.newArrayList();
        this.detailTags = Lists.newArrayList();
        this.taskDetailIds = Lists.newArrayList();
        this.startTime = System.currentTimeMillis();
        log.info("创建导入任务, timestamp:{}, 导入任务参数:{}, 表头字段:{}", startTime, taskType, headers);

    }

    /**
     * Progress is saved at most about once per second of accumulated processing time. Each row's
     * nanoTime delta adds to timer, and when timer reaches one second, one second is subtracted
     * and progress is saved. For example, rows taking 0.4 s each save progress after the third row
     * (1.2 s) and carry 0.2 s into the next window. Anything that throws outside a single row,
     * including doAfter, marks progress FINISHED and saves it without an error file; release runs
     * in every case.
     */
    @Override
    public void run() {
        try {
            // 1 各个excelRow进行解析， 并加入到taskDetails， detailTags中
            // 2 在doafter中进行update_task_detail， task_detail_tags的批量插入
            // 3 然后对哪些taskDetail需要同步更新，批量进行同步的有关操作
            long sec = 1000000000L;
            long timer = 0L;
            long timestamp = System.nanoTime();
            for (ImportRow row : context.getData()) {
                doProcess(row, taskType);
                timer += System.nanoTime() - timestamp;
                timestamp = System.nanoTime();
                if (timer >= sec) {
                    timer -= sec;
                    customerUpdateService.updateImportProgress(progress);
                }

            }
            doAfter();
        } catch (Exception e) {
            log.error("Excel解析失败", e);
            progress.setState(ProcessState.FINISHED.getValue());
            customerUpdateService.updateImportProgress(progress);
        } finally {
            release();
        }
    }

    /**
     * dealCount grows on every row, and exactly one of failedCount and success grows with it. Any
     * exception from a validator becomes a generic read-failure error for that row. The detail the
     * validator had already added to taskDetails stays in the list with whatever fields it had set
     * by then.
     */
    private void doProcess(ImportRow row, Integer taskType) {
        log.debug("正在处理第 {} 行数据", row.getIndex());
        progress.setDealCount(progress.getDealCount() + 1);
        ImportError error;
        try {
            // Any task type other than WEWORK_CUSTOMER_UPDATE is read with the mobile-number
            // column layout.
            if (TaskTypeEnum.WEWORK_CUSTOMER_UPDATE.getValue() == taskType) {
                error = processWeworkCustomerUpdate(row);
            } else {
                error = processMobileCustomerUpdate(row);
            }
        } catch (Exception e) {
            log.error("处理数据失败, row:{}", row, e);
            // 读取数据失败，认为是文件问题
            error = new ImportError(row.getIndex(), "读取数据失败");
        }
        if (error != null) {
            errors.add(error);
            progress.setFailedCount(progress.getFailedCount() + 1);
        } else {
            progress.setSuccess(progress.getSuccess() + 1);
        }
    }

    /**
     * 获得下拉框类型的选项
     *
     * @param def 自定义字段的schema
     * @return 选项名称集合
     */
    private Set<String> getOptions(CrmLeadsConfigResp def) {
        // Definitions without details give an empty set, so every non-blank value for that field
        // then fails validation. The put also runs on a cache hit, where it writes the same entry
        // again.
        Set<String> options = optionCache.get(def);
        if (options == null) {
            if (CollectionUtils.isEmpty(def.getDetails())) {
                options = Collections.emptySet();
            } else {
                Set<String> tmp = new LinkedHashSet<>();
                def.getDetails().forEach(it -> tmp.add(it.getName()));
                options = tmp;
            }
        }
        optionCache.put(def, options);
        return options;
    }

    /**
     * Maps the definition's type code to a parser and writes the normalized value into store under
     * the field name. The caller has already put the raw string there, so a branch that stores
     * nothing leaves that string in place. That happens for a type-1 value that is neither String
     * nor Double, a blank date and an unknown type code. A returned error means the field failed;
     * null means it was accepted or empty.
     */
    private ImportError validateCellData(int rowNum, CrmLeadsConfigResp def, Object val, Map<String, Object> store) {
        String field = def.getFieldName();
        switch (def.getType()) {
            case 0:
                store.put(field, getStringValue(val));
                break;
            case 1:
                // A String cell goes through Double.parseDouble, which trims surrounding
                // whitespace but throws on an empty or non-numeric string, and that throw becomes
                // the field's format error.
                try {
                    Double value = getDoubleValue(val);
                    if (value != null) {
                        // intValue truncates toward zero, so 3.7 is stored as Integer 3 and -2.9
                        // as -2, while the string the caller stored first would have been "4"
                        // through getStringValue's rounding.
                        store.put(field, value.intValue());
                    }
                } catch (NumberFormatException e) {
                    String error = errorCache.computeIfAbsent(def, k ->
                            String.format("字段（%s）的格式不正确，请输入数值。", def.getName()));
                    return new ImportError(rowNum, error);
                }
                break;
            case 2:
                try {
                    // For example, 2.50 becomes "2.5" and 100.0 becomes "100": stripTrailingZeros
                    // alone would give 1E+2, and toPlainString writes it out in full.
                    Double value = getDoubleValue(val);
                    // Unlike the integer case, a null value is stored as null here. This replaces
                    // the string that the caller put under the same key. A number is stored as plain
                    // text so its fraction is kept.
                    store.put(field, value == null ? null : BigDecimal.valueOf(value).stripTrailingZeros().toPlainString());
                } catch (NumberFormatException e) {
                    String error = errorCache.computeIfAbsent(def, k ->
                            String.format("字段（%s）的格式不正确，请输入数值。", def.getName()));
                    return new ImportError(rowNum, error);
                }
                break;
            case 3:
                // Types 3 and 6 share validateDate and differ only in pattern, so a date-only
                // field keeps just the day even when the cell has a time.
                return validateDate(rowNum, def, val, "yyyy-MM-dd", store);
            case 4:
                return validateSingleSelection(rowNum, def, val, store);
            case 5:
                return validateMultiSelection(rowNum, def, val, store);
            case 6:
                return validateDate(rowNum, def, val, "yyyy-MM-dd HH:mm:ss", store);
            // An unknown type code only logs; it returns no error and keeps the caller's string.
            default:
                log.warn("!!!未知的字段类!!!, def={}", def);
                break;
        }
        return null;
    }

    /**
     * Gets a Date by parsing a string with the pattern's formatter, or by converting an Excel
     * serial number or a Date, and stores it formatted in the same pattern, so every stored date
     * has one textual shape. SimpleDateFormat is lenient by default, and parse(String) stops at
     * the end of the pattern and ignores trailing text, so a date-time string also passes the
     * date-only pattern and is cut to its date.
     */
    private ImportError validateDate(int rowNum, CrmLeadsConfigResp def, Object val, String format, Map<String, Object> store) {
        if (val == null) {
            return null;
        }

        try {
            SimpleDateFormat dateFormat = formatter.computeIfAbsent(format, f -> new SimpleDateFormat(f, Locale.ENGLISH));
            Date value = getDateValue(val, dateFormat);
            if (value != null) {
                store.put(def.getFieldName(), dateFormat.format(value));
            }
        } catch (ParseException e) {
            String error = errorCache.computeIfAbsent(def, k ->
                    String.format("字段（%s）的格式不正确：%s", def.getName(), format));
            return new ImportError(rowNum, error);
        }
        return null;
    }

    /**
     * Matches the cell text exactly, including case and surrounding spaces, against the option
     * names. A blank cell returns at once, and store keeps only what the caller already put.
     */
    private ImportError validateSingleSelection(int rowNum, CrmLeadsConfigResp def, Object val, Map<String, Object> store) {
        String value = getStringValue(val);
        if (StringUtils.isBlank(value)) {
            return null;
        }

        Set<String> options = getOptions(def);
        if (!options.contains(value)) {
            String error = errorCache.computeIfAbsent(def, k ->
                    String.format("字段（%s）的取值应是其中之一:[%s]", def.getName(), StringUtils.join(options, ",")));
            return new ImportError(rowNum, error);
        }
        store.put(def.getFieldName(), value);
        return null;
    }

    /**
     * Splits on the ASCII comma only and does not trim. So "A,B" passes when A and B are options,
     * "A, B" fails on " B", and a full-width comma leaves the text as one item. Checking stops at
     * the first unknown item; on success the original text, not the split items, is stored.
     */
    private ImportError validateMultiSelection(int rowNum, CrmLeadsConfigResp def, Object val, Map<String, Object> store) {
        String value = getStringValue(val);
        if (StringUtils.isBlank(value)) {
            return null;
        }

        Set<String> options = getOptions(def);
        String[] items = value.split(",");
        for (String item : items) {
            if (!options.contains(item)) {
                String error = errorCache.computeIfAbsent(def, k ->
                        String.format("字段（%s）的取值范围:[%s]", def.getName(), StringUtils.join(options, ",")));
                return new ImportError(rowNum, error);
            }
        }
        store.put(def.getFieldName(), value);
        return null;
    }

    /**
     * Reads a nine-column row: union id, mobile, tag group, tags, remark name, description, stage,
     * channel and communication mobile. Every check runs even after an earlier one fails, and each
     * appends ";" plus its message to sb. The final substring(1) drops the leading separator, so
     * two failures read "A;B" rather than ";A;B".
     */
    private ImportError processWeworkCustomerUpdate(ImportRow row) {
        int rowNum = row.getIndex();
        List<Object> rowData = row.getData();
        Date curTime = new Date();
        CustomerUpdateTaskDetail taskDetail = new CustomerUpdateTaskDetail();
        taskDetail.init();
        taskDetails.add(taskDetail);
        String taskDetailNum = idGen.getNum();
        taskDetail.setBizId(userInfo.getBizId());
        taskDetail.setNum(taskDetailNum);
        taskDetail.setTaskId(context.getTaskId());
        taskDetail.setImportRecordId(context.getImportRecordId());
        taskDetail.setCreateBy(userInfo.getId());
        taskDetail.setUpdateBy(userInfo.getId());
        taskDetail.setCreateTime(curTime);
        taskDetail.setUpdateTime(curTime);

        String unionId = getStringValue(rowData.get(0));
        taskDetail.setUnionid(unionId);
        String mobile = getStringValue(rowData.get(1));
        taskDetail.setMobile(mobile);
        String groupName = getStringValue(rowData.get(2));
        taskDetail.setGroupName(groupName);
        String tagName = getStringValue(rowData.get(3));
        String remarkName = getStringValue(rowData.get(4));
        taskDetail.setRemarkName(remarkName);
        String description = getStringValue(rowData.get(5));
        taskDetail.setDescription(description);
        String stageValue = getStringValue(rowData.get(6));
        taskDetail.setStageName(stageValue);
        String channelName = getStringValue(rowData.get(7));
        taskDetail.setChannelName(channelName);
        String communicationMobile = getStringValue(rowData.get(8));
        taskDetail.setCommunicationMobile(communicationMobile);

        // Any check may set FAIL; only the end of the method turns it into SUCCESS, and only if no
        // check did so.
        int validateStatus = 0;
        StringBuilder sb = new StringBuilder();
        // 判断所有的类容是否都是空
        boolean isAllNull = checkUpdateFieldValueAllNull(rowData, TaskTypeEnum.WEWORK_CUSTOMER_UPDATE.getValue());
        // Columns 0 and 1 are skipped here, so a row that has only a union id and a mobile fails
        // as having nothing to update.
        if (isAllNull) {
            // 说明没有需要更改的字段
            sb.append(";更新字段值都为空");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        }
        if (StringUtils.isNotBlank(remarkName) && remarkName.length() > 40) {
            sb.append(";备注名不能超过40个字符");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        }
        if (StringUtils.isNotBlank(description) && description.length() > 512) {
            sb.append(";客户描述不能超过512个字符");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        }
        if (StringUtils.isBlank(unionId) && StringUtils.isBlank(mobile)) {
            log.warn("#{}: unionID和手机号不能同时为空", rowNum);
            sb.append(";unionID和手机号不能同时为空");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        }
        // A duplicate repeats a value from any earlier row of this run, and the first occurrence
        // passes. Both sets get the value even when it is blank or the row failed, but blank
        // values never count as duplicates because of the isNotBlank guard.
        if (StringUtils.isNotBlank(unionId) && unionIdCache.contains(unionId)) {
            sb.append(";unionID重复");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        }
        unionIdCache.add(unionId);
        if (StringUtils.isNotBlank(mobile) && mobileCache.contains(mobile)) {
            sb.append(";手机号重复");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        }
        mobileCache.add(mobile);
        List<String> tagNames = null;
        String tagGroupId = null;
        Map<String, String> tagName2IdMap = null;
        // A group and its tags must come together: a group without tags, or tags without a group,
        // fails the row. When a group is given but not found, the tag query still runs, with a
        // blank or null group id.
        if (StringUtils.isNotBlank(groupName)) {
            tagGroupId = tagGroupIdCache.get(groupName);
            if (StringUtils.isBlank(tagGroupId)) {
                tagGroupId = tagGroupMapper.queryGroupIdByBizIdAndGroupName(userInfo.getBizId(), groupName);
            }
            if (StringUtils.isBlank(tagGroupId)) {
                sb.append(";标签组名在系统中不存在");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            }
            tagGroupIdCache.put(groupName, tagGroupId);
            if (StringUtils.isNotBlank(tagName)) {
                // Tags are separated by an ASCII or a full-width comma and not trimmed. The size
                // comparison also fails on repeated names: "a,a" gives two names, but a map keyed
                // by name holds at most one entry for them, so the row fails even when "a" exists.
                tagNames = Arrays.asList(tagName.split(",|，"));
                // 去tag中查找此的标签是否存在
                tagName2IdMap = weworkTagMapper.queryTagIdNameByGroupIdAndNames(userInfo.getBizId(), tagGroupId, tagNames);
                if (MapUtils.isEmpty(tagName2IdMap) || tagNames.size() != tagName2IdMap.size()) {
                    // 说明存在激活的标签中没有的
                    log.warn("excel中的标签:{},系统中对应的标签:{}", tagNames, tagName2IdMap);
                    sb.append(";有标签在系统中不存在");
                    validateStatus = ValidateStatusEnum.FAIL.getValue();
                }
            } else {
                // 标签组不为空，而标签为空，则不合法
                sb.append(";标签不能为空");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            }
        } else if (StringUtils.isNotBlank(tagName)) {
            // 标签不为空，而标签组为空
            sb.append(";没有输入标签对应的标签组");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        }
        // 构造标签组标签对
        buildDetailTags(taskDetailNum, groupName, tagGroupId, tagNames, tagName2IdMap);


        // Stage and channel are optional, but a given name must resolve to an id; only resolved
        // ids are cached and set on the detail.
        if (StringUtils.isNotBlank(stageValue)) {
            Long stageId = stageIdCache.get(stageValue);
            if (Objects.isNull(stageId)) {
                stageId = customerStageMapper.queryIdByBizIdAndStageValue(userInfo.getBizId(), stageValue);
            }

            if (Objects.isNull(stageId)) {
                sb.append(";客户阶段名在系统中不存在");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            } else {
                stageIdCache.put(stageValue, stageId);
                taskDetail.setStageId(stageId);
            }
        }
        if (StringUtils.isNotBlank(channelName)) {
            Long channelId = channelIdCache.get(channelName);
            if (Objects.isNull(channelId)) {
                channelId = channelMapper.queryIdByBizIdAndChannelName(userInfo.getBizId(), channelName);
            }

            if (Objects.isNull(channelId)) {
                sb.append(";数据渠道在系统中不存在");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            } else {
                channelIdCache.put(channelName, channelId);
                taskDetail.setChannelId(channelId);
            }
        }
        // The communication mobile is optional and is the only number in this layout checked with
        // MobileUtils.isPhone; neither duplicate set covers it.
        if (StringUtils.isNotBlank(communicationMobile) && !MobileUtils.isPhone(communicationMobile)) {
            sb.append(";互通手机号格式不正确");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        }
        ImportError importError = null;
        // A failed row gets its reason and a FAIL handle status here, so buildUpdateDetailDtos
        // skips it later; the same text becomes the row's ImportError for the error file.
        if (validateStatus == ValidateStatusEnum.FAIL.getValue()) {
            taskDetail.setValidateFailReason(sb.substring(1));
            taskDetail.setHandleStatus(CuHandlerStatusEnum.FAIL.getValue());
            importError = new ImportError(rowNum, sb.substring(1));
        } else {
            validateStatus = ValidateStatusEnum.SUCCESS.getValue();
        }
        taskDetail.setValidateStatus(validateStatus);
        return importError;
    }

    /**
     * Reads seven fixed columns (mobile, customer name, tag group, tags, binding user, stage and
     * channel), then one column per business field definition from column 7 on. The tag, stage and
     * channel checks match processWeworkCustomerUpdate. This layout also requires a well-formed
     * mobile that no earlier row used, and a binding user that resolves to an id.
     */
    private ImportError processMobileCustomerUpdate(ImportRow row) {
        int rowNum = row.getIndex();
        List<Object> rowData = row.getData();
        Date curTime = new Date();
        CustomerUpdateTaskDetail taskDetail = new CustomerUpdateTaskDetail();
        taskDetail.init();
        taskDetails.add(taskDetail);
        String taskDetailNum = idGen.getNum();
        taskDetail.setBizId(userInfo.getBizId());
        taskDetail.setNum(taskDetailNum);
        taskDetail.setTaskId(context.getTaskId());
        taskDetail.setImportRecordId(context.getImportRecordId());
        taskDetail.setCreateBy(userInfo.getId());
        taskDetail.setUpdateBy(userInfo.getId());
        taskDetail.setCreateTime(curTime);
        taskDetail.setUpdateTime(curTime);

        String mobile = getStringValue(rowData.get(0));
        taskDetail.setMobile(mobile);
        String customerName = getStringValue(rowData.get(1));
        taskDetail.setCustomerName(customerName);
        String groupName = getStringValue(rowData.get(2));
        String tagName = getStringValue(rowData.get(3));
        String bindingUserIdentifier = getStringValue(rowData.get(4));
        taskDetail.setBindingUserIdentifier(bindingUserIdentifier);
        String stageValue = getStringValue(rowData.get(5));
        taskDetail.setStageName(stageValue);
        String channelName = getStringValue(rowData.get(6));
        taskDetail.setChannelName(channelName);

        int validateStatus = 0;
        StringBuilder sb = new StringBuilder();
        // 判断所有的类容是否都是空
        boolean isAllNull = checkUpdateFieldValueAllNull(rowData, TaskTypeEnum.MOBILE_CUSTOMER_UPDATE.getValue());
        if (isAllNull) {
            // 说明没有需要更改的字段
            sb.append(";更新字段值都为空");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        }
        // The 32-character cap uses String.length, which counts UTF-16 units, so each Chinese
        // character counts as one.
        if (StringUtils.isNotBlank(customerName) && customerName.length() > 32) {
            sb.append(";客户名称不能超过32个字符");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        }
        List<String> tagNames = null;
        String tagGroupId = null;
        Map<String, String> tagName2IdMap = null;
        if (StringUtils.isNotBlank(groupName)) {
            tagGroupId = tagGroupIdCache.get(groupName);
            if (StringUtils.isBlank(tagGroupId)) {
                tagGroupId = tagGroupMapper.queryGroupIdByBizIdAndGroupName(userInfo.getBizId(), groupName);
            }
            if (StringUtils.isBlank(tagGroupId)) {
                sb.append(";标签组名在系统中不存在");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            }
            tagGroupIdCache.put(groupName, tagGroupId);
            if (StringUtils.isNotBlank(tagName)) {
                tagNames = Arrays.asList(tagName.split(",|，"));
                // 去tag中查找此的标签是否存在
                tagName2IdMap = weworkTagMapper.queryTagIdNameByGroupIdAndNames(userInfo.getBizId(), tagGroupId, tagNames);
                if (MapUtils.isEmpty(tagName2IdMap) || tagNames.size() != tagName2IdMap.size()) {
                    // 说明存在激活的标签中没有的
                    log.warn("excel中的标签:{},系统中对应的标签:{}", tagNames, tagName2IdMap);
                    sb.append(";有标签在系统中不存在");
                    validateStatus = ValidateStatusEnum.FAIL.getValue();
                }
            } else {
                // 标签组不为空，而标签为空，则不合法
                sb.append(";标签不能为空");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            }
        } else if (StringUtils.isNotBlank(tagName)) {
            // 标签不为空，而标签组为空
            sb.append(";没有输入标签对应的标签组");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        }
        // 构造task detail tag
        buildDetailTags(taskDetailNum, groupName, tagGroupId, tagNames, tagName2IdMap);

        // 当批量导入的时候，检查客户阶段是否存在
        if (StringUtils.isNotBlank(stageValue)) {
            Long stageId = stageIdCache.get(stageValue);
            if (Objects.isNull(stageId)) {
                stageId = customerStageMapper.queryIdByBizIdAndStageValue(userInfo.getBizId(), stageValue);
            }

            if (Objects.isNull(stageId)) {
                sb.append(";客户阶段在系统中不存在");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            } else {
                stageIdCache.put(stageValue, stageId);
                taskDetail.setStageId(stageId);
            }
        }
        // 判断数据渠道是否存在
        if (StringUtils.isNotBlank(channelName)) {
            Long channelId = channelIdCache.get(channelName);
            if (Objects.isNull(channelId)) {
                channelId = channelMapper.queryIdByBizIdAndChannelName(userInfo.getBizId(), channelName);
            }

            if (Objects.isNull(channelId)) {
                sb.append(";数据渠道在系统中不存在");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            } else {
                channelIdCache.put(channelName, channelId);
                taskDetail.setChannelId(channelId);
            }
        }
        // 判断绑定人是否存在
        if (StringUtils.isNotBlank(bindingUserIdentifier)) {
            // An identifier that is not found comes back as -1, which fails the row and leaves
            // bindingUserId unset.
            Long bindingUserId = getUserIdByIdentifier(bindingUserIdentifier);
            if (-1L == bindingUserId) {
                sb.append(";绑定人在系统中不存在");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            } else {
                taskDetail.setBindingUserId(bindingUserId);
            }
        }
        // Mobile is required in this layout. The format and duplicate checks run only on a
        // non-blank value, and the duplicate check also counts rows that failed earlier.
        if (StringUtils.isBlank(mobile)) {
            sb.append(";手机号必填");
            validateStatus = ValidateStatusEnum.FAIL.getValue();
        } else {
            if (!MobileUtils.isPhone(mobile)) {
                sb.append(";手机号格式不正确");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            }
            if (mobileCache.contains(mobile)) {
                sb.append(";手机号重复");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            }
        }
        // Added even when blank or malformed, so a second row with the same malformed number
        // reports both the format message and the duplicate message.
        mobileCache.add(mobile);
        ImportError importError = null;
        // Without business field definitions the row ends here, so the P fields and the promoter
        // are never set.
        if (CollectionUtils.isEmpty(leadsConfigResps)) {
            // 出现错误将会保存错误文件，最终更新状态的时候会有一个状态的过度
            if (validateStatus == ValidateStatusEnum.FAIL.getValue()) {
                taskDetail.setValidateFailReason(sb.substring(1));
                taskDetail.setHandleStatus(CuHandlerStatusEnum.FAIL.getValue());
                importError = new ImportError(rowNum, sb.substring(1));
            } else {
                validateStatus = ValidateStatusEnum.SUCCESS.getValue();
            }
            taskDetail.setValidateStatus(validateStatus);
            return importError;
        }
        // Column i+7 holds the value of the i-th definition: with three definitions, that is
        // columns 7, 8 and 9. Null cells are skipped and leave no key, which the P setters below
        // turn into an empty string. The raw string is stored first, so branches of
        // validateCellData that store nothing still keep the cell text.
        Map<String, Object> valueMap = new LinkedHashMap<>();
        for (int i = 0; i < leadsConfigResps.size(); i++) {
            Object val = rowData.get(i + 7);
            if (val == null) {
                continue;
            }
            valueMap.put(leadsConfigResps.get(i).getFieldName(), getStringValue(val));
            ImportError error = validateCellData(rowNum, leadsConfigResps.get(i), val, valueMap);
            if (error != null) {
                log.warn("#{}: 字段类型不匹配", row.getIndex());
                // Each failing field appends its own cached message, so one row can report several
                // field errors.
                sb.append(";").append(error.getMessage());
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            }
        }
        // P columns are filled by field name: a definition whose fieldName is "p1" to "p20" lands
        // in the matching column. Values are turned into text again, so an Integer 3 becomes "3"
        // and a null stored by the decimal branch becomes "".
        taskDetail.setP1(valueMap.containsKey("p1") ? getStringValue(valueMap.get("p1")) : "");
        taskDetail.setP2(valueMap.containsKey("p2") ? getStringValue(valueMap.get("p2")) : "");
        taskDetail.setP3(valueMap.containsKey("p3") ? getStringValue(valueMap.get("p3")) : "");
        taskDetail.setP4(valueMap.containsKey("p4") ? getStringValue(valueMap.get("p4")) : "");
        taskDetail.setP5(valueMap.containsKey("p5") ? getStringValue(valueMap.get("p5")) : "");
        taskDetail.setP6(valueMap.containsKey("p6") ? getStringValue(valueMap.get("p6")) : "");
        taskDetail.setP7(valueMap.containsKey("p7") ? getStringValue(valueMap.get("p7")) : "");
        taskDetail.setP8(valueMap.containsKey("p8") ? getStringValue(valueMap.get("p8")) : "");
        taskDetail.setP9(valueMap.containsKey("p9") ? getStringValue(valueMap.get("p9")) : "");
        taskDetail.setP10(valueMap.containsKey("p10") ? getStringValue(valueMap.get("p10")) : "");
        taskDetail.setP11(valueMap.containsKey("p11") ? getStringValue(valueMap.get("p11")) : "");
        taskDetail.setP12(valueMap.containsKey("p12") ? getStringValue(valueMap.get("p12")) : "");
        taskDetail.setP13(valueMap.containsKey("p13") ? getStringValue(valueMap.get("p13")) : "");
        taskDetail.setP14(valueMap.containsKey("p14") ? getStringValue(valueMap.get("p14")) : "");
        taskDetail.setP15(valueMap.containsKey("p15") ? getStringValue(valueMap.get("p15")) : "");
        taskDetail.setP16(valueMap.containsKey("p16") ? getStringValue(valueMap.get("p16")) : "");
        taskDetail.setP17(valueMap.containsKey("p17") ? getStringValue(valueMap.get("p17")) : "");
        taskDetail.setP18(valueMap.containsKey("p18") ? getStringValue(valueMap.get("p18")) : "");
        taskDetail.setP19(valueMap.containsKey("p19") ? getStringValue(valueMap.get("p19")) : "");
        taskDetail.setP20(valueMap.containsKey("p20") ? getStringValue(valueMap.get("p20")) : "");

        // A definition whose field name is market_user_id supplies the promoter identifier. Its
        // text is kept as the marketing user name and resolved through the same cache as the
        // binding user, and an identifier that is not found fails the row.
        if (valueMap.get("market_user_id") != null) {
            String marketUserIdentifier = (String) valueMap.get("market_user_id");
            taskDetail.setMarketUserName(marketUserIdentifier);
            Long marketUserId = getUserIdByIdentifier(marketUserIdentifier);
            if (-1L == marketUserId) {
                sb.append(";").append("推广人在系统中不存在");
                validateStatus = ValidateStatusEnum.FAIL.getValue();
            } else {
                taskDetail.setMarketUserId(marketUserId);
            }
        }
        if (validateStatus == ValidateStatusEnum.FAIL.getValue()) {
            taskDetail.setValidateFailReason(sb.substring(1));
            taskDetail.setHandleStatus(CuHandlerStatusEnum.FAIL.getValue());
            importError = new ImportError(rowNum, sb.substring(1));
        } else {
            validateStatus = ValidateStatusEnum.SUCCESS.getValue();
        }
        taskDetail.setValidateStatus(validateStatus);
        return importError;
    }

    /**
     * Caches both hits and misses; a miss is stored and returned as -1, so callers compare with -1
     * rather than null. This query takes its bizId from context.getBizId().
     */
    private Long getUserIdByIdentifier(String identifier) {
        Long userId = userIdCache.get(identifier);
        if (userId != null) {
            return userId;
        }
        userId = userMapper.getIdByIdentifier(context.getBizId(), identifier);
        if (userId == null) {
            userId = -1L;
        }
        userIdCache.put(identifier, userId);
        return userId;
    }

    /**
     * The order matters here. The error workbook is uploaded first so that the saved progress
     * carries its URL, name and size. The task is reported FINISHED, and onFinished is called,
     * before the detail rows are inserted and synced. Each tag gets its detail id through the
     * detail num, and buildUpdateDetailDtos groups tags by that id. So the inserts must come
     * before the dto building, and the final status update needs the ids that building collected.
     */
    private void doAfter() {
        if (CollectionUtils.isNotEmpty(errors)) {
            uploadErrorMessage();
        }
        progress.setState(ProcessState.FINISHED.getValue());
        // Elapsed milliseconds cast to int, which holds about 24 days before it wraps.
        progress.setCostTime((int) (System.currentTimeMillis() - startTime));
        customerUpdateService.updateImportProgress(progress);
        customerUpdateService.onFinished(progress);

        // 1 对导入的数据进行批量插入
        if (CollectionUtils.isNotEmpty(taskDetails)) {
            // 分批（500条）插入customerUpdateDetail
            Lists.partition(taskDetails, 500).forEach(part -> taskDetailMapper.batchInsert(part));
            // 获得taskDetailNum对应的id的映射
            Map<String, Long> taskDetailNum2IdMap = taskDetails.stream().collect(Collectors.toMap(CustomerUpdateTaskDetail::getNum, CustomerUpdateTaskDetail::getId));
            // 2 为标签设置taskDetailId
            for (CustomerUpdateTaskDetailTag detailTag : detailTags) {
                // The num-to-id map above comes from Collectors.toMap, which throws on a null id
                // or on two details sharing a num. So every detail must already have an id and a
                // distinct num when it is built.
                Long detailTaskId = taskDetailNum2IdMap.get(detailTag.getTaskDetailNum());
                detailTag.setTaskDetailId(detailTaskId);
            }
            // 分批插入tag
            Lists.partition(detailTags, 1000).forEach(part -> detailTagMapper.batchInsert(part));

            // 3 对导入的数据中的同步数据sheet进行封装体同步客户信息
            CustomerUpdateTaskDto taskDto = buildCustomerUpdateTaskDto();
            // Only details validated as SUCCESS that have something to update are synced; the same
            // call collects the successful details with nothing to update into taskDetailIds.
            List<CustomerUpdateDetailDto> taskDetailDtos = buildUpdateDetailDtos();
            if (CollectionUtils.isEmpty(taskDetailDtos)) {
                log.info("没有校验通过的记录，不需要更新客户信息");
            } else {
                customerUpdateSupport.syncUpdateCustomerInfo(taskDto, taskDetailDtos);
            }

            // 4 对导入的数据中的不需要调用同步的情况进行状态变成已完成的操作
            if (CollectionUtils.isNotEmpty(taskDetailIds)) {
                // These details skip the sync, so they are marked SUCCESS directly with an empty
                // message, 500 ids per update.
                Lists.partition(taskDetailIds, 500).forEach(part -> {
                    taskDetailMapper.batchUpdateStatus(part, CuHandlerStatusEnum.SUCCESS.getValue(), "", userInfo.getBizId(), userInfo.getId());
                });
            }
        }
    }

    /**
     * Runs from run's finally block after success or failure. It clears the LoginUtils state,
     * closes the uploaded workbook and deletes the uploaded file. A failed close is only logged,
     * and a failed delete leaves the file in place with a warning.
     */
    private void release() {
        log.info("release");
        LoginUtils.clear();
        Workbook workbook = context.getWorkbook();
        if (workbook != null) {
            try {
                workbook.close();
            } catch (IOException e) {
                log.info("关闭workbook发生异常:", e);
            }
        }
        File file = context.getFile();
        if (file != null && file.exists() && !file.delete()) {
            log.warn("Delete file failed:{}", file.getName());
        }
    }

    /**
     * Writes the error workbook to a temp file, uploads it under the context's corp id, and
     * records on progress the URL, a display name and the formatted size. The display name is
     * prefix plus suffix, not the temp file's own name, which carries the extra characters added
     * by createTempFile. Any failure is logged and swallowed, so doAfter continues without an
     * error URL, and the temp file is deleted either way.
     */
    private void uploadErrorMessage() {
        log.info("正在上传错误信息:{}", errors);
        Workbook workbook = exportErrors();
        FileOutputStream os = null;
        File file = null;
        try {
            String prefix = ERROR_FILE_NAME + '_' + progress.getTaskId();
            file = File.createTempFile(prefix, SUFFIX);

            os = new FileOutputStream(file);
            workbook.write(os);

            String url = aliyunOss.uploadFile(context.getCorpId(), file, file.getName());
            progress.setErrorUrl(url);
            progress.setErrorFileName(prefix + SUFFIX);
            progress.setErrorFileSize(FileUtils.format(file.length()));
        } catch (Exception e) {
            log.error("上传excel错误信息文件失败", e);
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                    log.error("关闭文件失败", e);
                }
            }
            if (file != null && file.exists() && !file.delete()) {
                log.warn("Delete file failed:{}", file.getName());
            }
        }
    }

    /**
     * Builds a fresh workbook from the import headers through CustomerUpdateImportUtil and copies
     * each failed source row into it. error.getIndex() is used as the source sheet's row number,
     * so ImportRow indexes must be zero-based sheet rows. The message goes into the cell right
     * after the last copied column, in red 12-point text on a white fill.
     */
    private Workbook exportErrors() {
        XSSFWorkbook workbook = CustomerUpdateImportUtil.createWorkbook(headers, taskType);
        XSSFSheet dstSheet = workbook.getSheetAt(0);
        Font font = workbook.createFont();
        font.setFontName("黑体");
        font.setFontHeightInPoints((short) 12);
        font.setColor(IndexedColors.RED.getIndex());

        CellStyle style = workbook.createCellStyle();
        style.setFillForegroundColor(IndexedColors.WHITE.getIndex());
        style.setFillPattern(FillPatternType.SOLID_FOREGROUND);
        style.setFont(font);
        Map<Integer, CellStyle> styleMap = new HashMap<>();

        // Copied rows start at index 3, leaving rows 0 to 2 as createWorkbook wrote them; each
        // error moves on one row, so the third error lands at index 5.
        int row = 3;
        Sheet sheet = context.getSheet();
        for (ImportError error : errors) {
            Row srcRow = sheet.getRow(error.getIndex());
            Row dstRow = dstSheet.createRow(row++);
            dstRow.setHeight(srcRow.getHeight());
            // Copies columnSize columns; a cell missing from the source is skipped and not created
            // in the copy.
            for (int col = 0; col < context.getColumnSize(); col++) {
                Cell srcCell = srcRow.getCell(col);
                if (srcCell != null) {
                    Cell dstCell = dstRow.createCell(col);
                    copyCell(srcCell, dstCell, styleMap);

                }
            }

            Cell cell = dstRow.createCell(context.getColumnSize(), CellType.STRING);
            cell.setCellValue(error.getMessage());
            cell.setCellStyle(style);

        }
        return workbook;
    }

    /**
     * Each source style is cloned into the target workbook once per style hash code and then
     * reused from styleMap, so rows sharing a style do not create a new style for every cell.
     * Values are copied by cell type. A formula is copied as its formula text, while blank, error
     * and other types leave the target cell without a value.
     */
    public static void copyCell(Cell srcCell, Cell dstCell, Map<Integer, CellStyle> styleMap) {
        if (styleMap != null) {
            int styleHashCode = srcCell.getCellStyle().hashCode();
            CellStyle newCellStyle = styleMap.get(styleHashCode);
            if (newCellStyle == null) {
                newCellStyle = dstCell.getSheet().getWorkbook().createCellStyle();
                newCellStyle.cloneStyleFrom(srcCell.getCellStyle());
                styleMap.put(styleHashCode, newCellStyle);
            }
            dstCell.setCellStyle(newCellStyle);
        }

        switch (srcCell.getCellType()) {
            case STRING:
            case _NONE:
                dstCell.setCellValue(srcCell.getStringCellValue());
                break;
            case NUMERIC:
                dstCell.setCellValue(srcCell.getNumericCellValue());
                break;
            case BOOLEAN:
                dstCell.setCellValue(srcCell.getBooleanCellValue());
                break;
            case FORMULA:
                dstCell.setCellFormula(srcCell.getCellFormula());
                break;
            default:
                break;
        }
    }

    /**
     * Turns a cell object into text: null becomes "", a Double is formatted with no decimals
     * (rounding half up), and anything else goes through String.valueOf. This keeps 12345678901.0
     * as "12345678901" rather than "1.2345678901E10", but also turns 2.5 into "3" and 0.4 into
     * "0".
     */
    protected String getStringValue(Object o) {
        if (o == null) {
            return "";
        }
        if (o instanceof String) {
            String s = (String) o;
            if (StringUtils.isEmpty(s)) {
                return "";
            }
            return s;
        }
        if (o instanceof Double) {
            return String.format("%.0f", (Double) o);
        }
        return String.valueOf(o);
    }

    /**
     * A String is parsed, a Double is returned as it is, and any other type, null included, gives
     * null, which callers treat as nothing to store.
     */
    protected Double getDoubleValue(Object o) throws NumberFormatException {
        if (o instanceof String) {
            return Double.parseDouble((String) o);
        }
        if (o instanceof Double) {
            return (Double) o;
        }
        return null;
    }

    /**
     * A String is parsed with the given formatter unless it is blank, a Date is returned as it is,
     * and a Double is taken as an Excel date serial and converted with POI's DateUtil; any other
     * type gives null.
     */
    protected Date getDateValue(Object o, SimpleDateFormat formatter) throws ParseException {
        if (o instanceof String) {
            String str = (String) o;
            if (StringUtils.isBlank(str)) {
                return null;
            }

            return formatter.parse(str);
        }

        if (o instanceof Date) {
            return (Date) o;
        }
        if (o instanceof Double) {
            return DateUtil.getJavaDate((Double) o);
        }
        return null;
    }


    /**
     * Called for every row after its tag checks, failed rows included. It writes one tag row per
     * listed tag name, or a single row with an empty tag name when only a group was given; with
     * neither, it writes nothing. A tag name not found in tagName2IdMap gets an empty tag id, and
     * a null group id is stored as an empty string.
     */
    private void buildDetailTags(String taskDetailNum, String groupName, String tagGroupId, List<String> tagNames, Map<String, String> tagName2IdMap) {
        // groupName和tagNames皆为空的话就直接不操作
        if (CollectionUtils.isEmpty(tagNames) && StringUtils.isBlank(groupName)) {
            return;
        }
        Date curTime = new Date();
        if (CollectionUtils.isNotEmpty(tagNames)) {
            for (String tagName : tagNames) {
                CustomerUpdateTaskDetailTag detailTag = new CustomerUpdateTaskDetailTag();
                detailTags.add(detailTag);
                detailTag.setBizId(userInfo.getBizId());
                detailTag.setNum(idGen.getNum());
                detailTag.setTaskDetailNum(taskDetailNum);
                detailTag.setGroupId(tagGroupId != null ? tagGroupId : "");
                detailTag.setGroupName(groupName);

                // 标签在系统中不存在时，tagId设置为空
                if (MapUtils.isNotEmpty(tagName2IdMap) && tagName2IdMap.containsKey(tagName)) {
                    detailTag.setTagId(tagName2IdMap.get(tagName));
                } else {
                    detailTag.setTagId("");
                }
                detailTag.setTagName(tagName);
                detailTag.setCreateBy(userInfo.getId());
                detailTag.setUpdateBy(userInfo.getId());
                detailTag.setCreateTime(curTime);
                detailTag.setUpdateTime(curTime);
                detailTag.setIsDeleted(NumberUtils.INTEGER_ZERO);
            }
        } else if (StringUtils.isNotBlank(groupName)) {
            CustomerUpdateTaskDetailTag detailTag = new CustomerUpdateTaskDetailTag();
            detailTags.add(detailTag);
            detailTag.setBizId(userInfo.getBizId());
            detailTag.setNum(idGen.getNum());
            detailTag.setTaskDetailNum(taskDetailNum);
            detailTag.setGroupId(tagGroupId != null ? tagGroupId : "");
            detailTag.setGroupName(groupName);
            detailTag.setTagId("");
            detailTag.setTagName("");
            detailTag.setCreateBy(userInfo.getId());
            detailTag.setUpdateBy(userInfo.getId());
            detailTag.setCreateTime(curTime);
            detailTag.setUpdateTime(curTime);
            detailTag.setIsDeleted(NumberUtils.INTEGER_ZERO);
        }
    }

    /**
     * Copies the task-wide settings for the sync. The product line is looked up only for a
     * positive id, and the remark-name handling is passed only when positive, so zero or null
     * leaves those fields unset. Tag ids are split on the ASCII comma.
     */
    private CustomerUpdateTaskDto buildCustomerUpdateTaskDto() {
        CustomerUpdateTaskDto taskDto = new CustomerUpdateTaskDto();
        taskDto.setCorpId(userInfo.getCorpId());
        taskDto.setBizId(userInfo.getBizId());
        taskDto.setTaskId(task.getId());
        taskDto.setTaskType(task.getTaskType());

        if (Objects.nonNull(task.getProductLineId()) && task.getProductLineId() > 0L) {
            CrmProductLineResp crmProductLineResp = productLineService.getById(userInfo.getBizId(), task.getProductLineId());
            taskDto.setProductLineId(crmProductLineResp.getId());
            taskDto.setProductLineNum(crmProductLineResp.getNum());
        }
        taskDto.setTagHandleWay(task.getTagHandleWay());
        if (Objects.nonNull(task.getRemarkNameHandleWay()) && task.getRemarkNameHandleWay() > 0) {
            taskDto.setRemarkNameHandleWay(task.getRemarkNameHandleWay());
        }
        taskDto.setInputType(task.getInputType());
        if (StringUtils.isNotBlank(task.getTagIds())) {
            taskDto.setTagIds(Arrays.asList(task.getTagIds().split(",")));
        }
        taskDto.setOperatorUserId(userInfo.getId());
        return taskDto;
    }

    /**
     * Needs the ids set on details and tags, so it runs after both batch inserts. Channels are
     * fetched in one query for the channel ids of all details, including nulls from rows without a
     * channel, so that list is non-empty whenever any detail exists. Details not validated as
     * SUCCESS are skipped, and only non-blank or positive values are copied, so an empty cell
     * leaves the matching dto field unset.
     */
    private List<CustomerUpdateDetailDto> buildUpdateDetailDtos() {
        List<CustomerUpdateDetailDto> detailDtos = Lists.newArrayList();
        List<Long> channelIds = taskDetails.stream().map(CustomerUpdateTaskDetail::getChannelId).collect(Collectors.toList());

        Map<Long, Channel> channelId2ChannelMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(channelIds)) {
            List<Channel> channels = channelMapper.queryChannels(userInfo.getBizId(), channelIds);
            channelId2ChannelMap = channels.stream().collect(Collectors.toMap(Channel::getId, Functions.identity()));
        }
        // 构造tagIds
        Map<Long, List<CustomerUpdateTaskDetailTag>> detailId2TagsMap = Maps.newHashMap();
        // groupingBy rejects a null key, so every tag must already carry its taskDetailId at this
        // point.
        if (CollectionUtils.isNotEmpty(detailTags)) {
            detailId2TagsMap = detailTags.stream().collect(Collectors.groupingBy(CustomerUpdateTaskDetailTag::getTaskDetailId));
        }

        for (CustomerUpdateTaskDetail detail : taskDetails) {
            if (ValidateStatusEnum.SUCCESS.getValue() != detail.getValidateStatus()) {
                continue;
            }
            CustomerUpdateDetailDto detailDto = new CustomerUpdateDetailDto();
            detailDto.setTaskDetailId(detail.getId());
            if (StringUtils.isNotBlank(detail.getUnionid())) {
                detailDto.setUnionid(detail.getUnionid());
            }
            if (StringUtils.isNotBlank(detail.getMobile())) {
                detailDto.setMobile(detail.getMobile());
            }
            if (StringUtils.isNotBlank(detail.getRemarkName())) {
                detailDto.setRemarkName(detail.getRemarkName());
            }
            if (StringUtils.isNotBlank(detail.getCustomerName())) {
                detailDto.setCustomerName(detail.getCustomerName());
            }
            if (StringUtils.isNotBlank(detail.getDescription())) {
                detailDto.setDescription(detail.getDescription());
            }
            // Stage and channel are passed on only with a positive id, and the channel also needs
            // a match in the fetched map to supply its num.
            if (Objects.nonNull(detail.getStageId()) && detail.getStageId() > 0L) {
                detailDto.setStageId(detail.getStageId());
                detailDto.setStageName(detail.getStageName());
            }
            if (Objects.nonNull(detail.getChannelId()) && detail.getChannelId() > 0L) {
                Channel channel = channelId2ChannelMap.get(detail.getChannelId());
                if (channel != null) {
                    detailDto.setChannelId(channel.getId());
                    detailDto.setChannelNum(channel.getNum());
                }
            }
            if (StringUtils.isNotBlank(detail.getCommunicationMobile())) {
                detailDto.setCommunicationMobile(detail.getCommunicationMobile());
            }
            if (Objects.nonNull(detail.getMarketUserId())) {
                detailDto.setMarketUserId(detail.getMarketUserId());
            }
            // 检查数据P1-P20
            if (StringUtils.isNotBlank(detail.getP1())) {
                detailDto.setP1(detail.getP1());
            }
            if (StringUtils.isNotBlank(detail.getP2())) {
                detailDto.setP2(detail.getP2());
            }
            if (StringUtils.isNotBlank(detail.getP3())) {
                detailDto.setP3(detail.getP3());
            }
            if (StringUtils.isNotBlank(detail.getP4())) {
                detailDto.setP4(detail.getP4());
            }
            if (StringUtils.isNotBlank(detail.getP5())) {
                detailDto.setP5(detail.getP5());
            }
            if (StringUtils.isNotBlank(detail.getP6())) {
                detailDto.setP6(detail.getP6());
            }
            if (StringUtils.isNotBlank(detail.getP7())) {
                detailDto.setP7(detail.getP7());
            }
            if (StringUtils.isNotBlank(detail.getP8())) {
                detailDto.setP8(detail.getP8());
            }
            if (StringUtils.isNotBlank(detail.getP9())) {
                detailDto.setP9(detail.getP9());
            }
            if (StringUtils.isNotBlank(detail.getP10())) {
                detailDto.setP10(detail.getP10());
            }
            if (StringUtils.isNotBlank(detail.getP11())) {
                detailDto.setP11(detail.getP11());
            }
            if (StringUtils.isNotBlank(detail.getP12())) {
                detailDto.setP12(detail.getP12());
            }
            if (StringUtils.isNotBlank(detail.getP13())) {
                detailDto.setP13(detail.getP13());
            }
            if (StringUtils.isNotBlank(detail.getP14())) {
                detailDto.setP14(detail.getP14());
            }
            if (StringUtils.isNotBlank(detail.getP15())) {
                detailDto.setP15(detail.getP15());
            }
            if (StringUtils.isNotBlank(detail.getP16())) {
                detailDto.setP16(detail.getP16());
            }
            if (StringUtils.isNotBlank(detail.getP17())) {
                detailDto.setP17(detail.getP17());
            }
            if (StringUtils.isNotBlank(detail.getP18())) {
                detailDto.setP18(detail.getP18());
            }
            if (StringUtils.isNotBlank(detail.getP19())) {
                detailDto.setP19(detail.getP19());
            }
            if (StringUtils.isNotBlank(detail.getP20())) {
                detailDto.setP20(detail.getP20());
            }
            // 构建tag
            List<CustomerUpdateTaskDetailTag> taskDetailTags = detailId2TagsMap.get(detail.getId());
            // Tag ids come from every tag row grouped under this detail's id.
            if (CollectionUtils.isNotEmpty(taskDetailTags)) {
                detailDto.setTagIds(taskDetailTags.stream().map(CustomerUpdateTaskDetailTag::getTagId).collect(Collectors.toList()));
            }
            // 有绑定人情况
            if (Objects.nonNull(detail.getBindingUserId()) && detail.getBindingUserId() > 0L) {
                detailDto.setBindingUserId(detail.getBindingUserId());
            }
            // When the dto reports nothing to update, the detail is not synced; its id is queued
            // for the direct SUCCESS update in doAfter.
            boolean isUpdateFieldsIsNull = detailDto.checkNeedUpdateFieldsIsNull();
            if (isUpdateFieldsIsNull) {
                taskDetailIds.add(detail.getId());
                continue;
            }
            detailDtos.add(detailDto);
        }
        return detailDtos;
    }

    /**
     * Returns true when every column from start to the end of the row is blank, as judged by
     * getStringValue. start skips the key columns: column 0 (mobile) in the mobile layout, and
     * columns 0 and 1 (union id and mobile) otherwise. In the mobile layout this range also covers
     * the business-field columns, so they count as update values.
     */
    private boolean checkUpdateFieldValueAllNull(List<Object> rowData, int taskType) {
        // 判断更新字段是否都为空
        int start = 1;
        if (taskType == TaskTypeEnum.WEWORK_CUSTOMER_UPDATE.getValue()) {
            start = 2;
        }
        for (int i = start; i < rowData.size(); i++) {
            if (StringUtils.isNotBlank(getStringValue(rowData.get(i)))) {
                return false;
            }
        }
        return true;
    }

}
