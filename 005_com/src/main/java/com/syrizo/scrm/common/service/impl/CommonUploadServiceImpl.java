/*
 * Fetches temporary STS credentials by calling AliyunOss.getSTS and returning only the credentials
 * part of the AssumeRoleResponse; a ClientException from the call propagates to the caller
 * unchanged.
 */
package com.syrizo.scrm.common.service.impl;

import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.aliyuncs.exceptions.ClientException;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.service.CommonUploadService;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CommonUploadServiceImpl implements CommonUploadService {
    private static final Logger log = LoggerFactory.getLogger(CommonUploadServiceImpl.class);

    @Autowired
    private AliyunOss aliyunOss;

    @Override
    public AssumeRoleResponse.Credentials getSTSFromOss() throws ClientException {
        // The response's other fields are discarded; only getCredentials is passed on.
        AssumeRoleResponse assumeRoleResponse = aliyunOss.getSTS();
        return assumeRoleResponse.getCredentials();
    }
}
