/*
 * Declares the steps to read a spreadsheet into rows, tag the matching contacts of a corporation,
 * and remove that tag data.
 */
package com.syrizo.scrm.wework.weworkUserTag.service;

import com.syrizo.scrm.wework.weworkUserTag.dto.ImportExcelDto;

import java.util.List;

public interface WeworkUserTagService {

    List<ImportExcelDto> importExcel(String filePath);

    void handleContactRelation(List<ImportExcelDto> dtos, String corpId);

    void removeData(String corpId);
}
