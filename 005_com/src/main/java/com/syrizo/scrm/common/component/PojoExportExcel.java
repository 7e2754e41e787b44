/*
 * Sends spreadsheet files to an HTTP response as downloads. writeExportFile streams an existing
 * file, fetched from an http or https URL or read from local disk. doPrint builds an xlsx workbook
 * in memory by reflection over the FieldDesc fields of clazz and writes it out. Both set the xlsx
 * content type and a UTF-8 filename* Content-Disposition header before writing the body.
 */
package com.syrizo.scrm.common.component;

import com.syrizo.common.annotation.FieldDesc;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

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
        // The name is whatever follows the last / or \, so both URLs and Windows paths work. With
        // neither present, lastIndexOf gives -1 and the whole path is the name.
        String fileName = filePath.substring(Math.max(filePath.lastIndexOf('/'), filePath.lastIndexOf('\\')) + 1);
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        response.setCharacterEncoding("UTF-8");
        // Spaces become %20 rather than +, since filename* expects percent-encoding.
        String encodedName = URLEncoder.encode(fileName, "UTF-8").replace("+", "%20");
        response.setHeader("Content-Disposition", "attachment;filename*=UTF-8''" + encodedName);
        // the URL's file name (Chinese) is sent percent-encoded
        String url = filePath.substring(0, filePath.length() - fileName.length()) + encodedName;
        // Only a URL is fetched with the encoded name; a local path is opened exactly as given.
        // The headers are already set before any body bytes are copied, because they cannot change
        // once the response is committed.
        try (InputStream in = filePath.matches("^https?://.*") ? new URL(url).openStream() : new FileInputStream(filePath)) {
            IOUtils.copy(in, response.getOutputStream());
        }
        // Pushes any bytes still buffered to the client after the copy finishes.
        response.flushBuffer();
    }

    /**
     * 把数据导出为 xlsx 写到响应里：列为带 @FieldDesc 的字段（按声明顺序），表头取 desc，日期按 dateFormat
     */
    public static <T> void doPrint(List<T> dataList, Class<T> clazz, String sheetName, HttpServletResponse response,
                                   String fileName) throws IOException, IllegalAccessException {
        List<Field> fields = new ArrayList<>();
        // Only fields declared on clazz itself become columns; inherited fields are not scanned.
        for (Field field : clazz.getDeclaredFields()) {
            if (field.isAnnotationPresent(FieldDesc.class)) {
                // setAccessible lets the row loop below read private fields.
                field.setAccessible(true);
                fields.add(field);
            }
        }
        try (XSSFWorkbook workbook = new XSSFWorkbook()) {
            Sheet sheet = workbook.createSheet(sheetName);
            Row header = sheet.createRow(0);
            for (int i = 0; i < fields.size(); i++) {
                // Row 0 holds each field's desc as its header, in the same order as the data
                // columns.
                header.createCell(i).setCellValue(fields.get(i).getAnnotation(FieldDesc.class).desc());
            }
            int rowNum = 1;
            // A null list yields a sheet with only the header row.
            for (T data : dataList == null ? new ArrayList<T>() : dataList) {
                Row row = sheet.createRow(rowNum++);
                for (int i = 0; i < fields.size(); i++) {
                    Object value = fields.get(i).get(data);
                    if (value instanceof Date) {
                        // Each Date is formatted with its own field's dateFormat pattern. Every
                        // cell is then written as text, so numbers are stored as strings in the
                        // sheet.
                        value = new SimpleDateFormat(fields.get(i).getAnnotation(FieldDesc.class).dateFormat())
                                .format((Date) value);
                    }
                    row.createCell(i).setCellValue(value == null ? "" : value.toString());
                }
            }
            // Headers are set after the sheet is filled but before write, because nothing reaches
            // the response until then.
            response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
            response.setCharacterEncoding("UTF-8");
            response.setHeader("Content-Disposition",
                    "attachment;filename*=UTF-8''" + URLEncoder.encode(fileName, "UTF-8").replace("+", "%20"));
            // The whole workbook is written to the response; try-with-resources then closes it.
            workbook.write(response.getOutputStream());
            response.flushBuffer();
        }
    }
}
