/*
 * Declares the material operations: add, modify and delete each take their own request DTO, query
 * takes a corp id, an account id and a list of query DTOs and returns MaterialListRespDto groups,
 * refreshMaterial takes no input, and three lookup methods return a String for a corp, type, name
 * and URL.
 */
package com.syrizo.scrm.material.service;

import com.syrizo.scrm.material.dto.request.AddMaterialReqDto;
import com.syrizo.scrm.material.dto.request.DelMaterialReqDto;
import com.syrizo.scrm.material.dto.request.ModMaterialReqDto;
import com.syrizo.scrm.material.dto.request.QueryMaterialReqDto;
import com.syrizo.scrm.material.dto.response.MaterialListRespDto;

import java.io.File;
import java.util.List;

public interface MaterialManagerService {

    void add(AddMaterialReqDto addMaterialReqDto);

    void mod(ModMaterialReqDto modMaterialReqDto);

    void delete(DelMaterialReqDto delMaterialReqDto);

    List<MaterialListRespDto> query(Long corpId, String wxAcctId, List<QueryMaterialReqDto> queryMaterialReqDto);

    void refreshMaterial();

    String getMediaId(Long corpId, String type, String name, String url);

    /**
     * Overload of the lookup above that adds a second URL argument, url1.
     */
    String getMediaId(Long corpId, String type, String name, String url, String url1);

    /**
     * 获取海报文件的 mediaId
     */
    String getBillboardMediaId(Long corpId, String type, String name, String url, File file);
}
