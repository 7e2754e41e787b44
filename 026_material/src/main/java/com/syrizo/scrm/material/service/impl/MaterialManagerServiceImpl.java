/*
 * Attaches uploaded files to owning records, each owner identified by fkId and fkType, and keeps a
 * cache of the media ids that wwMaterialApi returns for each file URL. Adding material first makes
 * sure each URL has an unexpired upload row, uploading missing ones through getMaterialId, and
 * then links owner rows to those upload rows by id; query follows the same link back. Upload rows
 * expire two days after they are written. getMediaId and getBillboardMediaId reuse a cached id
 * only while it is unexpired, and refreshMaterial re-uploads expired rows in place. Downloads go
 * to a fresh UUID folder under TEMP_FILE_DIR, and the downloaded file is deleted after the upload
 * attempt.
 */
package com.syrizo.scrm.material.service.impl;

import cn.mirevo.wework.sdk.api.WwMaterialApi;
import cn.mirevo.wework.sdk.entity.material.UploadMaterialResult;

import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.utils.DateUtil;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.dal.material.dto.QueryMaterialParam;
import com.syrizo.scrm.dal.material.entity.MaterialManage;
import com.syrizo.scrm.dal.material.entity.WeworkUploadMaterial;
import com.syrizo.scrm.dal.material.mapper.MaterialManageMapper;
import com.syrizo.scrm.dal.material.mapper.WeworkUploadMaterialMapper;
import com.syrizo.scrm.material.dto.request.AddMaterialReqDto;
import com.syrizo.scrm.material.dto.request.DelMaterialReqDto;
import com.syrizo.scrm.material.dto.request.MaterialReqDto;
import com.syrizo.scrm.material.dto.request.ModMaterialReqDto;
import com.syrizo.scrm.material.dto.request.QueryMaterialReqDto;
import com.syrizo.scrm.material.dto.response.MaterialListRespDto;
import com.syrizo.scrm.material.dto.response.MaterialRespDto;
import com.syrizo.scrm.material.service.MaterialManagerService;
import com.syrizo.scrm.token.service.CustomizedTokenService;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * A Spring-managed singleton whose injected fields are shared by all requests; no method keeps
 * per-call state in a field.
 */
@Service
public class MaterialManagerServiceImpl implements MaterialManagerService {
    private static final Logger log = LoggerFactory.getLogger(MaterialManagerServiceImpl.class);

    /**
     * Relative to the process working directory. Each call appends a random UUID folder, so two
     * uploads of files with the same name never share a path.
     */
    private static final String TEMP_FILE_DIR = "./temp/";

    @Autowired
    private MaterialManageMapper materialManageMapper;

    @Resource
    private WeworkUploadMaterialMapper weworkUploadMaterialMapper;

    /**
     * Performs the actual upload; the media id it returns is what gets cached in the upload table.
     */
    @Autowired
    private WwMaterialApi wwMaterialApi;

    /**
     * Supplies the per-corp agent access token. A blank token makes every upload path give up and
     * return null.
     */
    @Autowired
    private CustomizedTokenService customizedTokenService;

    /**
     * Runs in one transaction, so a failure in either batch insert rolls back both tables; uploads
     * already sent to wwMaterialApi are outside the database and stay done.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void add(AddMaterialReqDto reqDto) {
        log.info("add: reqDto:{}", reqDto);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("add: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        //校验参数
        baseValidate(userInfo);
        reqDto.validate();

        //补充企微媒体素材
        List<MaterialReqDto> materialReqDtoList = reqDto.getMaterialReqDtoList();
        // The set collapses repeated URLs so the lookup sends each one once. The returned map is
        // keyed by file URL, with the upload row id as its value.
        Set<String> fileUrlSet = materialReqDtoList.stream().map(MaterialReqDto::getFileUrl).collect(Collectors.toSet());
        Map<String, Long> unExpireUrlAndIdsMap = weworkUploadMaterialMapper.queryUnExpireUrlAndIds(userInfo.getBizId(), userInfo.getCorpId(), fileUrlSet);
        List<WeworkUploadMaterial> addUploadMaterialList = Lists.newArrayList();
        for (MaterialReqDto dto : materialReqDtoList) {
            // Only URLs with no unexpired upload row are uploaded. A URL whose upload yields a
            // null media id is logged and left out, so it also gets no owner row further down.
            if (!unExpireUrlAndIdsMap.containsKey(dto.getFileUrl())) {
                String mediaId = getMaterialId(userInfo.getCorpId(), dto.getFileUrl(), dto.getType(), dto.getFileName());
                if (Objects.nonNull(mediaId)) {
                    WeworkUploadMaterial uploadMaterial = buildUploadMaterial(userInfo, dto.getFileUrl(), mediaId, dto.getType(), dto.getFileName());
                    addUploadMaterialList.add(uploadMaterial);
                } else {
                    log.warn("add: mediaId is null, fileUrl:{}, type{}", dto.getFileUrl(), dto.getType());
                }
            }
        }
        // After inserting, the lookup is run again instead of reusing the first map, because the
        // re-read map also carries the ids of the rows just inserted, which the owner rows need as
        // materialId.
        if (CollectionUtils.isNotEmpty(addUploadMaterialList)) {
            weworkUploadMaterialMapper.batchInsert(addUploadMaterialList);
        }

        //补充所属数据
        Map<String, Long> newUnExpireUrlAndIdsMap = weworkUploadMaterialMapper.queryUnExpireUrlAndIds(userInfo.getBizId(), userInfo.getCorpId(), fileUrlSet);
        List<MaterialManage> addMaterialManageList = Lists.newArrayList();
        for (MaterialReqDto dto : materialReqDtoList) {
            Long materialId = newUnExpireUrlAndIdsMap.get(dto.getFileUrl());
            if (Objects.nonNull(materialId)) {
                MaterialManage materialManage = buildMaterialManage(userInfo, reqDto, dto, materialId);
                addMaterialManageList.add(materialManage);
            }
        }

        //所属数据的判断
        Set<String> existsUrls = materialManageMapper.queryExistsUrls(addMaterialManageList);
        // Drops candidate owner rows whose file URL queryExistsUrls reports as already present, so
        // adding the same files to the same owner again does not insert them twice.
        addMaterialManageList = addMaterialManageList.stream().filter(a -> !existsUrls.contains(a.getFileUrl())).collect(Collectors.toList());
        if (CollectionUtils.isNotEmpty(addMaterialManageList)) {
            materialManageMapper.batchInsert(addMaterialManageList);
        }
    }

    /**
     * Changes the start and end time of the owner rows selected by fkId and fkType, scoped to the
     * current user's bizId, corpId and user id; upload rows are not touched.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void mod(ModMaterialReqDto modMaterialReqDto) {
        log.info("mod: modMaterialReqDto: {}", modMaterialReqDto);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("mod: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());
        modMaterialReqDto.validate();

        materialManageMapper.updateByFk(userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId(),
                modMaterialReqDto.getFkId(), modMaterialReqDto.getFkType(), modMaterialReqDto.getStartTime(), modMaterialReqDto.getEndTime());
    }


    /**
     * Deletes owner rows for one fkId and fkType in the current user's scope, optionally narrowed
     * to the file URLs listed in the request.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void delete(DelMaterialReqDto reqDto) {
        log.info("delete: reqDto: {}", reqDto);
        CurrentUserInfo userInfo = LoginUtils.getCurrentUser();
        log.info("delete: bizId:{}, corpId:{}, id:{}", userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId());

        baseValidate(userInfo);
        reqDto.validate();

        List<MaterialReqDto> materialReqDtoList = reqDto.getMaterialReqDtoList();
        // Stays null when the request lists no files, so the mapper receives null rather than an
        // empty set.
        Set<String> delFileUrls = null;
        if (CollectionUtils.isNotEmpty(materialReqDtoList)) {
            delFileUrls = materialReqDtoList.stream().map(MaterialReqDto::getFileUrl).collect(Collectors.toSet());
        }

        materialManageMapper.batchDelete(userInfo.getBizId(), userInfo.getCorpId(), userInfo.getId(),
                reqDto.getFkId(), reqDto.getFkType(), delFileUrls);
    }

    /**
     * Unlike the other entry points, this one takes bizId and corpId as arguments instead of
     * reading them from the logged-in user.
     */
    @Override
    public List<MaterialListRespDto> query(Long bizId, String corpId, List<QueryMaterialReqDto> reqDtos) {
        log.info("query: bizId:{}, corpId:{}, reqDtos:{}", bizId, corpId, reqDtos);
        Preconditions.checkArgument(Objects.nonNull(bizId), "商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(corpId), "corpId不能为空");
        validate(reqDtos);

        List<QueryMaterialParam> params = Lists.newArrayList();
        for (QueryMaterialReqDto dto : reqDtos) {
            QueryMaterialParam param = QueryMaterialParam.build(dto.getFkId(), dto.getFkType());
            params.add(param);
        }

        List<MaterialManage> materialManageList = materialManageMapper.queryListByFks(bizId, corpId, params);
        if (CollectionUtils.isEmpty(materialManageList)) {
            log.info("query: 无法查询到素材:{}", reqDtos);
            return Collections.emptyList();
        }

        // Groups owner rows by a "fkId_fkType" string; for example, fkId 12 and fkType 3 give
        // "12_3", and the loop below splits it back on the underscore, so each response entry
        // covers one owner. groupingBy builds a HashMap, so the response order does not follow the
        // request order.
        Map<String, List<MaterialManage>> manageMap = materialManageList.stream().collect(Collectors.groupingBy(item -> buildKey(item.getFkId(), item.getFkType())));
        Set<Long> materialIds = materialManageList.stream().map(MaterialManage::getMaterialId).collect(Collectors.toSet());

        List<WeworkUploadMaterial> uploadMaterials = weworkUploadMaterialMapper.queryListById(bizId, corpId, materialIds);
        // When two rows share an id, the later one wins. Ids that return no row are simply absent,
        // and the loop below skips owner rows whose material is missing, which can leave an owner
        // with an empty list.
        Map<Long, WeworkUploadMaterial> materialMap = uploadMaterials.stream().collect(Collectors.toMap(WeworkUploadMaterial::getId, a -> a, (k1, k2) -> k2));

        List<MaterialListRespDto> respDtos = Lists.newArrayList();
        for (Map.Entry<String, List<MaterialManage>> entry : manageMap.entrySet()) {
            String key = entry.getKey();
            Long fkId = Long.valueOf(key.split("_")[0]);
            Integer fkType = Integer.valueOf(key.split("_")[1]);

            List<MaterialManage> materialManages = entry.getValue();
            List<MaterialRespDto> respDtoList = Lists.newArrayList();
            for (MaterialManage manage : materialManages) {
                WeworkUploadMaterial material = materialMap.get(manage.getMaterialId());
                if (Objects.nonNull(material)) {
                    MaterialRespDto respDto = MaterialRespDto.build(material);
                    respDtoList.add(respDto);
                }
            }

            MaterialListRespDto respDto = MaterialListRespDto.build(fkId, fkType, respDtoList);
            respDtos.add(respDto);
        }
        return respDtos;
    }

    /**
     * Fetches the upload rows that queryExpireUrls reports as expired at the current time,
     * re-uploads each file, and writes the new media id back onto the same row id with expiry
     * pushed two days ahead. Rows whose re-upload gives a blank id stay unchanged and come back on
     * the next call.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void refreshMaterial() {
        log.info("refreshMaterial:");
        List<WeworkUploadMaterial> expireUrlAndTypeList = weworkUploadMaterialMapper.queryExpireUrls(new Date());
        List<WeworkUploadMaterial> updateMediaIdList = Lists.newArrayList();

        for (WeworkUploadMaterial material : expireUrlAndTypeList) {
            // Only mediaId, fileUrl, expireTime and id are set, so batchUpdate receives partial
            // entities keyed by id.
            WeworkUploadMaterial uploadMaterial = new WeworkUploadMaterial();
            String mediaId = getMaterialId(material.getCorpId(), material.getFileUrl(), material.getType(), material.getFileName());
            if (StringUtils.isNotBlank(mediaId)) {
                uploadMaterial.setMediaId(mediaId);
                uploadMaterial.setFileUrl(material.getFileUrl());
                Date expireTime = DateUtil.getDateAddDay(new Date(), 2);
                uploadMaterial.setExpireTime(expireTime);
                uploadMaterial.setId(material.getId());

                updateMediaIdList.add(uploadMaterial);
            }
        }
        if (CollectionUtils.isNotEmpty(updateMediaIdList)) {
            weworkUploadMaterialMapper.batchUpdate(updateMediaIdList);
        }
        log.info("refreshMaterial: end");
    }

    /**
     * Rejects a null or empty list before checking each item, so query never builds an empty
     * parameter list.
     */
    private void validate(List<QueryMaterialReqDto> reqDtos) {
        Preconditions.checkArgument(CollectionUtils.isNotEmpty(reqDtos), "参数不能为空");
        for (QueryMaterialReqDto dto : reqDtos) {
            dto.validate();
        }
    }

    /**
     * Preconditions.checkArgument throws IllegalArgumentException with the given message, so add
     * and delete stop before touching any table.
     */
    private void baseValidate(CurrentUserInfo currentUserInfo) {
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo), "当前操作用户信息不能为空");
        Preconditions.checkArgument(Objects.nonNull(currentUserInfo.getBizId()), "当前登录用户所属商户信息不能空");
        Preconditions.checkArgument(StringUtils.isNotBlank(currentUserInfo.getCorpId()), "当前用户所属企业id不能为空");
    }


    /**
     * Combines the owner-level fields shared by the whole request (fkId, fkType, time window) with
     * the per-file fields, and links the row to its upload row through materialId. isDeleted
     * starts at 0.
     */
    private MaterialManage buildMaterialManage(CurrentUserInfo userInfo, AddMaterialReqDto addDto, MaterialReqDto reqDto, Long materialId) {
        MaterialManage materialManage = new MaterialManage();
        materialManage.setBizId(userInfo.getBizId());
        materialManage.setCorpId(userInfo.getCorpId());
        materialManage.setCreateBy(userInfo.getId());
        materialManage.setCreateTime(new Date());
        materialManage.setUpdateBy(userInfo.getId());
        materialManage.setUpdateTime(new Date());
        materialManage.setIsDeleted(NumberUtils.INTEGER_ZERO);
        //素材id
        materialManage.setMaterialId(materialId);
        //数据所属信息
        materialManage.setFkId(addDto.getFkId());
        materialManage.setFkType(addDto.getFkType());
        materialManage.setFileUrl(reqDto.getFileUrl());
        materialManage.setType(reqDto.getType());
        materialManage.setStartTime(addDto.getStartTime());
        materialManage.setEndTime(addDto.getEndTime());
        materialManage.setFileName(reqDto.getFileName());
        return materialManage;
    }

    /**
     * Delegates with a null file name, so the temp file name is taken from the URL.
     */
    @Override
    public String getMediaId(Long bizId, String corpId, String fileUrl, String type) {
        return getMediaId(bizId, corpId, fileUrl, null, type);
    }

    @Override
    public String getMediaId(Long bizId, String corpId, String fileUrl, String fileName, String type) {
        // The cached media id is returned only when the row has a non-blank id and its expiry is
        // still in the future. Otherwise the file is downloaded and uploaded again, and a new row
        // is inserted rather than the old one being updated.
        WeworkUploadMaterial uploadMaterial = weworkUploadMaterialMapper.queryUploadMaterial(bizId, corpId, fileUrl);
        String mediaId = null;
        if (uploadMaterial != null && StringUtils.isNotBlank(uploadMaterial.getMediaId())) {
            if (uploadMaterial.getExpireTime().after(new Date())) {
                return uploadMaterial.getMediaId();
            }
        }

        String tempFileName;
        if (StringUtils.isBlank(fileName)) {
            int index = fileUrl.lastIndexOf('/');
            if (index > -1) {
                tempFileName = fileUrl.substring(index + 1);
            } else {
                tempFileName = fileUrl;
            }
        } else {
            tempFileName = fileName.trim();
        }
        String parentPath = TEMP_FILE_DIR + UUID.randomUUID();
        String tempFilePath = parentPath + File.separatorChar +
                tempFileName;

        log.info("parentPath:{}", parentPath);

        File tempFile = null;
        try {
            File folder = new File(parentPath);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            URL url = new URL(fileUrl);
            // resolveTempFile throws IOException if the name leads outside parentPath; that lands
            // in the catch below, and the method returns null.
            tempFile = resolveTempFile(parentPath, tempFilePath);
            FileUtils.copyURLToFile(url, tempFile);

            String accessToken = customizedTokenService.getAgentAccessToken(corpId);
            if (StringUtils.isBlank(accessToken)) {
                log.warn("access_token is empty");
                return null;
            }
            UploadMaterialResult uploadMaterialResult = wwMaterialApi.uploadMaterial(accessToken, type, tempFile);
            mediaId = uploadMaterialResult.getMediaId();

            //保存log
            saveUploadMaterialLog(bizId, corpId, fileUrl, mediaId, type);
        } catch (IOException e) {
            // IO failures from building the URL, downloading, checking the path or uploading are
            // logged and give a null result. The finally block still deletes any downloaded file.
            log.error("getMediaId error", e);
        } finally {
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete();
            }
        }
        return mediaId;
    }


    /**
     * Applies the same cache check as getMediaId, but uploads the File passed in instead of
     * downloading fileUlr, which serves only as the cache key. The file stays with the caller and
     * is not deleted here.
     */
    @Override
    public String getBillboardMediaId(Long bizId, String corpId, String fileUlr, String type, File file){
        WeworkUploadMaterial uploadMaterial = weworkUploadMaterialMapper.queryUploadMaterial(bizId, corpId, fileUlr);
        String mediaId = null;
        if (uploadMaterial != null && StringUtils.isNotBlank(uploadMaterial.getMediaId())) {
            if (uploadMaterial.getExpireTime().after(new Date())) {
                return uploadMaterial.getMediaId();
            }
        }

        try {
            String accessToken = customizedTokenService.getAgentAccessToken(corpId);
            if (StringUtils.isBlank(accessToken)) {
                log.warn("access_token is empty");
                return null;
            }
            UploadMaterialResult uploadMaterialResult = wwMaterialApi.uploadMaterial(accessToken, type, file);
            mediaId = uploadMaterialResult.getMediaId();

            //保存log
            saveUploadMaterialLog(bizId, corpId, fileUlr, mediaId, type);
        } catch (IOException e) {
            log.error("getMediaId error", e);
        }
        return mediaId;
    }

    /**
     * Serves the two getMediaId-style methods, which receive no logged-in user, so creator and
     * updater are recorded as -1. Period type 1 and the two-day expiry match buildUploadMaterial.
     */
    private void saveUploadMaterialLog(Long bizId, String corpId, String fileUrl, String mediaId, String type) {
        //保存log
        WeworkUploadMaterial weworkUploadMaterial = new WeworkUploadMaterial();
        weworkUploadMaterial.setBizId(bizId);
        weworkUploadMaterial.setCorpId(corpId);
        weworkUploadMaterial.setFileUrl(fileUrl);
        weworkUploadMaterial.setMediaId(mediaId);
        weworkUploadMaterial.setType(type);
        Date expireTime = DateUtil.getDateAddDay(new Date(), 2);
        weworkUploadMaterial.setPeriodType(1);
        weworkUploadMaterial.setExpireTime(expireTime);
        weworkUploadMaterial.setCreateBy(-1L);
        weworkUploadMaterial.setCreateTime(new Date());
        weworkUploadMaterial.setUpdateBy(-1L);
        weworkUploadMaterial.setUpdateTime(new Date());
        weworkUploadMaterial.setIsDeleted(0);

        weworkUploadMaterialMapper.insertSelective(weworkUploadMaterial);
    }


    /**
     * Does the same download and upload as getMediaId, but with no cache lookup and no row
     * written; add and refreshMaterial decide what to store. Returns null on a blank token, a null
     * upload result or any IOException.
     */
    private String getMaterialId(String corpId, String fileUrl, String type, String fileName) {
        int index = fileUrl.lastIndexOf('/');
        String parentPath = TEMP_FILE_DIR + File.separatorChar + UUID.randomUUID();
        log.info("parentPath:{}", parentPath);
        String tempFilePath;
        // A non-blank fileName is used as the temp file name whether or not the URL has a slash;
        // otherwise the last URL segment is used.
        if (index > -1) {
            if (StringUtils.isNotBlank(fileName)) {
                tempFilePath = parentPath + '/' + fileName;
            } else {
                tempFilePath = parentPath + '/' + fileUrl.substring(index + 1);
            }
        } else {
            if (StringUtils.isNotBlank(fileName)) {
                tempFilePath = parentPath + '/' + fileName;
            } else {
                tempFilePath = parentPath + fileUrl;
            }
        }
        File tempFile = null;
        File parentDir = null;
        try {

            URL url = new URL(fileUrl);
            tempFile = resolveTempFile(parentPath, tempFilePath);
            parentDir = new File(parentPath);

            // FileUtils.copyURLToFile creates missing parent directories, which is why no mkdirs
            // call is needed in this method.
            FileUtils.copyURLToFile(url, tempFile);
            String accessToken = customizedTokenService.getAgentAccessToken(corpId);
            if (!StringUtils.isNotBlank(accessToken)) {
                return null;
            }
            UploadMaterialResult uploadMaterialResult = wwMaterialApi.uploadMaterial(accessToken, type, tempFile);
            if (!Objects.nonNull(uploadMaterialResult)) {
                return null;
            }

            return uploadMaterialResult.getMediaId();
        } catch (IOException e) {
            log.error("getMaterialId error", e);
            return null;
        } finally {
            // The file has to be deleted before its folder, because File.delete removes only empty
            // directories.
            if (tempFile != null && tempFile.exists()) {
                tempFile.delete(); //先删除文件再删除目录
            }
            if (parentDir != null && parentDir.exists() && parentDir.isDirectory()) {
                parentDir.delete();//删除目录
            }
        }
    }

    /**
     * Builds a new upload row for add, attributed to the current user, with the same two-day
     * expiry and period type 1 that saveUploadMaterialLog uses.
     */
    private WeworkUploadMaterial buildUploadMaterial(CurrentUserInfo userInfo, String fileUrl, String mediaId, String type, String fileName) {
        WeworkUploadMaterial weworkUploadMaterial = new WeworkUploadMaterial();
        weworkUploadMaterial.setBizId(userInfo.getBizId());
        weworkUploadMaterial.setCorpId(userInfo.getCorpId());
        weworkUploadMaterial.setFileUrl(fileUrl);
        weworkUploadMaterial.setMediaId(mediaId);
        weworkUploadMaterial.setType(type);
        Date expireTime = DateUtil.getDateAddDay(new Date(), 2);
        weworkUploadMaterial.setPeriodType(NumberUtils.INTEGER_ONE);
        weworkUploadMaterial.setUrl("");
        weworkUploadMaterial.setExpireTime(expireTime);
        weworkUploadMaterial.setCreateBy(userInfo.getId());
        weworkUploadMaterial.setCreateTime(new Date());
        weworkUploadMaterial.setUpdateBy(userInfo.getId());
        weworkUploadMaterial.setUpdateTime(new Date());
        weworkUploadMaterial.setIsDeleted(NumberUtils.INTEGER_ZERO);
        weworkUploadMaterial.setFileName(fileName);

        return weworkUploadMaterial;
    }

    /**
     * Counterpart of the split in query; both must use the same separator. For example, fkId 7 and
     * fkType 2 give "7_2".
     */
    private String buildKey(Long fkId, Integer fkType) {
        return fkId + "_" + fkType;
    }

    /**
     * Canonicalizes both paths and requires the file to lie under the folder plus a separator, so
     * a name such as "../x" resolving elsewhere throws IOException. The trailing separator stops a
     * sibling folder whose name merely starts with the same UUID from passing.
     */
    private static File resolveTempFile(String parentPath, String tempFilePath) throws IOException {
        File file = new File(tempFilePath);
        String base = new File(parentPath).getCanonicalPath() + File.separator;
        if (!file.getCanonicalPath().startsWith(base)) {
            throw new IOException("invalid file name: " + tempFilePath);
        }
        return file;
    }
}
