package com.syrizo.scrm.common.component;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;

/**
 * 导出文件的下载
 */
public final class PojoExportExcel {

    private PojoExportExcel() {
    }

    /**
     * 把导出文件（上传后的地址或本地路径）作为附件写到响应里，文件名取路径的最后一段
     */
    public static void writeExportFile(HttpServletResponse response, String filePath) throws IOException {
        String fileName = filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1);
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("UTF-8");
        String encodedName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        response.setHeader("Content-Disposition", "attachment;filename*=UTF-8''" + encodedName);
        // the URL's file name (Chinese) is sent percent-encoded
        String url = filePath.substring(0, filePath.length() - fileName.length()) + encodedName;
        try (InputStream in = filePath.matches("^https?://.*") ? new URL(url).openStream() : new FileInputStream(filePath)) {
            IOUtils.copy(in, response.getOutputStream());
        }
        response.flushBuffer();
    }
}
