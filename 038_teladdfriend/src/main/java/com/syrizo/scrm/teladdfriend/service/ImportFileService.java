/*
 * Declares the spreadsheet operations of the phone add-friend feature. One reads an uploaded file
 * of mobile numbers into an import result, and two write a task detail export or a member detail
 * export straight to an HTTP response.
 */
package com.syrizo.scrm.teladdfriend.service;

import com.syrizo.scrm.teladdfriend.dto.DownloadTelReqDto;
import com.syrizo.scrm.teladdfriend.dto.ImportResultDto;
import com.syrizo.scrm.teladdfriend.dto.TaskWeworkUserAddFriendReq;

import java.io.InputStream;

import javax.servlet.http.HttpServletResponse;

public interface ImportFileService {

    /**
     * 导入手机号文件
     * @param inp
     * @return
     */
    ImportResultDto importExcelFile(InputStream inp);

    /**
     * 下载加好友详情
     * @param reqDto
     * @param response
     */
    void downLoadExcel(DownloadTelReqDto reqDto, HttpServletResponse response);

    /**
     * 导出成员添加详情
     * @param param
     * @param response
     */
    void exportTaskWeworkUserList(TaskWeworkUserAddFriendReq param, HttpServletResponse response);
}
