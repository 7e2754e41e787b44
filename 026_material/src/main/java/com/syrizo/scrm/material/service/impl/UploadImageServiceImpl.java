/*
 * Uploads files for the current login context to one of two destinations: images to the enterprise
 * chat material API, and other files to Aliyun OSS. Each path first writes the upload to a local
 * temporary file, sends that file on, and deletes it afterwards. Voice uploads take two steps: the
 * OSS upload of the original file, then `transMp3ToSilk`. That second step downloads the file
 * again, runs an external shell script to produce a silk file beside it, and uploads the result to
 * OSS. The temp directories and the converted file are resolved against the process working
 * directory.
 */
package com.syrizo.scrm.material.service.impl;

import cn.mirevo.wework.sdk.api.WwMaterialApi;
import cn.mirevo.wework.sdk.entity.material.UploadImageMaterialResult;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.HttpClientUtils;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.material.dto.response.UploadVoiceFileResp;
import com.syrizo.scrm.material.service.UploadImageService;
import com.syrizo.scrm.token.service.CustomizedTokenService;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;
import java.util.UUID;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StopWatch;
import org.springframework.web.multipart.MultipartFile;

/**
 * Collaborators are injected by Spring; the corpId used for tokens and OSS keys comes from the
 * logged-in user, not from parameters.
 */
@Service
public class UploadImageServiceImpl implements UploadImageService {

    private static final Logger log = LoggerFactory.getLogger(UploadImageServiceImpl.class);
    @Autowired
    private AliyunOss aliyunOss;

    @Autowired
    private WwMaterialApi wwMaterialApi;
    @Autowired
    private CustomizedTokenService customizedTokenService;

    /**
     * Relative to the working directory; used by `upload` and `uploadWithFileOriginName`, not by
     * `uploadImage`, which writes under "temp".
     */
    private static final String TEMP_DIR = "./tmp";
    /**
     * Prefixed directly to the script name with no separator added, so a non-empty value must end
     * with one; the property defaults to an empty string.
     */
    @Value("${silk-v3-decoder.path:}")
    private String basePath;

    @Override
    public String uploadImage(final MultipartFile file, String fileName) {
        // Preconditions throws IllegalArgumentException, so a blank name fails before the login
        // context is checked.
        Preconditions.checkArgument(StringUtils.isNotBlank(fileName), "文件名不能为空");

        CurrentUserInfo currentUserInfo = baseValidate();
        log.info("uploadFile: bizId:{}, corpId:{}, id:{}", currentUserInfo.getBizId(), currentUserInfo.getCorpId(), currentUserInfo.getId());

        StopWatch watch = new StopWatch();
        // The whole upload is buffered in memory before being written to disk.
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        try {
            IOUtils.copy(file.getInputStream(), output, 4096);
        } catch (IOException e) {
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }

        byte[] data = output.toByteArray();
        // Only `fileName`'s extension survives, so two uploads with the same name never collide on
        // disk.
        String newFileName = buildNewFileName(fileName);

        File source = new File("temp", newFileName).getAbsoluteFile();
        if (!source.getParentFile().exists()) {
            // mkdir creates only one level; "temp" sits directly under the working directory, so
            // that is enough here.
            source.getParentFile().mkdir();
        }
        try (FileOutputStream fos = new FileOutputStream(source)) {
            watch.start();

            IOUtils.write(data, fos);
            watch.stop();
            log.info("uploadImg: 写文件耗时：{}", watch.getLastTaskTimeMillis());

            watch.start();
            // The token is fetched per call from the user's corpId, which `baseValidate` has
            // already required to be non-blank.
            String suiteAccessToken = customizedTokenService.getAgentAccessToken(currentUserInfo.getCorpId());
            UploadImageMaterialResult result = wwMaterialApi.uploadImageMaterial(suiteAccessToken, source);
            watch.stop();
            log.info("uploadImg: url:{}, 主文件上传耗时：{}", result.getUrl(), watch.getLastTaskTimeMillis());

            return result.getUrl();
        } catch (Exception e) {
            log.error("uploadImg: 素材上传失败 e:{}", e.getMessage());
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR);
        }  finally {
            if (source.exists()) {
                source.delete();
            }
        }
    }

    @Override
    public String upload(MultipartFile file) {
        // The original name is used only for its extension; the stored object name is the
        // generated UUID name.
        String fileName = file.getOriginalFilename();
        File fileDir = new File(TEMP_DIR);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }

        fileName = buildNewFileName(fileName);

        File tmpFile = new File(TEMP_DIR + File.separator + fileName);
        try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
            if (!tmpFile.exists()) {
                tmpFile.createNewFile();
            }

            IOUtils.copy(file.getInputStream(), fos);

            // Files go to OSS under the fixed "outsideUpload" first argument, keyed by the
            // generated name.
            return aliyunOss.uploadFile("outsideUpload", tmpFile, fileName);
        } catch (IOException e) {
            log.error("upload file error: ", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, e.getMessage());
        } finally {
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }

    /**
     * Checks that a logged-in user exists with a bizId and a non-blank corpId; each failed check
     * throws IllegalArgumentException with its own message.
     */
    private CurrentUserInfo baseValidate() {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
        return currentUserInfo;
    }

    /**
     * For example, "a.mp3" becomes "<uuid>.mp3", while "README" or a null name yields a bare UUID
     * because the extension is empty or null.
     */
    private String buildNewFileName(final String fileName) {
        final String extension = FilenameUtils.getExtension(fileName);
        if (StringUtils.isNotBlank(extension)) {
            return UUID.randomUUID().toString() + "." + extension;
        }

        return UUID.randomUUID().toString();
    }

    @Override
    public UploadVoiceFileResp uploadVoiceFile(final MultipartFile file) {
        // A failed OSS write surfaces as a BusinessException from `upload`, so conversion only
        // runs after a successful upload.
        final String voiceUrl = this.upload(file);
        log.info("uploadVoiceFile voiceUrl: {}", voiceUrl);
        final UploadVoiceFileResp resp = new UploadVoiceFileResp();
        resp.setMp3Url(voiceUrl);
        // mp3Url is always set; silkUrl is set only when a URL came back, and may be "" or null if
        // conversion or its upload failed.
        if (StringUtils.isNotBlank(voiceUrl)) {
            final String silkUrl = this.transMp3ToSilk(voiceUrl);
            log.info("uploadVoiceFile silkUrl: {}", silkUrl);
            resp.setSilkUrl(silkUrl);
        }
        return resp;
    }

    @Override
    public String transMp3ToSilk(final String fileUrl) {
        String corpId = LoginUtils.getCurrentUserCorpId();

        log.info("transMp3ToSilk fileUrl: {}", fileUrl);
        Preconditions.checkArgument(StringUtils.isNotBlank(fileUrl), "fileUrl is not blank");
        // Only used in the log line below.
        final String extName = FilenameUtils.getExtension(fileUrl);
        final String fileName = FilenameUtils.getBaseName(fileUrl);
        final String fileKey = getFileKey(fileUrl);
        log.info("transMp3ToSilk fileUrl:{}, extName: {}, fileName: {}, fileKey: {}", fileUrl, extName, fileName, fileKey);
        String aliYunUrl = null;

        boolean errorFlag = false;
        StopWatchDto watch = new StopWatchDto("transMp3ToSilk", true, log);
        watch.start("下载文件");
        byte[] bytes = new byte[0];
        try {
            // The whole file is held in memory; a download failure makes the method return ""
            // instead of throwing.
            bytes = HttpClientUtils.download(fileUrl);
        } catch (Exception e) {
            errorFlag = true;
            log.error("transMp3ToSilk download error; fileUrl:{}, e", fileUrl, e);

        }
        watch.stop();
        log.info("transMp3ToSilk download :{}", fileUrl);
        if (errorFlag) {
            return "";
        }

        watch.start("写入mp3文件");
        // The local copy gets a UUID name with the URL's extension, in the working directory
        // itself.
        final String localPath = buildNewFileName(FilenameUtils.getName(fileUrl));
        log.info("transMp3ToSilk write localPath: {}", localPath);
        final File source = new File(localPath);

        try (FileOutputStream fos = new FileOutputStream(source)) {
            IOUtils.write(bytes, fos);
        } catch (IOException e) {
            errorFlag = true;
            log.error("transMp3ToSilk write error; fileUrl:{}", fileUrl, e);
        }

        watch.stop();
        log.info("写入mp3文件,fileName:{}", fileName);
        if (errorFlag) {
            return "";
        }
        watch.start("mp3转码silk");
        // Produces the silk file next to the mp3, for example "/work/<uuid>.mp3" becomes
        // "/work/<uuid>.silk"; the returned file may not exist if the script failed.
        File target = this.convertToSilk(basePath, source.getAbsolutePath());

        boolean isExist = target.exists();
        watch.stop();
        log.info("mp3转码silk, localPath :{}, isExist: {}", target.getAbsolutePath(), isExist);
        watch.start("上传silk文件");
        // Upload errors are only logged, so the method then returns null rather than "".
        try {
            aliYunUrl = aliyunOss.uploadFile(corpId, target, fileKey);
        } catch (Exception e) {
            log.error("uploadFile target:{}", target.getAbsolutePath(), e);
        }
        log.info("uploadFile success, url:{}", aliYunUrl);
        watch.stop();
        log.info("上传silk 文件,fileName:{}", fileName);

        // Both local files are removed quietly, even if one was never created.
        FileUtils.deleteQuietly(source);
        FileUtils.deleteQuietly(target);
        watch.print();
        return aliYunUrl;
    }

    private File convertToSilk(final String basePath, final String fileName) {
        return convert(basePath, fileName, "silk", "converter_silk.sh");
    }

    private File convert(final String basePath, final String fileName, final String format, final String shell) {
        log.info("convert basePath:{}, fileName:{}, format:{}", basePath, fileName, format);
        // Passing an argument array runs the script directly with the path and format as separate
        // arguments, so spaces in the path are not split.
        final String[] command = {basePath + shell, fileName, format};
        try {
            final Process process = Runtime.getRuntime().exec(command);
            int exitValue = process.waitFor();
            // A non-zero exit is only logged; callers learn of a failed conversion by checking
            // whether the returned file exists.
            if (0 != exitValue) {
                log.error("call shell failed. error code is :" + exitValue);
            }
        } catch (Exception e) {
            log.error("convert error 文件转码失败， fileName:{}", fileName, e);
            // Only an interruption re-sets the interrupt flag; execution falls through to return
            // the expected output file.
            if (e instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
        }
        // The output path is derived rather than reported by the script, so it relies on the
        // script writing `<name without extension>.<format>` in the same directory.
        final String localPath = FilenameUtils.removeExtension(fileName) + '.' + format;
        log.info("after convert localPath:{}", localPath);
        return new File(localPath);
    }

    private static String getFileKey(final String path) {
        final String[] split = path.split("/");
        // Paths with two or fewer "/"-separated parts, such as "a.mp3" or "dir/a.mp3", yield null.
        if (split.length > 2) {
            final String lastStr = split[split.length - 1];
            return lastStr + ".silk";
        }
        return null;
    }

    @Override
    public String uploadWithFileOriginName(MultipartFile file) {
        String fileName = file.getOriginalFilename();
        File fileDir = new File(TEMP_DIR);
        if (!fileDir.exists()) {
            fileDir.mkdir();
        }
        fileName = buildNewFileName(fileName);

        File tmpFile = new File(TEMP_DIR + File.separator + fileName);
        try (FileOutputStream fos = new FileOutputStream(tmpFile)) {
            if (!tmpFile.exists()) {
                tmpFile.createNewFile();
            }

            IOUtils.copy(file.getInputStream(), fos);

            return aliyunOss.uploadFileWithOriginFileName("outsideUpload", tmpFile, fileName, file.getOriginalFilename());
        } catch (IOException e) {
            log.error("upload file error: ", e);
            throw new BusinessException(CommonErrorCode.SYSTEM_ERROR, e.getMessage());
        } finally {
            if (tmpFile.exists()) {
                tmpFile.delete();
            }
        }
    }
}
