/*
 * Exports marketing plans to an uploaded Excel file that includes a QR image for each row.
 * createExportFile loads the rows for the IdsReq parsed from the task's JSON and makes a temporary
 * folder under java.io.tmpdir. Each row that has an invite URL gets an image file, either
 * generated from the URL as a 400x400 QR code or fetched with download. It then writes the
 * workbook, uploads it and deletes both the workbook and the image folder. buildTask wraps this in
 * a Runnable that always saves the task with status 2 and either the URL or an error message.
 */
package com.syrizo.scrm.marketing.service.impl;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.fastjson.JSON;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.FileUtil;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.QRCodeHelper;
import com.syrizo.scrm.dal.exporttask.entity.ExportTask;
import com.syrizo.scrm.dal.exporttask.mapper.ExportTaskMapper;
import com.syrizo.scrm.marketing.dto.IdsReq;
import com.syrizo.scrm.marketing.dto.MarketingPlanExportDto;
import com.syrizo.scrm.marketing.service.MarketingPlanService;
import com.syrizo.scrm.wework.contact.service.impl.AbstractExportService;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.ArrayUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpEntity;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.util.EntityUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

/**
 * 活码相关的
 */
@Service("marketingPlanExport")
public class ExportMarketingPlanServiceImpl extends AbstractExportService {
    private static final Logger log = LoggerFactory.getLogger(ExportMarketingPlanServiceImpl.class);

    @Resource
    private ExportTaskMapper exportTaskMapper;

    @Resource
    private MarketingPlanService marketingPlanService;


    /**
     * 创建导出文件
     * @param task 任务
     * @param json data
     * @return 文件地址
     */
    private String createExportFile(ExportTask task, String json) {
        // corpId scopes the directory, the file path and the upload. The plan rows themselves come
        // only from the parsed IdsReq.
        String corpId = task.getCorpId();
        task.getBizId();
        LoginUtils.getCurrentUserId();
        createCorpDir(corpId);
        String url = null;
        File dirFile = null;
        IdsReq idsReq = JSON.parseObject(json, IdsReq.class);
        // 创建文件
        String filePath = createFilePath(corpId, ExportTaskType.MARKETING_PLAN, "渠道活码导出");
        String sheetName = "渠道活码导出";
        ExcelWriter excelWriter = null;
        try {
            excelWriter = EasyExcel.write(filePath, MarketingPlanExportDto.class).build();
            WriteSheet writeSheet = EasyExcel.writerSheet(0, sheetName).build();
            // The rows must be loaded before the image loop, because each row's qrCode is set in
            // place on the same objects that are written later.
            List<MarketingPlanExportDto> list = marketingPlanService.exportList(idsReq);
            // A random UUID subfolder, e.g. <tmpdir>/marketPlan/<uuid>, keeps the images of
            // concurrent exports apart and lets the finally block delete them all at once.
            String path = System.getProperty("java.io.tmpdir") + File.separator + "marketPlan" + File.separator + UUID.randomUUID().toString();
            dirFile = new File(path);
            // A failure here is only logged, and the export continues.
            if (!dirFile.mkdirs()) {
                log.info("创建文件夹失败:{}", dirFile);
            }
            if (CollectionUtils.isNotEmpty(list)) {
                for (MarketingPlanExportDto item : list) {
                    // Rows with a blank invite URL get no image.
                    if (StringUtils.isNotBlank(item.getInviteUrl())) {
                        // URLs without the checked host fragment are turned into a QR code of the
                        // URL text. URLs with it are fetched as an image. Either file is named
                        // after the row's num, e.g. num 17 gives 17.jpg or 17.<suffix>.
                        if (!item.getInviteUrl().contains("wework.qpic.cn")) {
                            String qrCodeImgPath = QRCodeHelper.createQrCode(item.getInviteUrl(), path, item.getNum() + ".jpg", 400, 400);
                            File qrCodeFile = new File(qrCodeImgPath);
                            item.setQrCode(qrCodeFile);
                        } else {
                            try {
                                // download returns null on any failure, and this catch handles
                                // anything else, so one bad image leaves that row without a
                                // picture instead of failing the whole export.
                                File file = download(item.getInviteUrl(), path, item.getNum());
                                if(Objects.nonNull(file)) {
                                    item.setQrCode(file);
                                }
                            } catch (Exception e) {
                                log.error("下载图片失败",e);
                            }
                        }
                    }
                }
            }
            // The images must still be on disk at this point, because the workbook reads them
            // while the rows are written. Only the finally block deletes the folder.
            excelWriter.write(list, writeSheet);
            excelWriter.finish();
            File file = new File(filePath);
            if (file.exists()) {
                // 上传文件
                url = uploadOss(corpId, file);
            }
        } catch (BusinessException e) {
            log.error("createExportFile BusinessException error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        } catch (Exception e) {
            log.error("createExportFile error: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建文件失败");
        } finally {
            // Cleanup runs after success as well. The workbook is removed after upload, and the
            // image folder with everything in it is removed recursively.
            if (excelWriter != null) {
                excelWriter.finish();
            }
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            // 删除下载图片的文件夹
            if (Objects.nonNull(dirFile) && dirFile.exists() && dirFile.isDirectory()) {
                try {
                    FileUtils.deleteDirectory(dirFile);
                    log.info("delete dir:{}", dirFile.getAbsolutePath());
                } catch (IOException e) {
                    log.error("delete dir:{} fail", dirFile.getAbsolutePath(), e);
                }
            }
        }

        return url;
    }


    /**
     * Each call builds a new client with a 60-second connect timeout and a 35-second socket
     * timeout. The caller closes it through try-with-resources.
     */
    public static CloseableHttpClient getHttpClient() {
        RequestConfig config = RequestConfig.custom().setConnectTimeout(60000).setSocketTimeout(35000).build();
        return HttpClientBuilder.create().setDefaultRequestConfig(config).build();
    }

    /**
     * Saves the response body as path/fileName.suffix and returns that file. It returns null on a
     * non-200 status, an unusable content type, or any exception, including one thrown inside the
     * try.
     */
    public static File download(final String url, String path, String fileName) throws Exception {
        final HttpGet httpGet = new HttpGet(url);
        try (final CloseableHttpClient httpClient = getHttpClient();
             final CloseableHttpResponse response = httpClient.execute(httpGet)) {
            final int statusCode = response.getStatusLine().getStatusCode();
            // The IllegalStateException thrown here is caught by the catch below, so the caller
            // sees null.
            if (statusCode != 200) {
                httpGet.abort();
                throw new IllegalStateException("download - error status code :" + statusCode);
            }
            final HttpEntity entity = response.getEntity();
            // A content type of "image/png" splits into ["image", "png"], so the file gets the
            // suffix png. If the entity has no content type, the call here throws and the method
            // returns null.
            final String type = entity.getContentType().getValue();
            String[] arr = type.split("/");
            // Only a type with exactly one slash is accepted. Anything else is logged, and null is
            // returned without writing a file.
            if (StringUtils.isBlank(type) || ArrayUtils.isEmpty(arr) || ArrayUtils.getLength(arr) != 2) {
                log.warn("download - error content type :{}", type);
                return null;
            }
            final String suffix = type.split("/")[1];
            // The whole body is read into memory before anything is written.
            final byte[] result = FileUtil.readBytes(entity.getContent());
            EntityUtils.consume(entity);
            response.close();
            File file = new File(path, fileName+"."+suffix);
            // Commons IO creates any missing parent directories before writing.
            FileUtils.writeByteArrayToFile(file, result);
            return file;
        }catch (Exception e) {
            return null;
        }
    }


    /**
     * 构建任务
     *
     * @param task 任务
     * @param json data
     * @return Runnable
     */
    @Override
    protected Runnable buildTask(ExportTask task, String json) {
        return () -> {
            if (task == null) {
                log.info("build task is null");
                return;
            }
            try {
                log.info("run task num: {},json:{}", task.getNum(), json);
                String filePath = createExportFile(task, json);
                // The returned URL, possibly null, is stored as the task's file path.
                task.setFilePath(filePath);
            } catch (BusinessException e) {
                log.error("build task error: ", e);
                task.setErrorMsg(e.getMessage());
            } catch (Exception e) {
                log.error("build task error: ", e);
                task.setErrorMsg("创建文件失败");
            } finally {
                // Status 2 is set on success and on failure alike. errorMsg or filePath tells them
                // apart.
                task.setStatus(2);
                task.setUpdateTime(new Date());

                exportTaskMapper.updateByPrimaryKeySelective(task);
            }
        };
    }
}
