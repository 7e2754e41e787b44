package com.syrizo.scrm.common.service;

import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.aliyuncs.exceptions.ClientException;

/**
 * @desc 上传接口
 **/
public interface CommonUploadService {

    /**
     * 获取阿里oss的上传授权
     * @return 临时授权凭证
     */
    AssumeRoleResponse.Credentials getSTSFromOss() throws ClientException;
}
