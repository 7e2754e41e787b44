package com.syrizo.scrm.material.service;

import com.syrizo.scrm.material.dto.response.UploadVoiceFileResp;

import org.springframework.web.multipart.MultipartFile;

public interface UploadImageService {

    /**
     * 上传文件，返回链接
     *
     * @param file 上传的文件
     * @return 上传后的链接
     */
    String uploadImage(MultipartFile file, String upload);

    /**
     * 上传文件，返回链接
     *
     * @param file 上传的文件
     * @return 上传后的链接
     */
    String upload(MultipartFile file);

    /**
     * 上传语音文件
     */
    UploadVoiceFileResp uploadVoiceFile(MultipartFile file);

    /**
     * 将mp3转成silk格式
     */
    String transMp3ToSilk(String url);

    /**
     * 按原文件名上传文件，返回链接
     * @param file 上传的文件
     * @return 上传后的链接
     */
    String uploadWithFileOriginName(MultipartFile file);
}
