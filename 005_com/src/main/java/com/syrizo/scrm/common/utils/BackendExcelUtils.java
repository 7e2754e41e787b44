/*
 * Reads spreadsheet rows into objects and writes objects out as .xlsx files or HTTP downloads,
 * matching columns to object fields by name through reflection, with ExcelHeader entries as the
 * column map. Import opens a workbook with POI and finds each header's column in row 0. It then
 * enforces the row limit and converts each data row, cell by cell, into a new instance, dropping
 * rows whose fields all stay empty. Export flattens each object into a row of strings in header
 * order through buildHeaderLinkDate and hands header and rows to EasyExcel, either once or page by
 * page by bumping a PageDto page number on the query object. Amount columns use a factor of 10000:
 * stored longs are divided by it on export and multiplied by it on import.
 */
package com.syrizo.scrm.common.utils;

import com.alibaba.excel.EasyExcel;
import com.alibaba.excel.EasyExcelFactory;
import com.alibaba.excel.ExcelWriter;
import com.alibaba.excel.support.ExcelTypeEnum;
import com.alibaba.excel.write.metadata.WriteSheet;
import com.alibaba.excel.write.metadata.WriteTable;
import com.alibaba.excel.write.style.column.LongestMatchColumnWidthStyleStrategy;
import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.common.excel.ExcelHeader;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PushbackInputStream;
import java.io.Serializable;
import java.lang.reflect.Field;
import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Function;

import javax.servlet.http.HttpServletResponse;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * <p>
 * excel 工具类
 * </p>
 *
 */
public final class BackendExcelUtils {

    /**
     * Shared logger; parse and export failures are logged here and then either rethrown as
     * BusinessException or swallowed, depending on the method.
     */
    private static final Logger log = LoggerFactory.getLogger(BackendExcelUtils.class);

    /**
     * Number of header rows above the data, passed to checkImportUrl to locate the row just past
     * the import limit.
     */
    private static final int HEADER_ROWS = 1;

    /**
     * Import limit: more physical rows than this only logs a warning, while content in the row
     * checked by checkImportUrl rejects the file.
     */
    private static final int MAX_ROWS = 5000;

    /**
     * Ceiling for paged export in doButchListToExcel; it is compared with the running total before
     * each further page is fetched.
     */
    private static final Long MAX_EXPORT_SIZE = 500000L;

    /**
     * 创建 workbook
     *
     * @return
     */
    public static Workbook createWorkBook(InputStream inp) throws IOException {
        // If clearly doesn't do mark/reset, wrap up
        if (!inp.markSupported()) {
            // Streams without mark/reset get an 8-byte pushback buffer, so WorkbookFactory can
            // inspect the opening bytes to tell the binary format from the XML one. The stream is
            // not closed here; the caller keeps ownership of it.
            inp = new PushbackInputStream(inp, 8);
        }


        return WorkbookFactory.create(inp);
    }

    /**
     * 解析excel 将数据转化为指定类型的list集合
     *
     * @param inputStream  文件流
     * @param tClass       类对象
     * @param excelHeaders excel 的表头列表
     * @param <T>          集合泛型
     * @return excel列表数据
     */
    public static <T extends Serializable> List<T> parseExcelStreamToList(InputStream inputStream, Class<T> tClass, List<ExcelHeader> excelHeaders) throws IllegalAccessException, Exception {
        // Only an IOException from opening the workbook is turned into a BusinessException; other
        // exceptions propagate unchanged.
        Workbook workbook = null;
        try {
            workbook = createWorkBook(inputStream);
        } catch (IOException e) {
            log.error("创建workbook异常:errorMsg:{}", e.getMessage(), e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "创建workbook消息异常");
        }
        // Always parses the first sheet, index 0.
        return parseExcelWorkbook(workbook, 0, tClass, excelHeaders);
    }


    /**
     * Rejects the import when the row just past the allowed range holds any non-blank cell. With
     * maxRow 5000 and headRow 1 it looks only at row index 5002. A missing row there passes, and
     * so does a row whose cells are all blank after trimming.
     */
    private static void checkImportUrl(Sheet sheet, int maxRow, int headRow) {
        try {
            int checkRow = maxRow + headRow + 1;

            Row row5000 = sheet.getRow(checkRow);
            if (row5000 == null) {
                return;
            }

            String cellValue;
            Cell cell;
            boolean isEmpty = true;
            for (int cn = 0; cn < row5000.getLastCellNum(); cn++) {
                // RETURN_BLANK_AS_NULL hands back blank cells as null, which is then read as an
                // empty string.
                cell = row5000.getCell(cn, Row.MissingCellPolicy.RETURN_BLANK_AS_NULL);
                cellValue = cell != null ? cell.toString() : "";

                log.info("checkImportUrl cellValue: {}", cellValue.trim());
                if (!cellValue.trim().isEmpty()) {
                    isEmpty = false;
                    break;
                }
            }
            log.info("checkImportUrl get isEmpty: {}", isEmpty);
            if (!isEmpty) {
                String errMsg = "单次最多导入" + maxRow + "条";
                throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, errMsg);
            }
        } catch (Exception e) {
            // The catch also wraps the limit error thrown just above, so the caller always gets a
            // BusinessException carrying the original message.
            log.error("checkImportUrl， e: ", e);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, e.getMessage());
        }

    }


    /**
     * Turns one sheet into a list of clazz instances: row 0 is the header and rows 1 through
     * getLastRowNum are data. clazz needs a no-argument constructor; if an instance cannot be
     * created, parsing stops and returns the rows collected so far.
     */
    public static <T extends Serializable> List<T> parseExcelWorkbook(Workbook workbook, Integer sheetAt, Class<T> clazz, List<ExcelHeader> headers) throws Exception {

        List<T> list = new ArrayList<T>();
        if (Objects.isNull(workbook)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel workbook 不能为空：");
        }

        Sheet sheet = workbook.getSheetAt(sheetAt);
        if (Objects.isNull(sheet)) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "在excel中未找到第" + sheetAt + "列的sheet:");
        }

        // 获取数据总行数
        int numberOfRows = sheet.getPhysicalNumberOfRows();
        // The count subtracts the header row, and exceeding MAX_ROWS here only logs; rejection
        // happens in checkImportUrl.
        if (numberOfRows - 1 > MAX_ROWS) {
            log.warn("excel文件中数据总行数为:{}", numberOfRows - 1);
        }

        checkImportUrl(sheet, MAX_ROWS, HEADER_ROWS);

        //获取表头行
        Row row = sheet.getRow(0);
        // A sheet with no header row yields an empty list before any header lookup.
        if (row == null) {
            return list;
        }

        // 遍历第一行，从第一行中确定列的索引位置
        for (ExcelHeader header : headers) {
            // For each header, every header cell is compared by trimmed text with the header name;
            // if several match, the last one wins. The index is stored on the caller's ExcelHeader
            // object, and a header that matches nothing keeps whatever index it already had.
            String fieldName = "";
            for (int i = 0; i < row.getLastCellNum(); i++) {
                Cell cell = row.getCell(i);
                if (cell != null && !StringUtils.isBlank(cell.getStringCellValue()) && cell.getStringCellValue().trim().equals(header.getName())) {
                    fieldName = header.getFieldName();
                    header.setColumnIndex(i);
                }
            }
            // Names starting with "*" mark required columns; a missing one aborts the parse with
            // IllegalArgumentException naming the field and the column title.
            if (StringUtils.isBlank(fieldName) && header.getName().startsWith("*")) {
                throw new IllegalArgumentException("未找到列名【" + header.getFieldName() + "-" + header.getName() + "】");
            }
        }
        // 解析数据行
        for (int i = 1; i <= sheet.getLastRowNum(); i++) {
            //初始化。。。。。
            T entity;
            try {
                // A fresh instance is made per row before the row is read, so even a missing row
                // costs one instantiation.
                entity = clazz.newInstance();
            } catch (Exception e) {
                return list;
            }

            //获取每一行
            row = sheet.getRow(i);
            // Rows that were never created in the sheet are skipped rather than producing an empty
            // object.
            if (Objects.isNull(row)) {
                continue;
            }

            for (ExcelHeader header : headers) {

                // A negative index means the column was not located, so that field keeps its
                // default.
                if (header.getColumnIndex() < 0) {
                    continue;
                }
                Cell cell = row.getCell(header.getColumnIndex());
                Object cellValue = getCellValue(cell, header);
                try {
                    // A String target takes the cell text directly instead of a field; a blank
                    // cell makes the entity null, which checkObjAllFieldsIsNull then treats as
                    // empty.
                    if (entity instanceof String) {
                        String strCellValue = Objects.toString(cellValue, "");
                        entity = StringUtils.isBlank(strCellValue) ? null : (T) strCellValue;
                    } else {
                        setFieldValueByName(header, cellValue, entity);
                    }
                } catch (Exception e) {
                    // A conversion failure in one cell is only logged; the row is still kept, with
                    // that field not set.
                    log.error(String.format("excel的 %s 页签第 %d 行第 %s 列的内容不正确:%s！", sheet.getSheetName(), i, header.getName(), cellValue), e.getMessage());
                }
            }
            // Rows whose fields are all null or blank, such as rows that only carry formatting,
            // are dropped.
            if (!checkObjAllFieldsIsNull(entity)) {
                list.add(entity);
            }
        }
        return list;
    }

    /**
     * 数据转换为excel数据 并进行本地存储
     *
     * @param filePath          文件路径
     * @param functionParam     函数入参
     * @param executionFunction 执行的函数
     * @param excelHeaders      excel头信息
     * @param sheetName         sheet的说明
     * @param bigData           是否分页循环导出
     * @param <T>               模板中的参数类型T 函数的 入参
     * @param <F>               函数的返回参数类型
     * @throws Exception
     */
    public static <T extends Serializable, F extends Serializable> void doButchListToExcel(String filePath, T functionParam, Function<T, List<F>> executionFunction,
                                                                                           List<ExcelHeader> excelHeaders, String sheetName, Boolean bigData) throws Exception {
        // Writes the first page, then, when bigData is true, fetches further pages by incrementing
        // the PageDto page number inside functionParam and appends each page to the same sheet and
        // table.
        List<F> tList = Lists.newArrayList();
        try {
            tList = executionFunction.apply(functionParam);
        } catch (Exception e) {
            // A failure on the first page is logged with the parameters and rethrown before any
            // file is opened.
            log.error("导出数据异常：，param:{}; sheetNameL{}; excelHeaders:{}", JSON.toJSONString(functionParam), sheetName, JSON.toJSONString(excelHeaders));
            throw e;
        }

        // The first page's size serves as the page size, and the loop continues only while each
        // page is at least that large. For example, pages of 1000, 1000 and 400 rows: the 400-row
        // page is written and the loop stops. An empty first page skips the loop entirely.
        long partitionSize = CollectionUtils.isEmpty(tList) ? 0 : tList.size();
        long totalExportSize = partitionSize;

        ExcelWriter excelWriter = null;
        try {
            excelWriter = EasyExcelFactory.write(filePath).build();
            WriteSheet writeSheet = EasyExcelFactory.writerSheet(sheetName).build();
            WriteTable writeTable = new WriteTable();
            Map<String, List<List<String>>> headerLinkDate = buildHeaderLinkDate(excelHeaders, tList);
            writeTable.setHead(headerLinkDate.get("header"));
            List<List<String>> data = headerLinkDate.get("data");
            excelWriter.write(data, writeSheet, writeTable);

            // The total is checked before each fetch, so the written count can pass
            // MAX_EXPORT_SIZE by up to one page: with 1000-row pages, 500000 still passes the
            // check and 501000 rows end up in the file.
            long lastButchSize = partitionSize;
            while (Objects.nonNull(bigData) && bigData && partitionSize > 0 && lastButchSize >= partitionSize && totalExportSize <= MAX_EXPORT_SIZE) {
                boolean paramPageUpdate = updatePageQueryParam(functionParam, 1);
                // Without a non-null PageDto field in functionParam, lastButchSize becomes 0 so
                // the loop condition fails and only the first page is exported.
                if (!paramPageUpdate) {
                    lastButchSize = 0;
                    continue;
                }
                try {
                    List<F> fList = executionFunction.apply(functionParam);
                    lastButchSize = CollectionUtils.isEmpty(fList) ? 0 : fList.size();
                    totalExportSize += lastButchSize;
                    Map<String, List<List<String>>> stringListMap = buildHeaderLinkDate(excelHeaders, fList);
                    List<List<String>> loopList = stringListMap.get("data");
                    excelWriter.write(loopList, writeSheet, writeTable);
                } catch (Exception e) {
                    log.error("导出数据异常：，param:{}; sheetNameL{}; excelHeaders:{}", JSON.toJSONString(functionParam), sheetName, JSON.toJSONString(excelHeaders), e);
                    // A failing later page is logged and the method returns normally; pages
                    // already written stay in the file, which the finally block completes.
                    return;
                }
            }
            excelWriter.finish();
        } finally {
            // Runs on every exit path, including exceptions while building the writer or the head.
            if (excelWriter != null) {
                excelWriter.finish();
            }
        }

    }

    /**
     * 数据转换为excel数据
     *
     * @param response     文件输出流
     * @param tList        数据列表
     * @param excelHeaders excel头信息
     * @param fileName     文件名称
     * @param sheetName    sheet的说明
     * @param <T>          集合泛型
     * @throws IOException
     */
    public static <T extends Serializable> void doListToExcel(HttpServletResponse response, List<T> tList, List<ExcelHeader> excelHeaders, String fileName, String sheetName) throws IOException {
        //获取保存excel到web页面的输出流
        String realFileName = fileName + ExcelTypeEnum.XLSX.getValue();
        // realFileName gets the extension from ExcelTypeEnum, so "report" becomes "report.xlsx".
        // Response headers are set before the output stream is taken because they cannot change
        // once the body starts.
        OutputStream webOutputStream = getWebOutputStream(response, realFileName);

        //转换数据
        Map<String, List<List<String>>> headerLinkDate = buildHeaderLinkDate(excelHeaders, tList);
        // The header list holds one single-entry list per column, the shape EasyExcel uses for a
        // one-row head; data rows follow the same column order.
        List<List<String>> header = headerLinkDate.get("header");
        List<List<String>> data = headerLinkDate.get("data");

        //保存到excel
        EasyExcel.write(webOutputStream).head(header)
                .registerWriteHandler(new LongestMatchColumnWidthStyleStrategy())  // 自适应列宽
                .sheet(sheetName).doWrite(data);
    }

    /**
     * 获取保存excel到web页面的输出流
     *
     * @param response 文件输出流
     * @param fileName 文件名称
     * @return
     * @throws IOException
     */
    private static OutputStream getWebOutputStream(HttpServletResponse response, String fileName) throws IOException {
        //设置excel文件的头部信息
        response.setContentType("application/vnd.openxmlformats-officedocument.spreadsheetml.sheet;charset=utf-8");
        // These cache headers keep browsers and proxies from reusing an earlier download.
        response.setHeader("Cache-Control", "no-cache");
        response.setHeader("Pragma", "no-cache");
        // An Expires time of -1 lies before the epoch, so the response counts as already expired.
        response.setDateHeader("Expires", -1);

        //文件名转为ISO-8859-1编码
        response.addHeader("Content-Disposition", "attachment; filename=\"" + new String(fileName.getBytes(), StandardCharsets.ISO_8859_1)
                + "\"");

        //创建ServletOutputStream写入流
        OutputStream fileWriter = response.getOutputStream();
        // The file name's bytes in the platform default charset are re-read one byte per char as
        // ISO-8859-1, so the header carries those raw bytes. The stream is returned open for the
        // caller's writer.
        return fileWriter;
    }

    /**
     * 数据转换为excel数据 并进行本地存储
     *
     * @param filePath     文件路径
     * @param tList        数据列表
     * @param excelHeaders excel头信息
     * @param sheetName    sheet的说明
     * @param <T>          集合泛型
     * @throws Exception
     */
    public static <T extends Serializable> void doListToLocalExcel(String filePath, List<T> tList, List<ExcelHeader> excelHeaders, String sheetName) throws Exception {

        // Both checks run before any file is created, so a rejected call leaves nothing on disk.
        if (StringUtils.isBlank(filePath)) {
            throw new IllegalArgumentException("文件名未填写");
        }
        if (CollectionUtils.isEmpty(excelHeaders)) {
            throw new IllegalArgumentException("表头未填写");
        }
        ExcelWriter excelWriter = null;
        try {
            // A null or empty tList still produces a file with the header row only.
            excelWriter = EasyExcelFactory.write(filePath).build();
            WriteSheet writeSheet = EasyExcelFactory.writerSheet(sheetName).build();

            WriteTable writeTable = new WriteTable();
            Map<String, List<List<String>>> headerLinkDate = buildHeaderLinkDate(excelHeaders, tList);

            writeTable.setHead(headerLinkDate.get("header"));
            List<List<String>> data = headerLinkDate.get("data");
            excelWriter.write(data, writeSheet, writeTable);

            excelWriter.finish();
        } finally {
            if (excelWriter != null) {
                excelWriter.finish();
            }
        }


    }

    /**
     * 修改入参中 PageDto的pageNum
     *
     * @param queryParam    入参 增加 PageDto
     * @param updatePageNum 修改的pageNum
     * @return
     */
    private static boolean updatePageQueryParam(Object queryParam, Integer updatePageNum) {
        // Looks only at the object's own declared fields whose type is exactly PageDto, so a
        // PageDto inherited from a superclass, or a field typed as a subclass, is not found. Each
        // non-null match is shifted in place, e.g. pageNum 1 becomes 2 with updatePageNum 1, so
        // the caller's object ends on the last page requested. Returns true if any field was
        // shifted.
        if (Objects.isNull(queryParam) || Objects.isNull(updatePageNum)) {
            return false;
        }
        Boolean updateResult = false;
        Field[] fields = queryParam.getClass().getDeclaredFields();
        for (Field field : fields) {
            Type type = field.getGenericType();
            if (type == PageDto.class) {
                field.setAccessible(true);
                try {
                    Object o = field.get(queryParam);
                    PageDto realFieldType = (PageDto) o;
                    if (!Objects.isNull(realFieldType)) {
                        // Null PageDto fields are skipped and not counted; reflection errors are
                        // logged and the search goes on.
                        realFieldType.setPageNum(realFieldType.getPageNum() + updatePageNum);
                        field.set(queryParam, realFieldType);
                        updateResult = true;
                    }
                } catch (Exception e) {
                    log.error("反射获取数据失败,", e);
                }
            }
        }
        return updateResult;
    }

    /**
     * 以表头信息为基础，关联数据
     *
     * @param excelHeaders excel 的表头列表
     * @param dataList     数据列表
     * @param <T>          集合泛型
     * @return 数据结构   Map<String, List<List<String>>>
     */
    private static <T extends Serializable> Map<String, List<List<String>>> buildHeaderLinkDate(List<ExcelHeader> excelHeaders, List<T> dataList) {
        // Returns a map with the keys "header" and "data". Each data row gets exactly one cell per
        // header, because every failure path adds an empty string instead of skipping the cell.
        List<List<String>> exportHeaderList = Lists.newArrayList();    //表头内容集合
        List<List<String>> excelDateList = Lists.newArrayList();       //表数据内容集合
        //表头列表循环
        excelHeaders.stream().forEach(excelHeader -> {
            exportHeaderList.add(Lists.newArrayList(excelHeader.getName()));
        });
        Map<String, List<List<String>>> headerAndDataMap = Maps.newHashMap();
        headerAndDataMap.put("header", exportHeaderList);
        headerAndDataMap.put("data", excelDateList);
        // With no data the map still carries the full header, so exporting an empty list writes
        // just the header row.
        if (CollectionUtils.isEmpty(dataList)) {
            return headerAndDataMap;
        }
        //数据列表循环
        dataList.stream().forEach(itemDate -> {     //循环数据
            List<String> rowData = Lists.newArrayList();        //每行数据
            //表头列表循环
            excelHeaders.stream().forEach(excelHeader -> {   //循环表头
                try {
                    //表头循环直接到数据，通过表头列表的表头属性值，获取数据的字段值，此处必须保证数据字段名和表头属性值一致
                    Field field = getFieldByName(excelHeader.getFieldName(), itemDate.getClass());
                    if (field == null) {
                        throw new NoSuchFieldException(excelHeader.getFieldName());
                    }
                    //设置属性操作权限
                    field.setAccessible(true);
                    //根据field对象直接取出自定object对象中对应的属性值
                    Object result = field.get(itemDate);
                    if (Objects.isNull(result)) {
                        rowData.add("");
                    } else if (result instanceof Integer) {
                        // Integers can be shown through the header's value-to-name map, e.g. {1:
                        // "on"} shows 1 as "on"; values absent from the map or mapped to a blank
                        // name fall back to the number itself.
                        Map<Integer, String> showNameFromValue = excelHeader.getShowNameFromValue();
                        if (MapUtils.isNotEmpty(showNameFromValue)) {
                            String showName = showNameFromValue.get(result);
                            if (StringUtils.isNotBlank(showName)) {
                                rowData.add(showName);
                            } else {
                                rowData.add(String.valueOf(result));
                            }
                        } else {
                            rowData.add(String.valueOf(result));
                        }
                    } else if (result instanceof List) {
                        // Lists are rendered as JSON with brackets and double quotes stripped, so
                        // ["a","b"] becomes a,b.
                        String listStr = JSON.toJSONString(result);
                        listStr = StringUtils.replace(listStr, "[", "");
                        listStr = StringUtils.replace(listStr, "]", "");
                        listStr = StringUtils.replace(listStr, "\"", "");
                        rowData.add(listStr);
                    } else if (result instanceof Date) {
                        Date date = (Date) result;
                        rowData.add(DateUtil.dateToDateString(date));
                    } else if (result instanceof Long) {
                        if (Objects.nonNull(excelHeader.getIsAmount()) && excelHeader.getIsAmount()) {
                            Long amount = (Long) result;
                            // Amount longs are stored scaled by 10000 and shown as a decimal:
                            // 12345 becomes "1.2345" and 20000 becomes "2.0".
                            rowData.add(String.valueOf(amount.longValue() / 10000.0));
                        } else {
                            rowData.add(String.valueOf(result));
                        }
                    } else if (result instanceof String) {
                        rowData.add(String.valueOf(result));
                    } else {
                        // Any other type, such as a nested object, is written as its JSON text.
                        rowData.add(JSON.toJSONString(result));
                    }
                } catch (NoSuchFieldException e) {
                    log.error("通过表头获取实例属性为找到", e);
                    rowData.add("");
                } catch (IllegalAccessException e) {
                    log.error("操作对象属性权限失败", e);
                    rowData.add("");
                } catch (Exception e) {
                    log.error("转换数据失败", e);
                    rowData.add("");
                }
            });
            excelDateList.add(rowData);
        });
        return headerAndDataMap;
    }

    /**
     * 获取cell中的值
     *
     * @param cell   单元格
     * @param header 表头
     * @return
     */
    private static Object getCellValue(Cell cell, ExcelHeader header) {
        // Maps the cell, under the type chosen by getImportCellType, to a Java value: text as
        // String, date-formatted numbers as Date, other numbers as Double and booleans as Boolean.
        // Blanks become "", formulas give their formula text rather than the computed result,
        // errors give the error code byte, and a missing cell gives null.
        Object value = null;
        if (cell == null) {
            return value;
        }

        CellType cellType = getImportCellType(cell, header);
        switch (cellType) {
            case STRING:
                // Forcing the STRING type turns a numeric cell into its text, which a "###" format
                // column relies on when it asks for strings from numeric cells.
                cell.setCellType(CellType.STRING);
                value = cell.getStringCellValue();
                break;
            case NUMERIC:
                // Excel stores dates as numbers, so only the cell's number format tells a date
                // apart.
                if (org.apache.poi.ss.usermodel.DateUtil.isCellDateFormatted(cell)) {
                    value = cell.getDateCellValue();//日期型
                } else {
                    value = cell.getNumericCellValue();//数字型
                }
                break;
            case BOOLEAN:
                value = cell.getBooleanCellValue();
                break;
            case BLANK:
                value = "";
                break;
            case FORMULA:
                value = cell.getCellFormula();
                break;
            case ERROR:
                value = cell.getErrorCellValue();
                break;
            default:
                break;
        }
        return value;
    }

    private static CellType getImportCellType(Cell cell, ExcelHeader excelHeader) {
        // Without a header the cell's own type is used.
        if (Objects.isNull(excelHeader)) {
            return cell.getCellType();
        }
        if (Objects.nonNull(excelHeader.getIsAmount()) && excelHeader.getIsAmount()) {
            // Amount columns are read as numbers unless the cell holds text.
            return cell.getCellType() == CellType.STRING ? CellType.STRING : CellType.NUMERIC;
        }
        // A format starting with "###" forces text reading, so numeric cells reach the field as
        // text instead of doubles.
        if (StringUtils.isNotBlank(excelHeader.getFormat()) && excelHeader.getFormat().startsWith("###")) {
            return CellType.STRING;
        }
        return cell.getCellType();
    }

    /**
     * Converts one cell value to the target field's declared type and sets it through reflection.
     * Numbers from cells are narrowed with Number conversions while text is parsed, so "12" and
     * 12.0 both give 12 for an int field. Text that does not parse throws, and the caller logs it.
     */
    private static void setFieldValueByName(ExcelHeader excelHeader, Object fieldValue, Object o) throws Exception {
        Field field = getFieldByName(excelHeader.getFieldName(), o.getClass());
        if (field != null) {
            field.setAccessible(true);
            Class<?> clazz = field.getType();

            String strValue = Objects.toString(fieldValue, "");
            // Null or blank input sets null; for a primitive field that set throws
            // IllegalArgumentException, which the caller logs.
            if (fieldValue == null || StringUtils.isBlank(strValue)) {
                field.set(o, null);
                return;
            }

            if (clazz == String.class) {
                if (fieldValue instanceof Number) {
                    // Whole numbers lose the ".0" that POI doubles carry, e.g. 3.0 gives "3" while
                    // 3.5 gives "3.5". The check goes through longValue, so large whole numbers
                    // keep all their digits.
                    if (((Number) fieldValue).doubleValue() == ((Number) fieldValue).longValue()) {
                        field.set(o, String.valueOf(((Number) fieldValue).longValue()));
                    } else {
                        field.set(o, String.valueOf(((Number) fieldValue).doubleValue()));
                    }
                } else {
                    field.set(o, strValue);
                }
            } else if (clazz == Integer.class || clazz == int.class) {
                field.set(o, fieldValue instanceof Number ? ((Number) fieldValue).intValue() : Integer.parseInt(strValue)); // 如果是隐式转换也能正常处理
            } else if (clazz == Float.class || clazz == float.class) {
                field.set(o, fieldValue instanceof Number ? ((Number) fieldValue).floatValue() : Float.parseFloat(strValue)); // 如果是隐式转换也能正常处理
            } else if (clazz == Double.class || clazz == double.class) {
                field.set(o, fieldValue instanceof Number ? ((Number) fieldValue).doubleValue() : Double.parseDouble(strValue)); // 如果是隐式转换也能正常处理
            } else if (clazz == Date.class) {
                // The value is set as it is, so this only succeeds when the cell produced a Date,
                // that is a date-formatted numeric cell.
                if (!StringUtils.isBlank(Objects.toString(fieldValue, ""))) {
                    field.set(o, fieldValue);
                }
            } else if (clazz == Long.class || clazz == long.class) {
                if (Objects.nonNull(excelHeader.getIsAmount()) && excelHeader.getIsAmount()) {
                    // This is the reverse of the export scaling: 1.2345 becomes 12345. The value
                    // is rounded, so digits beyond four decimal places are dropped.
                    Double doublevalue = fieldValue instanceof Number ? ((Number) fieldValue).doubleValue() * 10000 : Double.parseDouble(strValue) * 10000;
                    // Math.round rounds half up: 1.23456 scales to 12345.6 and is stored as 12346.
                    field.set(o, Math.round(doublevalue));
                } else {
                    field.set(o, fieldValue instanceof Number ? ((Number) fieldValue).longValue() : Long.parseLong(strValue)); // 如果是隐式转换也能正常处理
                }
            } else if (clazz == Boolean.class || clazz == boolean.class) {
                // Anything other than "true" in any letter case gives false, so "yes" or "1"
                // become false.
                field.set(o, Boolean.parseBoolean(strValue));
            } else if (clazz == Byte.class || clazz == byte.class) {
                field.set(o, fieldValue instanceof Number ? ((Number) fieldValue).byteValue() : Byte.parseByte(strValue));
            } else if (clazz == Character.class || clazz == char.class) {
                field.set(o, strValue);
            } else if (clazz == Short.class || clazz == short.class) {
                field.set(o, fieldValue instanceof Number ? ((Number) fieldValue).shortValue() : Short.parseShort(strValue));
            } else {
                // 处理其他类型（如自定义类型等）
                field.set(o, strValue); // 默认处理为字符串
            }
        } else {
            // An unknown field name is an error here; parseExcelWorkbook catches and logs it per
            // cell.
            throw new RuntimeException(o.getClass().getSimpleName() + "类不存在字段名 " + excelHeader.getFieldName());
        }
    }

    /**
     * Searches the class, then each superclass up to but excluding Object. The first match wins,
     * so a subclass field hides a same-named field higher up. Returns null when no class in the
     * chain declares the name.
     */
    private static Field getFieldByName(String fieldName, Class<?> clazz) {
        Field[] selfFields = clazz.getDeclaredFields();

        for (Field field : selfFields) {
            if (field.getName().equals(fieldName)) {
                return field;
            }
        }

        Class<?> superClazz = clazz.getSuperclass();
        if (superClazz != null && superClazz != Object.class) {
            return getFieldByName(fieldName, superClazz);
        }
        return null;
    }

    /**
     * 判断对象中属性值是否全为空
     */
    public static boolean checkObjAllFieldsIsNull(Object object) {
        // A null object counts as empty, which also drops rows that became null in the String case
        // of parseExcelWorkbook.
        if (Objects.isNull(object)) {
            return true;
        }
        try {
            // Static fields other than serialVersionUID are checked too, so a non-blank static
            // constant makes every instance count as non-empty.
            for (Class<?> c = object.getClass(); c != null && c != Object.class; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                f.setAccessible(true);
                // serialVersionUID is ignored, and a value counts as empty when its toString is
                // blank. Fields inherited from superclasses are checked as well.
                if (!"serialVersionUID".equals(f.getName()) && (f.get(object) != null && StringUtils.isNotBlank(f.get(object).toString()))) {
                    return false;
                }
            }
            }
        } catch (Exception e) {
            // Any reflection failure counts as empty, so parseExcelWorkbook drops that row.
            return true;
        }
        return true;
    }

}
