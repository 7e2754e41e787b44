/* Stand-in for the CRM's template service (outside code): a product line's lead columns, and its customer-update import template, made as an xlsx file from the fields enabled in CrmConfigService. */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.CrmLeadsConfBaseResp;
import cn.mirevo.crm.common.service.dto.req.CrmTemplateReq;
import cn.mirevo.crm.common.service.dto.resp.CrmLeadsConfigResp;
import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CrmTemplateService {

    /** A lead's fixed columns: title and field. */
    private static final String[][] FIXED_COLUMNS = {
        {"手机号", "mobile"}, {"客户名称", "name"}, {"标签组名", "tag_group"}, {"标签", "tags"},
        {"绑定人", "binding_user_id"}, {"客户阶段", "stage_id"}, {"数据渠道", "channel_id"}};

    @Autowired
    private CrmConfigService configService;

    @Autowired
    private CrmProductLineService productLineService;

    /** The product line's columns: the fixed ones (config type 0), then its enabled fields. */
    public List<CrmLeadsConfBaseResp> getHeaders(Long bizId, Long productLineId) {
        List<CrmLeadsConfBaseResp> headers = new ArrayList<>();
        for (String[] column : FIXED_COLUMNS) {
            CrmLeadsConfBaseResp header = new CrmLeadsConfBaseResp();
            header.setName(column[0]);
            header.setFieldName(column[1]);
            header.setConfigType(0);
            headers.add(header);
        }
        for (CrmLeadsConfigResp field : configService.getAllEnabledBusinessField(bizId, productLineId)) {
            CrmLeadsConfBaseResp header = new CrmLeadsConfBaseResp();
            header.setName(field.getName());
            header.setFieldName(field.getFieldName());
            header.setConfigType(field.getConfigType());
            headers.add(header);
        }
        return headers;
    }

    /**
     * The customer-update template of the product line (by number): a title row, a note row, then the column names
     * (the fixed columns and the enabled fields); written to a new file, whose URL is answered.
     */
    public String getCustomerUpdateTemplateUrl(CrmTemplateReq req) throws IOException {
        CrmProductLineResp line = productLineService.getByNum(req.getBizId(), req.getProductLineId());
        if (line == null) {
            throw new IllegalArgumentException("unknown product line " + req.getProductLineId());
        }
        File file = File.createTempFile("customer_update_template_" + line.getNum() + "_", ".xlsx");
        try (XSSFWorkbook workbook = new XSSFWorkbook(); OutputStream os = new FileOutputStream(file)) {
            Sheet sheet = workbook.createSheet(line.getName() == null ? "sheet1" : line.getName());
            sheet.createRow(0).createCell(0).setCellValue("手机线索更新模板");
            sheet.createRow(1).createCell(0).setCellValue("手机号必填，其余列为要更新的内容，空的不更新");
            Row names = sheet.createRow(2);
            int col = 0;
            for (String[] column : FIXED_COLUMNS) {
                names.createCell(col++).setCellValue(column[0]);
            }
            for (CrmLeadsConfigResp field : configService.getAllEnabledBusinessField(req.getBizId(), line.getId())) {
                names.createCell(col++).setCellValue(field.getName());
            }
            workbook.write(os);
        }
        return file.toURI().toString();
    }
}
