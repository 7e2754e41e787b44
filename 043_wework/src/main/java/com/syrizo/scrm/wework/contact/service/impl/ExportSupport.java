/*
 * Routes an export request to the export service bean registered for its type. export validates
 * the request, resolves the bean through the ExportTaskType enum and the Spring context, and
 * delegates to it. A missing or unknown type fails the argument check.
 */
package com.syrizo.scrm.wework.contact.service.impl;

import com.google.common.base.Preconditions;
import com.syrizo.scrm.common.enums.ExportTaskType;
import com.syrizo.scrm.common.utils.ApplicationContextUtils;
import com.syrizo.scrm.wework.contact.dto.ExportReqDto;
import com.syrizo.scrm.wework.contact.dto.ExportResp;
import com.syrizo.scrm.wework.contact.service.ExportService;

import java.util.Objects;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ExportSupport extends AbstractExportService {

    private static final Logger log = LoggerFactory.getLogger(ExportSupport.class);


    @Override
    public ExportResp export(ExportReqDto exportReqDto) {
        exportReqDto.validate();
        ExportService exportService = getExportServiceByType(exportReqDto.getType());
        Preconditions.checkArgument(exportService != null, "not support type");
        return exportService.export(exportReqDto);
    }

    /**
     * Returns null for a null or unrecognised type code. Otherwise it fetches the bean named by
     * the enum's description, so each implementation's service name must equal that description. A
     * failed lookup is logged and then rejected by the argument check.
     */
    private ExportService getExportServiceByType(Integer exportTaskType) {
        if (Objects.isNull(exportTaskType)) {
            return null;
        }
        ExportTaskType taskTypeEnum = ExportTaskType.get(exportTaskType);
        if (Objects.isNull(taskTypeEnum)) {
            return null;
        }
        ExportService exportService = null;
        try {
            exportService = ApplicationContextUtils.getBean(taskTypeEnum.getDesc(), ExportService.class);
        } catch (Exception e) {
            log.error("获取bean 异常：", e);
        }
        Preconditions.checkArgument(exportService != null, "not support type");
        return exportService;
    }
}
