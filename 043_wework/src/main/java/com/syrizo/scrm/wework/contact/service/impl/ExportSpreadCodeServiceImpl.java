/*
 * Exports a material's spread QR codes to a spreadsheet as a background task. buildTask wraps the
 * job in a Runnable that calls createExportFile, which prepares the corp directory and hands off
 * to exportExcel. exportExcel parses the JSON query, gathers rows through buildExportData, writes
 * one sheet, uploads it and deletes the local copy. buildExportData resolves the material, its
 * spread channels and their staff codes, and keeps channel codes plus staff codes within
 * MAX_QRCODE_SIZE. The outcome, success or failure, is written back onto the ExportTask row.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.google.common.base.Functions;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.dal.applet.entity.AppletMarketingMaterial;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannel;
import com.syrizo.scrm.dal.applet.entity.AppletSpreadChannelStaff;
import com.syrizo.scrm.dal.applet.mapper.AppletMarketingMaterialMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelMapper;
import com.syrizo.scrm.dal.applet.mapper.AppletSpreadChannelStaffMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.wework.contact.dto.SpreadCodeExportReqDto;
import com.syrizo.scrm.wework.contact.dto.SpreadCodeExportRespDto;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("spreadCodeExport")
public class ExportSpreadCodeServiceImpl extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(ExportSpreadCodeServiceImpl.class);

    @Autowired
    private ExportTaskMapper exportTaskMapper;

    @Autowired
    private AppletSpreadChannelMapper appletSpreadChannelMapper;

    @Autowired
    private AppletSpreadChannelStaffMapper appletSpreadChannelStaffMapper;

    @Autowired
    private AppletMarketingMaterialMapper marketingMaterialMapper;

    @Autowired
    private ChannelMapper channelMapper;

    @Autowired
    private UserMapper userMapper;

    /**
     * Upper bound on channel codes plus staff codes in one export. buildExportData checks it twice
     * and also derives the remaining staff allowance from it.
     */
    private static final Integer MAX_QRCODE_SIZE = 1000;

    /**
     * The returned Runnable reports only through the task object. On success filePath receives the
     * uploaded URL returned by exportExcel, and on failure errorMsg receives a message. Either way
     * the finally block sets status 2, stamps updateTime and persists the non-null fields.
     */
    @Override
    protected Runnable buildTask(ExportTask task, String json) {
        return () -> {
            if (Objects.isNull(task)) {
                log.error("build status is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                String filePath = createExportFile(task, json);
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
                return;
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败：" + e.getMessage());
                return;
            } finally {
                // The return statements in the catch blocks do not skip this block, so the status
                // update and the save follow every run that reaches the try.
                task.setStatus(2);
                task.setUpdateTime(new Date());
                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }

    /**
     * Creates the corp directory before exportExcel writes into it, and supplies a first page of
     * size 100 that exportExcel attaches to the query.
     */
    private String createExportFile(ExportTask task, String json) {
        String corpId = task.getCorpId();
        createCorpDir(corpId);
        PageDto pageDto = new PageDto();
        pageDto.setPageNum(1);
        pageDto.setPageSize(100);
        return exportExcel(corpId, task.getBizId(), json, pageDto);
    }

    /**
     * Returns the uploaded file's URL, or null when the written file is not found on disk.
     * BusinessException passes through unchanged, while IOException and every other exception are
     * logged and replaced by a BusinessException with a fixed message.
     */
    public String exportExcel(String corpId, Long bizId, String query, PageDto pageDto) {
        String url = null;
        String filePath = null;
        try {
            SpreadCodeExportReqDto queryParam = JSON.parseObject(query, SpreadCodeExportReqDto.class);
            // bizId comes from the task and replaces any bizId the JSON carried.
            queryParam.setBizId(bizId);
            queryParam.setPageDto(pageDto);
            List<SpreadCodeExportRespDto> data = buildExportData(queryParam);
            //创建excel
            filePath = createFilePath(corpId, ExportTaskType.SPREAD_CODE, null);
            ExcelWriter excelWriter = EasyExcel.write(filePath, SpreadCodeExportRespDto.class).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(0, "推广码").build();
            excelWriter.write(data, writeSheet);
            // finish() completes the workbook on disk, so the existence check and the upload must
            // come after it.
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                url = uploadOss(corpId, file);
            }
        } catch (BusinessException e) {
            log.error("导出文件异常：exception:{}", e.getMessage());
            throw e;
        } catch (IOException e) {
            log.error("createExportFile IOException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "json格式错误");
        } catch (Exception e) {
            log.error("createExportFile error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // Runs on success and on failure, so the local file is removed whenever a path was
            // created. A blank path means the failure came before createFilePath.
            if (StringUtils.isNotBlank(filePath)) {
                File file = new File(filePath);
                if (file.exists()) {
                    file.delete();
                }
            }

        }
        return url;
    }

    /**
     * 根据推广资料和渠道构建推广码导出数据：每个渠道一张渠道推广码，再加上各渠道下的员工推广码，
     * 渠道推广码与员工推广码总数不能超过MAX_QRCODE_SIZE
     */
    private List<SpreadCodeExportRespDto> buildExportData(SpreadCodeExportReqDto queryParam) throws MalformedURLException {
        log.info("buildSpreadCodeExportData,req:{}", queryParam);
        //1.参数校验
        if (StringUtils.isBlank(queryParam.getMaterialId())) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "资料id参数不能为空");
        }
        //2.查询当前资料推广的渠道id列表
        AppletMarketingMaterial marketingMaterial = marketingMaterialMapper.selectByNum(queryParam.getMaterialId());
        if (marketingMaterial == null) {
            log.info("buildSpreadCodeExportData,根据materialNum:{}未查询到记录", queryParam.getMaterialId());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "资料id参数不合法");
        }
        // The requested channel ids filter the rows. An empty result ends the export with a
        // business error instead of an empty sheet.
        List<AppletSpreadChannel> spreadChannels = appletSpreadChannelMapper.selectByMaterialIdAndChannelIds(queryParam.getBizId(), marketingMaterial.getId(), queryParam.getChannelIds());
        if (CollectionUtils.isEmpty(spreadChannels)) {
            log.info("根据bizId:{}, materialId:{},channelIds:{}未查询到渠道推广码", queryParam.getBizId(), marketingMaterial.getId(), queryParam.getChannelIds());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "还未新建推广码");
        }
        // Several spread-channel rows can share one channel id. Grouping by channel id gives each
        // channel a single channel code, taken from its first row.
        Map<String, List<AppletSpreadChannel>> channelId2SpreadChannelMap = spreadChannels.stream().collect(Collectors.groupingBy(AppletSpreadChannel::getChannelId));
        // The id map lets each staff row be joined back to its spread channel. spreadChannelIds
        // covers every row, so staff under any row of a channel are counted and fetched.
        Map<Long, AppletSpreadChannel> id2SpreadChannelMap = spreadChannels.stream().collect(Collectors.toMap(AppletSpreadChannel::getId, Functions.identity()));
        Set<Long> spreadChannelIds = spreadChannels.stream().map(AppletSpreadChannel::getId).collect(Collectors.toSet());
        //构建除员工外的渠道推广码
        int size = channelId2SpreadChannelMap.size();
        if (size > MAX_QRCODE_SIZE) {
            log.info("渠道推广码个数超过最大限制");
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "要下载的推广码数量超过" + MAX_QRCODE_SIZE);
        }
        //总的推广码数量
        int count = appletSpreadChannelStaffMapper.selectCountByMaterialIdAndSpreadChannelIds(queryParam.getBizId(), marketingMaterial.getId(), spreadChannelIds);
        // Example: 990 channels and 20 staff codes give 1010, which is rejected, while 3 channels
        // and 5 staff codes give 8, which passes.
        if (size + count > MAX_QRCODE_SIZE) {
            log.info("渠道推广码数量:{},员工推广码数量:{}之和超过:{}", size, count, MAX_QRCODE_SIZE);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "要下载的推广码数量超过" + MAX_QRCODE_SIZE);
        }
        //构建重要数据的map
        List<String> channelNums = spreadChannels.stream().map(AppletSpreadChannel::getChannelId).collect(Collectors.toList());
        // This map may be null, in which case the channel part of every name falls back to empty.
        Map<String, String> channelNum2NameMap = channelMapper.selectNameByNums(queryParam.getBizId(), channelNums);
        //数据结构:推广渠道对应的推广码

        List<SpreadCodeExportRespDto> respDtos = Lists.newArrayList();
        // Channel codes are added first, in the grouping map's iteration order, which is not the
        // query order.
        for (Map.Entry<String, List<AppletSpreadChannel>> entry : channelId2SpreadChannelMap.entrySet()) {
            SpreadCodeExportRespDto respDto = new SpreadCodeExportRespDto();
            respDtos.add(respDto);
            respDto.setUrl(new URL(entry.getValue().get(0).getQrcodeUrl()));
            respDto.setName(channelNum2NameMap != null ? channelNum2NameMap.get(entry.getValue().get(0).getChannelId()) : "");
        }
        //员工推广码可获取的剩余数量
        int remainSize = MAX_QRCODE_SIZE - size;
        //构建员工的推广码
        List<AppletSpreadChannelStaff> spreadChannelStaffs = appletSpreadChannelStaffMapper.selectListByParams(queryParam.getBizId(), marketingMaterial.getId(), spreadChannelIds, remainSize);
        // With no staff codes, only the channel codes are exported.
        if (CollectionUtils.isEmpty(spreadChannelStaffs)) {
            return respDtos;
        }
        // Only staffType 1 rows hold a user number that must be resolved to a name through
        // userMapper. Other rows use their userId text directly as the display name.
        List<AppletSpreadChannelStaff> employee = spreadChannelStaffs.stream().filter(staff -> NumberUtils.INTEGER_ONE.equals(staff.getStaffType())).collect(Collectors.toList());
        Map<String, String> userNum2NameMap = Maps.newHashMap();
        if (CollectionUtils.isNotEmpty(employee)) {
            List<User> users = userMapper.getUserInfoByNums(employee.stream().map(AppletSpreadChannelStaff::getUserId).collect(Collectors.toList()));
            if (CollectionUtils.isNotEmpty(users)) {
                // If a user number repeats, the last name seen is kept.
                userNum2NameMap = users.stream().collect(Collectors.toMap(User::getNum, User::getName, (k1, k2) -> k2));
            }
        }
        //组装员工推广码
        for (AppletSpreadChannelStaff spreadChannelStaff : spreadChannelStaffs) {
            SpreadCodeExportRespDto respDto = new SpreadCodeExportRespDto();
            respDtos.add(respDto);
            respDto.setUrl(new URL(spreadChannelStaff.getQrcodeUrl()));
            AppletSpreadChannel spreadChannel = id2SpreadChannelMap.get(spreadChannelStaff.getSpreadChannelId());
            String name = "";
            name += channelNum2NameMap != null ? StringUtils.defaultString(channelNum2NameMap.get(spreadChannel.getChannelId())) : "";

            String userName;
            if (NumberUtils.INTEGER_ONE.equals(spreadChannelStaff.getStaffType())) {
                // An employee whose number has no match gets a null userName, which the blank
                // check below passes over.
                userName = userNum2NameMap.get(spreadChannelStaff.getUserId());
            } else {
                userName = spreadChannelStaff.getUserId();
            }
            // Example: channel name A and user name B give A_B. If either part is blank, the name
            // stays as the channel part alone, so a missing channel name leaves the name empty
            // even when the user name is known.
            if (StringUtils.isNotBlank(name) && StringUtils.isNotBlank(userName)) {
                name = name + "_" + userName;
            }
            respDto.setName(name);
        }

        return respDtos;
    }
}
