/*
 * Writes uploaded multipart files to temporary files and formats byte counts for display; the two
 * parts share only the logger.
 */
package com.syrizo.scrm.common.utils;

import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;

import java.io.File;
import java.io.IOException;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.multipart.MultipartFile;

/**
 * 上传文件的落盘和大小展示
 */
public final class FileUtils {

    private static final Logger log = LoggerFactory.getLogger(FileUtils.class);

    private static final String[] UNITS = {"B", "KB", "MB", "GB"};

    private FileUtils() {
    }

    /**
     * 把上传的文件存成一个临时文件（保留原扩展名），用完由调用方删除
     */
    public static File saveFile(MultipartFile multipartFile) {
        String extension = FilenameUtils.getExtension(multipartFile.getOriginalFilename());
        try {
            // The original extension becomes the temp file's suffix; with none, createTempFile
            // uses its default ".tmp".
            File file = File.createTempFile("upload_", StringUtils.isBlank(extension) ? null : "." + extension);
            multipartFile.transferTo(file);
            return file;
        } catch (IOException e) {
            log.error("保存上传文件失败, fileName:{}", multipartFile.getOriginalFilename(), e);
            // The IOException is logged with the file name and replaced by a BusinessException, so
            // callers see only the business error.
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "保存上传文件失败");
        }
    }

    /**
     * 文件大小的展示文字，如 512B、1.50KB、2.00MB
     */
    public static String format(long size) {
        // Negative sizes also take this branch, so -5 gives "-5B".
        if (size < 1024) {
            return size + UNITS[0];
        }
        double value = size;
        int unit = 0;
        // Divides by 1024 until the value is below 1024 or the unit is GB. 1536 gives 1.50KB, and
        // sizes past GB stay in GB: 5,497,558,138,880 bytes gives 5120.00GB.
        while (value >= 1024 && unit < UNITS.length - 1) {
            value /= 1024;
            unit++;
        }
        // Two decimals in the default locale, so the decimal separator may be a comma.
        return String.format("%.2f%s", value, UNITS[unit]);
    }
}
