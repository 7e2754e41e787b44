/*
 * Uploads files to one Alibaba Cloud OSS bucket and issues temporary STS credentials for direct
 * uploads. The upload methods build an object key from a directory, the current day and a file
 * key. They then put the file through a lazily built OSS client and return a URL under the
 * configured domain or the bucket's endpoint host. That client is created on first upload and shut
 * down when the bean is destroyed. getSTS builds a separate ACS client on each call.
 */
package com.syrizo.scrm.common.component;

import com.aliyun.oss.OSS;
import com.aliyun.oss.OSSClientBuilder;
import com.aliyun.oss.model.ObjectMetadata;
import com.aliyuncs.DefaultAcsClient;
import com.aliyuncs.auth.sts.AssumeRoleRequest;
import com.aliyuncs.auth.sts.AssumeRoleResponse;
import com.aliyuncs.exceptions.ClientException;
import com.aliyuncs.http.ProtocolType;
import com.aliyuncs.profile.DefaultProfile;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import javax.annotation.PreDestroy;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * 阿里云OSS文件上传及STS临时授权
 */
@Component
public class AliyunOss {
    private static final Logger log = LoggerFactory.getLogger(AliyunOss.class);

    @Value("${aliyun.oss.endpoint}")
    private String endpoint;
    @Value("${aliyun.oss.accessKeyId}")
    private String accessKeyId;
    @Value("${aliyun.oss.accessKeySecret}")
    private String accessKeySecret;
    @Value("${aliyun.oss.bucketName}")
    private String bucketName;
    /** 访问文件的域名，如 https://cdn.example.com；为空时用 bucket.endpoint */
    @Value("${aliyun.oss.domain:}")
    private String domain;
    /**
     * The STS settings default to region cn-hangzhou, endpoint sts.aliyuncs.com and a credential
     * lifetime of 3600 seconds.
     */
    @Value("${aliyun.oss.sts.regionId:cn-hangzhou}")
    private String stsRegionId;
    @Value("${aliyun.oss.sts.endpoint:sts.aliyuncs.com}")
    private String stsEndpoint;
    @Value("${aliyun.oss.sts.roleArn:}")
    private String stsRoleArn;
    @Value("${aliyun.oss.sts.durationSeconds:3600}")
    private Long stsDurationSeconds;

    /**
     * volatile so that the double-checked creation in getClient hands other threads a fully built
     * client.
     */
    private volatile OSS client;

    /**
     * 上传文件，对象名为 dir/yyyyMMdd/fileKey（fileKey为空时用随机名+原扩展名），返回访问地址
     */
    public String uploadFile(String dir, File file, String fileKey) {
        return upload(objectKey(dir, file, fileKey), file, null);
    }

    /** 上传文件，下载时使用原始文件名 */
    public String uploadFileWithOriginFileName(String dir, File file, String fileKey, String originFileName) {
        ObjectMetadata metadata = new ObjectMetadata();
        if (StringUtils.isNotBlank(originFileName)) {
            try {
                // URLEncoder turns spaces into +, which the filename* form does not read as a
                // space, so they are replaced with %20. For example, a b.xlsx becomes a%20b.xlsx.
                String encoded = URLEncoder.encode(originFileName, "UTF-8").replace("+", "%20");
                metadata.setContentDisposition("attachment;filename*=UTF-8''" + encoded);
            } catch (UnsupportedEncodingException e) {
                throw new IllegalStateException(e);
            }
        }
        // A blank originFileName leaves the metadata without a Content-Disposition header.
        return upload(objectKey(dir, file, fileKey), file, metadata);
    }

    /** 获取前端直传用的STS临时凭证；endpoint 以 http:// 开头时用 HTTP 请求 */
    public AssumeRoleResponse getSTS() throws ClientException {
        DefaultProfile.addEndpoint(stsRegionId, "Sts", stsEndpoint.replaceFirst("^https?://", ""));
        DefaultProfile profile = DefaultProfile.getProfile(stsRegionId, accessKeyId, accessKeySecret);
        AssumeRoleRequest request = new AssumeRoleRequest();
        request.setRoleArn(stsRoleArn);
        request.setRoleSessionName("scrm-" + System.currentTimeMillis());
        request.setDurationSeconds(stsDurationSeconds);
        if (stsEndpoint.startsWith("http://")) {
            request.setSysProtocol(ProtocolType.HTTP);
        }
        return new DefaultAcsClient(profile).getAcsResponse(request);
    }

    private String upload(String key, File file, ObjectMetadata metadata) {
        getClient().putObject(bucketName, key, file, metadata);
        log.info("uploaded {} to oss key:{}", file.getName(), key);
        return objectUrl(key);
    }

    private String objectKey(String dir, File file, String fileKey) {
        String name = fileKey;
        if (StringUtils.isBlank(name)) {
            // The extension is the text after the last dot, and a name with no dot gets none. For
            // example, report.xlsx becomes a random 32-hex-character name ending in .xlsx.
            String ext = StringUtils.substringAfterLast(file.getName(), ".");
            name = UUID.randomUUID().toString().replace("-", "") + (ext.isEmpty() ? "" : "." + ext);
        }
        // The day folder uses the server's default time zone and changes at its midnight.
        String day = new SimpleDateFormat("yyyyMMdd").format(new Date());
        // Slashes at both ends of dir are stripped, and a blank dir adds no prefix. For example,
        // dir /img/ and name a.png give img/, then the day folder, then /a.png.
        return (StringUtils.isBlank(dir) ? "" : StringUtils.strip(dir, "/") + "/") + day + "/" + name;
    }

    private String objectUrl(String key) {
        if (StringUtils.isNotBlank(domain)) {
            // Trailing slashes on domain are removed so the key joins with exactly one slash.
            return StringUtils.stripEnd(domain, "/") + "/" + key;
        }
        String host = endpoint.replaceFirst("^https?://", "");
        String scheme = endpoint.startsWith("http://") ? "http://" : "https://";
        return scheme + bucketName + "." + host + "/" + key;
    }

    private OSS getClient() {
        if (client == null) {
            synchronized (this) {
                // Checked again inside the lock, so two threads racing on first use build only one
                // client.
                if (client == null) {
                    client = new OSSClientBuilder().build(endpoint, accessKeyId, accessKeySecret);
                }
            }
        }
        return client;
    }

    @PreDestroy
    public void shutdown() {
        // The null check covers the case where no upload ever built the client.
        if (client != null) {
            client.shutdown();
        }
    }
}
