/*
 * Turns media attached to archived chat messages into stored copies, and moves each file row
 * through a chain of statuses. handleMsgFile inserts an INIT row for each media message.
 * handleNeedToOssFile fetches the content of INIT rows through PullChatMsgService, uploads it to
 * OSS in parallel batches and marks each row ALREADY_TO_OSS or FAIL. convertAmr2MP3 transcodes
 * voice and meeting-call uploads to MP3 with a shell script, and handleNeedSyncToEsFile pushes
 * finished rows to the search index and marks them ALREAD_SYNC_ES. Each of these three passes
 * holds an expiring Redis key taken through locked, renewed by relock and released by unlock, so
 * only one holder runs a pass at a time; uploads are deduplicated by SHA-1 through the unique-file
 * table.
 */
package com.syrizo.scrm.chat.service.impl;

import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.msg.Emotion;
import cn.mirevo.wework.sdk.entity.chat.msg.Image;
import cn.mirevo.wework.sdk.entity.chat.msg.MeetingVoiceCall;
import cn.mirevo.wework.sdk.entity.chat.msg.Video;
import cn.mirevo.wework.sdk.entity.chat.msg.Voice;
import cn.mirevo.wework.sdk.enums.ChatMsgType;

import com.alibaba.fastjson.JSON;
import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.google.common.cache.CacheBuilder;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.utils.HttpClientUtils;
import com.syrizo.common.utils.MD5Utils;
import com.syrizo.scrm.chat.dto.ResolvedAmrBasicInfoDto;
import com.syrizo.scrm.chat.dto.SdkFieldToUrlReq;
import com.syrizo.scrm.chat.service.FileService;
import com.syrizo.scrm.chat.service.PullChatMsgService;
import com.syrizo.scrm.common.component.AliyunOss;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.dto.StopWatchDto;
import com.syrizo.scrm.common.enums.FileStatus;
import com.syrizo.scrm.common.enums.IsDelete;
import com.syrizo.scrm.common.service.MessageCommonService;
import com.syrizo.scrm.common.utils.JacksonUtils;
import com.syrizo.scrm.common.utils.LoginUtils;
import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.SHA1Utils;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.chat.entity.WeworkFile;
import com.syrizo.scrm.dal.chat.entity.WeworkMixedFile;
import com.syrizo.scrm.dal.chat.entity.WeworkUniqueFile;
import com.syrizo.scrm.dal.chat.mapper.WeworkFileMapper;
import com.syrizo.scrm.dal.chat.mapper.WeworkMixedFileMapper;
import com.syrizo.scrm.dal.chat.mapper.WeworkUniqueFileMapper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.function.Function;
import java.util.stream.Collectors;

import javax.annotation.PostConstruct;

import lombok.NonNull;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.io.FileUtils;
import org.apache.commons.io.FilenameUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;
import org.springframework.stereotype.Service;

/**
 * 会话媒体数据业务类
 */
@Service
public class FileServiceImpl implements FileService {

    private static final Logger log = LoggerFactory.getLogger(FileServiceImpl.class);

    /**
     * Extension recorded for voice and meeting-call rows; it is also passed as the format of the
     * unique-file row written for a transcoded MP3.
     */
    private static final String FILE_TYPE_AMR = "amr";

    /**
     * Appended to build MP3 object keys in getFileKey and local output paths in convert.
     */
    private static final String FILE_TYPE_MP3_SUFFIX = ".mp3";
    /**
     * In-process marker per AMR URL, set by downloadAmrFileAndUploadMp3File while it converts that
     * URL; an entry lives at most 40 seconds after being written, so a second call for the same
     * URL inside that window returns null instead of converting again. The marker is held in this
     * JVM only.
     */
    private static final Cache<String, Object> FILE_CONVERT_RECORDER = CacheBuilder.newBuilder().
            expireAfterWrite(40, TimeUnit.SECONDS).initialCapacity(1000).build();

    /**
     * Message types that carry media; handleMsgFile ignores every other type, and each type listed
     * here has its own branch there that fills the media fields.
     */
    private static final Set<String> FILE_TYPES = Sets.newHashSet(
            ChatMsgType.FILE.getValue(),
            ChatMsgType.IMAGE.getValue(),
            ChatMsgType.VOICE.getValue(),
            ChatMsgType.VIDEO.getValue(),
            ChatMsgType.EMOTION.getValue(),
            ChatMsgType.MEETING_VOICE_CALL.getValue()
    );

    /**
     * Lock names, one per batch pass (OSS upload, search sync, AMR conversion); locked, relock and
     * unlock prefix each with redisKeyPrefix and a colon.
     */
    public static final String OSS_LOCK = "OSS_LOCK";

    public static final String ES_LOCK = "ES_LOCK";

    public static final String AMR_LOCK = "AMR_LOCK";

    /**
     * Namespace placed in front of every lock key this class writes to Redis.
     */
    @Value("${spring.redis.key.prefix}")
    private String redisKeyPrefix;

    @Autowired
    private WeworkFileMapper weworkFileMapper;

    @Autowired
    private WeworkUniqueFileMapper weworkUniqueFileMapper;

    @Autowired
    private WeworkMixedFileMapper weworkMixedFileMapper;

    @Autowired
    private PullChatMsgService pullChatMsgService;

    @Autowired
    private MessageCommonService messageCommonService;

    @Autowired
    private ThreadPoolMonitorUtils threadPoolMonitorUtils;

    @Autowired
    private AliyunOss aliyunOss;

    @Autowired
    private RedisTemplate<String, String> redisTemplate;

    /**
     * Six threads and a six-slot queue with DiscardPolicy, so a submit that finds both full is
     * dropped without an error; handleNeedToOssFile submits only after taking a permit from
     * syncToOssSemaphore, which keeps at most six of its batches running or queued.
     */
    private final ThreadPoolExecutor syncToOssExecutorService = new ThreadPoolExecutor(6, 6, 0L,
            TimeUnit.SECONDS,
            new ArrayBlockingQueue<>(6),
            new NamedThreadFactory("SyncToOssThread"),
            new ThreadPoolExecutor.DiscardPolicy());


    /**
     * Directory holding converter.sh. It defaults to empty, which fails the precondition in
     * downloadAmrFileAndUploadMp3File; convert appends the script name directly, so the value
     * needs a trailing separator.
     */
    @Value("${silk-v3-decoder.path:}")
    private String basePath;

    /**
     * Registers the OSS upload pool with the thread-pool monitor once the bean's dependencies are
     * injected.
     */
    @PostConstruct
    public void init() {
        threadPoolMonitorUtils.addToMonitor2(syncToOssExecutorService);
    }


    /**
     * Takes a named lock by setting the Redis key only if it is absent, with an expiry of sec
     * seconds, so a holder that never unlocks blocks others for at most that long. Returns true
     * only when this call created the key; a null reply or any Redis exception counts as not
     * locked, and callers then skip their pass.
     */
    public boolean locked(String key, long sec) {

        String lockKey = redisKeyPrefix + ":" + key;
        try {
            Boolean locked = redisTemplate.opsForValue().setIfAbsent(lockKey, "", sec, TimeUnit.SECONDS);
            log.debug("locked={}, key={}", locked, lockKey);
            if (locked == null) {
                return false;
            }
            return locked;
        } catch (Exception e) {
            log.error("Failed lock msgKey=" + key, e);
            return false;
        }
    }

    /**
     * Overwrites the lock key without checking its current value and restarts its expiry; long
     * passes call it to keep their lock alive, so it is meant to be called only by the current
     * holder. Failures are only logged.
     */
    public void relock(String key, long sec) {
        String lockKey = redisKeyPrefix + ":" + key;
        try {
            redisTemplate.opsForValue().set(lockKey, "", sec, TimeUnit.SECONDS);
            log.debug("relock key={}", lockKey);
        } catch (Exception e) {
            log.error("Failed lock msgKey=" + key, e);
        }
    }

    /**
     * Deletes the lock key; concatenating the char ':' produces the same key that locked and
     * relock build. A failure is logged and the key is left to expire.
     */
    public void unlock(String key) {
        String lockKey = redisKeyPrefix + ':' + key;
        try {
            redisTemplate.delete(lockKey);
            log.debug("unlock key={}", lockKey);
        } catch (Exception e) {
            log.error("Failed unlock msgKey=" + key, e);
        }
    }


    /**
     * Sends ready rows to the search index: rows that selectByStatus returns for ALREADY_TO_OSS,
     * plus voice and meeting-call rows already in HAVE_CONVERT_TO_MP3.
     */
    @Override
    public void handleNeedSyncToEsFile() {
        log.info("handleNeedSyncToEsFile begin");
        List<WeworkFile> fileList = Lists.newArrayList();
        List<WeworkFile> otherFileList = weworkFileMapper.selectByStatus(FileStatus.ALREADY_TO_OSS.getStatus());
        List<WeworkFile> voiceList = weworkFileMapper.selectByTypeAndStatus(FileStatus.HAVE_CONVERT_TO_MP3.getStatus(), Sets.newHashSet(ChatMsgType.VOICE.getValue(), ChatMsgType.MEETING_VOICE_CALL.getValue()));
        fileList.addAll(otherFileList);
        fileList.addAll(voiceList);

        if (CollectionUtils.isEmpty(fileList)) {
            return;
        }
        // The lock is tried only after the query, so an empty run makes no Redis call; it expires
        // after 30 seconds and this pass never renews it.
        if (!locked(FileServiceImpl.ES_LOCK, 30)) {
            log.info("handleNeedSyncToEsFile locked");
            return;
        }
        // Batches of 20, each with one existence lookup and one index update; an exception inside
        // a batch is logged and skips only that batch.
        List<List<WeworkFile>> partition = Lists.partition(fileList, 20);
        for (List<WeworkFile> files : partition) {
            try {
                Set<ChatMsg> existsChatMsgSet = messageCommonService.existsChatMsg(files);
                List<WeworkFile> updateList = Lists.newArrayList();
                // Indexes the messages found in the search store by msgId; Collectors.toMap throws
                // on a duplicate msgId, and the catch below then skips the batch. Rows whose
                // message is not found keep their status for a later run.
                Map<String, ChatMsg> chatMsgMap = existsChatMsgSet.stream().collect(Collectors.toMap(ChatMsg::getMsgId, Function.identity()));
                for (WeworkFile weworkFile : files) {
                    ChatMsg chatMsg = chatMsgMap.get(weworkFile.getMsgId());
                    if (Objects.nonNull(chatMsg)) {
                        // The row's createTime is replaced with the message's own time, given in
                        // epoch milliseconds, before indexing.
                        weworkFile.setCreateTime(new Date(chatMsg.getMsgTime()));
                        weworkFile.setStatus(FileStatus.ALREAD_SYNC_ES.getStatus());
                        updateList.add(weworkFile);
                    }
                }
                if (CollectionUtils.isEmpty(updateList)) {
                    log.info("updateList is empty");
                    continue;
                }
                // Only rows that the index update reports as synced are written back as
                // ALREAD_SYNC_ES; the others keep their old status and are selected again on the
                // next run.
                Set<Long> syncIds = messageCommonService.updateFile2Es(updateList);
                updateList.removeIf(weworkFile -> !syncIds.contains(weworkFile.getId()));
                if (CollectionUtils.isEmpty(updateList)) {
                    continue;
                }
                log.info("handleNeedSyncToEsFile updateList size:{}, ids:{}", updateList.size(), updateList.stream().map(WeworkFile::getId).collect(Collectors.toList()));
                weworkFileMapper.batchUpdateFile(updateList);
            } catch (Exception e) {
                log.error("handleNeedSyncToEsFile error", e);
            }
        }
        // Errors in each batch are caught inside the loop, so this release is reached once every
        // batch has been tried.
        unlock(ES_LOCK);
        log.info("handleNeedSyncToEsFile end");
    }

    /**
     * Static cap of six batches in flight, equal to the pool size; each submitted task returns its
     * permit in its finally block.
     */
    private static final Semaphore syncToOssSemaphore = new Semaphore(6);

    /**
     * Uploads the content of every INIT row in batches of 50, one pool task per batch, then waits
     * for all submitted batches to finish before releasing OSS_LOCK.
     */
    @Override
    public void handleNeedToOssFile() {
        log.info("handleNeedToOssFile begin");
        List<WeworkFile> fileList = weworkFileMapper.selectAllByStatus(FileStatus.INIT.getStatus());

        if (CollectionUtils.isEmpty(fileList)) {
            return;
        }
        if (!locked(OSS_LOCK, 30)) {
            log.info("handleNeedToOssFile locked");
            return;
        }
        // A permit must be obtained within 10 seconds before a batch is submitted; if none frees
        // up, the loop stops and the rows not yet submitted stay INIT for a later run.
        List<List<WeworkFile>> partitions = Lists.partition(fileList, 50);
        for (List<WeworkFile> partition : partitions) {
            boolean acquire = false;
            try {
                acquire = syncToOssSemaphore.tryAcquire(10, TimeUnit.SECONDS);
            } catch (Exception e) {
                log.error("syncToOssSemaphore acquire failed", e);
                // Restores the interrupt flag; acquire stays false, so the loop stops at the next
                // check.
                Thread.currentThread().interrupt();
            }
            if (!acquire) {
                log.error("not acquire syncToOssSemaphore, try later");
                break;
            }
            // Within a task, rows are handled one at a time; an exception from syncToOss for one
            // row is logged, that row is left out of updateList and keeps its INIT status.
            syncToOssExecutorService.submit(() -> {
                long startTime = System.currentTimeMillis();
                try {
                    List<WeworkFile> updateList = Lists.newArrayList();
                    for (WeworkFile weworkFile : partition) {
                        StopWatchDto timer = new StopWatchDto("singleSyncToOss", true, log);
                        // Shortcut: if a row of the same bizId with this MD5 already has a URL,
                        // that URL is reused and nothing is fetched. updateWeworkFileSuccess then
                        // gets a null file, which deleteQuietly ignores.
                        if (StringUtils.isNotBlank(weworkFile.getMd5())) {
                            timer.start("selectExistsFileUrlByBizIdAndMd5");
                            String fileUrl = weworkFileMapper.selectExistsFileUrlByBizIdAndMd5(weworkFile.getBizId(), weworkFile.getMd5());
                            timer.stop();
                            if (StringUtils.isNotBlank(fileUrl)) {
                                updateWeworkFileSuccess(weworkFile, updateList, timer, null, fileUrl);
                                continue;
                            }
                        }
                        timer.start("fetchFile");
                        // When the fetch returns nothing, the row is marked FAIL at once with its
                        // own single-row update rather than through updateList.
                        Optional<File> optionalFile = pullChatMsgService.fetchFile(weworkFile.getCorpId(), weworkFile.getBizId(), weworkFile.getMediaData(), weworkFile.getMsgId(), weworkFile.getFileName());
                        timer.stop();
                        if (!optionalFile.isPresent()) {
                            weworkFile.setStatus(FileStatus.FAIL.getStatus());
                            timer.start("updateFail");
                            weworkFileMapper.updateByPrimaryKeySelective(weworkFile);
                            timer.stop();
                            timer.print();
                            continue;
                        }
                        try {
                            syncToOss(optionalFile, weworkFile, updateList, timer);
                        } catch (Exception e) {
                            log.error("syncToOss error:{}", JSON.toJSONString(weworkFile), e);
                        }
                        timer.print();
                    }
                    if (CollectionUtils.isNotEmpty(updateList)) {
                        // Each task writes its successes and failures in one batch call, ordered
                        // by ascending id.
                        List<WeworkFile> sortedList = updateList.stream().sorted(Comparator.comparing(WeworkFile::getId)).collect(Collectors.toList());
                        weworkFileMapper.batchUpdateFile(sortedList);
                        log.info("handleNeedToOssFile updateList :{}, {}", updateList.size(), updateList.stream().map(WeworkFile::getMsgId).collect(Collectors.toList()));
                    }
                } catch (Exception e) {
                    log.error("dealNeedToOssFile error", e);
                } finally {
                    // Releasing in finally returns the permit even when the task throws; the wait
                    // loop below depends on every batch giving its permit back.
                    syncToOssSemaphore.release();
                    log.info("syncToOss this batch wasteTime={}", System.currentTimeMillis() - startTime);
                }
            });
        }
        try {
            // Taking all six permits is possible only after every submitted batch has released its
            // permit. Each 10-second wait that times out refreshes the lock's 30-second expiry, so
            // another instance cannot start this pass while uploads run. The six permits are then
            // handed back for the next run.
            while (!syncToOssSemaphore.tryAcquire(6, 10, TimeUnit.SECONDS)) {
                relock(OSS_LOCK, 30);
            }
            syncToOssSemaphore.release(6);
        } catch (InterruptedException e) {
            log.error("wait syncToOss batches interrupted", e);
            Thread.currentThread().interrupt();
        }
        unlock(OSS_LOCK);
        log.info("handleNeedToOssFile end");
    }

    /**
     * Uploads one fetched file unless identical content is already stored. The file is hashed with
     * SHA-1 and looked up in the unique-file table; a hit reuses the stored URL. On a miss the
     * file is uploaded under its own name and a unique-file row records the hash and URL; if that
     * insert fails it is logged and the row is still marked successful with the new URL. A blank
     * hash marks the row FAIL. Results go into updateList for the caller's batch update.
     */
    private void syncToOss(Optional<File> optionalFile, WeworkFile weworkFile, List<WeworkFile> updateList, StopWatchDto timer) {
        if (!optionalFile.isPresent()) {
            updateWeworkFileFail(weworkFile, updateList);
            return;
        }

        File file = optionalFile.get();
        timer.start("fileSha1");
        String fileSha1 = SHA1Utils.getSha1(file);
        timer.stop();
        if (StringUtils.isBlank(fileSha1)) {
            updateWeworkFileFail(weworkFile, updateList);
            return;
        }
        timer.start("selectUniqueFile");
        WeworkUniqueFile weworkUniqueFile = selectUniqueFile(fileSha1);
        timer.stop();
        String url = "";
        if (Objects.nonNull(weworkUniqueFile)) {
            url = weworkUniqueFile.getUrl();
        } else {
            timer.start("uploadFile");
            url = aliyunOss.uploadFile(weworkFile.getCorpId(), file, file.getName());
            timer.stop();
            log.info("uploadFile success, url:{}", url);
            timer.start("insertUniqueFile");
            WeworkUniqueFile uniqueFile = buildUniqueFile(weworkFile, url, fileSha1, null);
            try {
                weworkUniqueFileMapper.insertSelective(uniqueFile);
                log.info("insert unqiue file success sha1:{}", fileSha1);
            } catch (Exception e) {
                log.error("insert unique file fail, fileId:{}", weworkFile.getId(), e);
            }
            timer.stop();
        }
        updateWeworkFileSuccess(weworkFile, updateList, timer, file, url);
        log.info("syncToOss success");
    }


    /**
     * Builds a new row holding only the id, FAIL status and update time, instead of editing the
     * loaded row.
     */
    private void updateWeworkFileFail(WeworkFile weworkFile, List<WeworkFile> updateList) {
        WeworkFile updateFile = new WeworkFile();
        updateFile.setId(weworkFile.getId());
        updateFile.setStatus(FileStatus.FAIL.getStatus());
        updateFile.setUpdateTime(new Date());
        updateList.add(updateFile);
    }

    /**
     * Records the URL and ALREADY_TO_OSS on a new row holding only the id, URL, status and time,
     * then deletes the local copy; a null file is accepted, since deleteQuietly returns false for
     * null.
     */
    private void updateWeworkFileSuccess(WeworkFile weworkFile, List<WeworkFile> updateList, StopWatchDto timer, File file, String url) {
        WeworkFile updateFile = new WeworkFile();
        updateFile.setId(weworkFile.getId());
        updateFile.setFileUrl(url);
        updateFile.setStatus(FileStatus.ALREADY_TO_OSS.getStatus());
        updateFile.setUpdateTime(new Date());
        updateList.add(updateFile);
        timer.start("deleteFail");
        FileUtils.deleteQuietly(file);
        timer.stop();
    }

    /**
     * Describes stored content for the unique-file table. Size and duration are copied when
     * present, with the size narrowed through intValue. The format comes from suffix when it is
     * non-blank and from the row's extension otherwise, and an MD5 of the URL is stored beside the
     * URL. Example: the MP3 path passes FILE_TYPE_AMR, so its format reads amr, while syncToOss
     * passes null and gets the row's own extension.
     */
    private WeworkUniqueFile buildUniqueFile(WeworkFile weworkFile, String url, String fileSha1, String suffix) {
        WeworkUniqueFile uniqueFile = new WeworkUniqueFile();
        uniqueFile.setSha1Str(fileSha1);
        if (Objects.nonNull(weworkFile.getFileSize())) {
            uniqueFile.setFileSize(weworkFile.getFileSize().intValue());
        }
        if (StringUtils.isNotBlank(suffix)) {
            uniqueFile.setFileFormat(suffix);
        } else {
            uniqueFile.setFileFormat(weworkFile.getFileExt());
        }
        if (Objects.nonNull(weworkFile.getDuration())) {
            uniqueFile.setDuration(weworkFile.getDuration().longValue());
        }
        uniqueFile.setUrl(url);
        uniqueFile.setUrlMd5(MD5Utils.MD5(url));
        return uniqueFile;
    }


    /**
     * Looks up the unique-file row that carries this SHA-1; a blank key returns null without a
     * query, and callers treat that the same as a miss.
     */
    public WeworkUniqueFile selectUniqueFile(String fileKey) {
        if (StringUtils.isBlank(fileKey)) {
            return null;
        }
        WeworkUniqueFile selectSha1 = new WeworkUniqueFile();
        selectSha1.setSha1Str(fileKey);
        return weworkUniqueFileMapper.selectOne(selectSha1);
    }

    /**
     * Looks up the mixed-file row whose md5Sum equals the argument.
     */
    public WeworkMixedFile selectMinedFile(String md5sum) {
        WeworkMixedFile item = new WeworkMixedFile();
        item.setMd5Sum(md5sum);
        return weworkMixedFileMapper.selectOne(item);
    }

    /**
     * Records one INIT file row for each newly sent media message, to be picked up later by
     * handleNeedToOssFile. Nothing is inserted when the action is not send, the type is outside
     * FILE_TYPES, the msgId already has a row, or the typed payload for the message type is null.
     * The type values differ, so exactly one branch below fills the media fields.
     */
    @Override
    public void handleMsgFile(ChatMsg chatMsg) {
        if (!"send".equals(chatMsg.getAction())) {
            return;
        }

        if (!FILE_TYPES.contains(chatMsg.getMsgType())) {
            // 没有媒体数据，直接返回
            return;
        }
        WeworkFile select = new WeworkFile();
        select.setMsgId(chatMsg.getMsgId());
        WeworkFile selectOne = weworkFileMapper.selectOne(select);
        // Rows are keyed by msgId here, so handling the same message again inserts nothing.
        if (Objects.nonNull(selectOne)) {
            log.warn("exist file:{}", chatMsg.getMsgId());
            return;
        }

        WeworkFile weworkFile = new WeworkFile();
        toFile(weworkFile, chatMsg, chatMsg.getBizId());

        if (chatMsg.getMsgType().equals(ChatMsgType.IMAGE.getValue())) {
            Image image = chatMsg.getImage();
            if (Objects.isNull(image)) {
                log.warn("illegal image message msgId:{}", chatMsg.getMsgId());
                return;
            }
            weworkFile.setMediaData(image.getSdkfileid());
            weworkFile.setMd5(image.getMd5sum());
            weworkFile.setFileSize(image.getFileSize());
        }

        if (chatMsg.getMsgType().equals(ChatMsgType.FILE.getValue())) {
            cn.mirevo.wework.sdk.entity.chat.msg.File file = chatMsg.getFile();
            if (Objects.isNull(file)) {
                log.warn("illegal file message msgId:{}", chatMsg.getMsgId());
                return;
            }
            weworkFile.setMediaData(file.getSdkfileid());
            weworkFile.setMd5(file.getMd5sum());
            weworkFile.setFileSize(file.getFileSize().longValue());
            weworkFile.setFileName(file.getFilename());
            weworkFile.setFileExt(file.getFileext());
        }

        if (chatMsg.getMsgType().equals(ChatMsgType.VOICE.getValue())) {
            Voice voice = chatMsg.getVoice();
            if (Objects.isNull(voice)) {
                log.warn("illegal voice message msgId:{}", chatMsg.getMsgId());
                return;
            }
            weworkFile.setMediaData(voice.getSdkfileid());
            weworkFile.setMd5(voice.getMd5sum());
            weworkFile.setDuration(voice.getPlayLength());
            weworkFile.setFileSize(voice.getVoiceSize().longValue());
            weworkFile.setFileExt(FILE_TYPE_AMR);
        }

        if (chatMsg.getMsgType().equals(ChatMsgType.VIDEO.getValue())) {
            Video video = chatMsg.getVideo();
            if (Objects.isNull(video)) {
                log.warn("illegal video message msgId:{}", chatMsg.getMsgId());
                return;
            }
            weworkFile.setMediaData(video.getSdkfileid());
            weworkFile.setMd5(video.getMd5sum());
            weworkFile.setDuration(video.getPlayLength());
            weworkFile.setFileSize(video.getFileSize().longValue());
            weworkFile.setFileExt("mp4");
        }

        if (chatMsg.getMsgType().equals(ChatMsgType.EMOTION.getValue())) {
            Emotion emotion = chatMsg.getEmotion();
            if (Objects.isNull(emotion)) {
                log.warn("illegal emotion message msgId:{}", chatMsg.getMsgId());
                return;
            }
            weworkFile.setMediaData(emotion.getSdkfileid());
            weworkFile.setMd5(emotion.getMd5sum());
            weworkFile.setFileSize(emotion.getImageSize().longValue());
            // Emotion type 1 is stored as gif; any other type is stored as png.
            weworkFile.setFileExt(emotion.getType() == 1 ? "gif" : "png");
        }

        if (chatMsg.getMsgType().equals(ChatMsgType.MEETING_VOICE_CALL.getValue())) {
            MeetingVoiceCall meetingVoiceCall = chatMsg.getMeetingVoiceCall();
            if (Objects.isNull(meetingVoiceCall)) {
                log.warn("illegal meetingVoiceCall message msgId:{}", chatMsg.getMsgId());
                return;
            }
            weworkFile.setMediaData(meetingVoiceCall.getSdkfileid());
            // Meeting calls take the msgId as their md5 value and record no size or duration.
            weworkFile.setMd5(chatMsg.getMsgId());
            weworkFile.setFileExt(FILE_TYPE_AMR);
        }
        try {
            // An insert failure is logged with the built row and rethrown to the caller.
            weworkFileMapper.insertSelective(weworkFile);
        } catch (Exception e) {
            log.error("fileType={},weworkFile={}", chatMsg.getMsgType(), weworkFile);
            throw e;
        }
    }

    /**
     * Sets the fields every type shares: a new row starts INIT and not deleted, its create and
     * update times are now, and msgTime comes from the message's epoch milliseconds.
     */
    private void toFile(WeworkFile weworkFile, ChatMsg chatMsg, Long bizId) {
        weworkFile.setMsgId(chatMsg.getMsgId());
        weworkFile.setBizId(bizId);
        weworkFile.setCorpId(chatMsg.getCorpId());
        weworkFile.setCreateTime(new Date());
        weworkFile.setIsDeleted(IsDelete.NOT_DELETED.getDelStatus());
        weworkFile.setUpdateTime(new Date());
        weworkFile.setType(chatMsg.getMsgType());
        weworkFile.setStatus(FileStatus.INIT.getStatus());
        weworkFile.setMsgTime(new Date(chatMsg.getMsgTime()));
    }

    /**
     * Transcodes uploaded voice and meeting-call rows in ALREADY_TO_OSS to MP3, in batches of 20,
     * under a 300-second lock. Rows that already have a transcode URL just move to
     * HAVE_CONVERT_TO_MP3. A null result means the same URL is being converted in this process,
     * and the row is left untouched for the next run. A result without a path marks the row
     * CONVERT_TO_MP3_FAIL.
     */
    @Override
    public void convertAmr2MP3() {
        log.info("convertAmr2MP3 begin");
        long startTime = System.currentTimeMillis();
        List<WeworkFile> fileList = weworkFileMapper.selectByTypeAndStatus(
                FileStatus.ALREADY_TO_OSS.getStatus(),
                Sets.newHashSet(ChatMsgType.VOICE.getValue(), ChatMsgType.MEETING_VOICE_CALL.getValue()));
        if (CollectionUtils.isEmpty(fileList)) {
            return;
        }
        if (!locked(AMR_LOCK, 300)) {
            log.info("convertAmr2MP3 locked");
            return;
        }
        List<List<WeworkFile>> partition = Lists.partition(fileList, 20);
        for (List<WeworkFile> files : partition) {
            List<WeworkFile> updateList = Lists.newArrayList();
            for (WeworkFile weworkFile : files) {
                if (StringUtils.isNotBlank(weworkFile.getTranscodeFileUrl())) {
                    weworkFile.setStatus(FileStatus.HAVE_CONVERT_TO_MP3.getStatus());
                    updateList.add(weworkFile);
                    continue;
                }
                ResolvedAmrBasicInfoDto resolvedAmrBasicInfoDto = this.downloadAmrFileAndUploadMp3File(weworkFile.getFileUrl(), weworkFile);
                // Each conversion downloads, runs a script and uploads, so the lock is refreshed
                // after every file to keep it from expiring partway through a long batch.
                relock(AMR_LOCK, 300);
                if (Objects.nonNull(resolvedAmrBasicInfoDto)) {
                    if (Objects.isNull(resolvedAmrBasicInfoDto.getResolvedPath())) {
                        weworkFile.setStatus(FileStatus.CONVERT_TO_MP3_FAIL.getStatus());
                    } else {
                        weworkFile.setStatus(FileStatus.HAVE_CONVERT_TO_MP3.getStatus());
                        weworkFile.setTranscodeFileUrl(resolvedAmrBasicInfoDto.getResolvedPath());
                    }
                    updateList.add(weworkFile);
                }
            }
            if (CollectionUtils.isEmpty(updateList)) {
                log.info("updateList is empty");
                continue;
            }
            log.info("handleNeedSyncToEsFile updateList size:{}, ids:{}", updateList.size(), updateList.stream().map(WeworkFile::getId).collect(Collectors.toList()));
            // Conversions and failures from the same batch of 20 are saved in one batch update.
            weworkFileMapper.batchUpdateFile(updateList);
        }
        unlock(AMR_LOCK);
        log.info("convertAmr2MP3 end, wasteTime={}", System.currentTimeMillis() - startTime);
    }

    /**
     * Converts one message's voice file on demand and returns an MP3 URL or a status text. It
     * returns null when no row exists and returns an existing transcode URL unchanged. A null
     * result means the URL was picked up by another call within the last 40 seconds, and the retry
     * text comes back. On success the row is saved only when update is 1; otherwise the URL is
     * returned and nothing is written.
     */
    @Override
    public String manualConvertAmr2Mp3(String msgId, Integer update) {
        log.info("manualConvertAmr2Mp3 with msgId={},update={}", msgId, update);
        WeworkFile weworkFile = weworkFileMapper.queryByMsgId(msgId);
        if (weworkFile == null) {
            return null;
        }
        if (StringUtils.isNotBlank(weworkFile.getTranscodeFileUrl())) {
            return weworkFile.getTranscodeFileUrl();
        }
        ResolvedAmrBasicInfoDto resolvedAmrBasicInfoDto = this.downloadAmrFileAndUploadMp3File(weworkFile.getFileUrl(), weworkFile);
        if (Objects.isNull(resolvedAmrBasicInfoDto)) {
            // 请重试
            return "正在处理";
        }
        // amr转码mp3失败
        if (Objects.isNull(resolvedAmrBasicInfoDto.getResolvedPath())) {
            weworkFile.setStatus(FileStatus.CONVERT_TO_MP3_FAIL.getStatus());
            return "转码失败";
        }
        weworkFile.setStatus(FileStatus.HAVE_CONVERT_TO_MP3.getStatus());
        weworkFile.setTranscodeFileUrl(resolvedAmrBasicInfoDto.getResolvedPath());
        if (update != null && update == 1) {
            weworkFileMapper.updateByPrimaryKeySelective(weworkFile);
        }
        return resolvedAmrBasicInfoDto.getResolvedPath();
    }

    /**
     * http下载amr文件并且转码成mp3文件，上传到oss供获取
     *
     * @param amrPath amr路径
     * @return 内部包含转码后文件地址
     */
    public ResolvedAmrBasicInfoDto downloadAmrFileAndUploadMp3File(String amrPath, @NonNull WeworkFile weworkFile) {
        // The Preconditions checks throw IllegalArgumentException when the URL is blank, when
        // getFileKey finds too few path segments, or when basePath is empty.
        Preconditions.checkArgument(StringUtils.isNotBlank(amrPath), "amrPath is not blank");
        log.info("downloadAmrFileAndUploadMp3File amrPath:{}", amrPath);
        String extName = FilenameUtils.getExtension(amrPath);
        String fileName = FilenameUtils.getBaseName(amrPath);
        String fileKey = getFileKey(amrPath);
        log.info("basePath:{}, extName: {}, fileName:{}, fileKey:{}", basePath, extName, fileName, fileKey);
        Preconditions.checkArgument(StringUtils.isNotBlank(fileKey), "fileKey is not null; amrPath is illegal");
        Preconditions.checkArgument(StringUtils.isNotBlank(basePath), "basePath is not null");

        // A marker for this URL written in the last 40 seconds means a conversion is under way, so
        // null is returned; callers read null as try again later.
        Object presentObject = FILE_CONVERT_RECORDER.getIfPresent(amrPath);
        if (Objects.nonNull(presentObject)) {
            // 有其他的线程在处理请求，不需要重复处理此次请求
            log.warn("request is already processed, amrPath={}", amrPath);
            return null;
        }
        FILE_CONVERT_RECORDER.put(amrPath, new Object());

        // Returned with a null resolved path when download, write, transcode or upload fails;
        // callers record that as a conversion failure.
        ResolvedAmrBasicInfoDto resolvedAmrBasicInfoDto = new ResolvedAmrBasicInfoDto();
        String aliYunUrl = null;
        boolean errorFlag = false;
        StopWatchDto watch = new StopWatchDto("downloadAmrFileAndUploadMp3File", true, log);
        watch.start("下载文件");
        byte[] bytes = new byte[0];
        try {
            bytes = HttpClientUtils.download(amrPath);
        } catch (Exception e) {
            errorFlag = true;
            log.error("downloadAmrFileAndUploadMp3File download error; amrPath:{}, e", amrPath, e);
        }
        watch.stop();
        log.info("amrPath:{}", amrPath);
        if (errorFlag) {
            return resolvedAmrBasicInfoDto;
        }
        watch.start("写入arm文件");
        // 写入文件
        String localPath = FilenameUtils.getName(amrPath);
        File source = new File(localPath);
        try (FileOutputStream outputStream = new FileOutputStream(source)) {
            IOUtils.write(bytes, outputStream);
        } catch (IOException e) {
            errorFlag = true;
            log.error("downloadAmrFile and UploadMp3File write error; amrPath:{}", amrPath, e);
        }
        watch.stop();
        log.info("写入arm文件,fileName:{}", fileName);

        if (errorFlag) {
            return resolvedAmrBasicInfoDto;
        }
        watch.start("arm转码mp3");
        // 转码
        File target = convert(basePath, source.getAbsolutePath());
        watch.stop();
        log.info("amr转码mp3文件, fileName:{}", fileKey);
        // 上传
        watch.start("上传mp3文件");
        if (target.exists()) {
            // Uses the same SHA-1 reuse as syncToOss: identical MP3 content maps to its stored URL
            // and is not uploaded again.
            String fileSha1 = SHA1Utils.getSha1(target);
            WeworkUniqueFile weworkUniqueFile = selectUniqueFile(fileSha1);
            if (Objects.nonNull(weworkUniqueFile)) {
                aliYunUrl = weworkUniqueFile.getUrl();
            } else {
                try {
                    // Uploaded under fileKey, the source name plus .mp3; an upload exception
                    // leaves the URL null, so no unique-file row is inserted and the resolved path
                    // stays null.
                    aliYunUrl = aliyunOss.uploadFile(weworkFile.getCorpId(), target, fileKey);
                } catch (Exception e) {
                    log.error("uploadFile amrPath:{}", amrPath, e);
                }
                log.info("uploadFile success, url:{}", aliYunUrl);
                if (Objects.nonNull(aliYunUrl)) {
                    WeworkUniqueFile uniqueFile = buildUniqueFile(weworkFile, aliYunUrl, fileSha1, FILE_TYPE_AMR);
                    try {
                        weworkUniqueFileMapper.insertSelective(uniqueFile);
                        log.info("insert unqiue file success sha1:{}", fileSha1);
                    } catch (Exception e) {
                        log.error("insert unique file fail, fileId:{}", weworkFile.getId(), e);
                    }
                }
            }
            resolvedAmrBasicInfoDto.setResolvedPath(aliYunUrl);
        }
        watch.stop();
        log.info("上传mp3文件,fileName:{}", fileName);
        // Both local files are removed, and the marker is cleared so the same URL can be converted
        // again.
        FileUtils.deleteQuietly(source);
        FileUtils.deleteQuietly(target);
        watch.print();
        FILE_CONVERT_RECORDER.invalidate(amrPath);
        return resolvedAmrBasicInfoDto;
    }

    private static String getFileKey(String armPath) {
        String[] split = armPath.split("/");
        if (split.length > 2) {
            return split[split.length - 1] + FILE_TYPE_MP3_SUFFIX;
        }
        return null;
    }

    /**
     * 运行shell，将amr转为 mp3
     */
    private File convert(String basePath, String fileName) {
        log.info("convert basePath:{}, fileName:{}", basePath, fileName);
        // Runs basePath plus converter.sh with the local AMR path and the target format as
        // separate array arguments, so the path is not split on spaces, and blocks until the
        // script exits; a non-zero exit code is only logged.
        String[] command = {basePath + "converter.sh", fileName, "mp3"};
        try {
            Process ps = Runtime.getRuntime().exec(command);
            int exitValue = ps.waitFor();
            if (0 != exitValue) {
                log.error("call shell failed. error code is :" + exitValue);
            }
        } catch (Exception e) {
            log.error("convert error fileName:{}", fileName, e);
            Thread.currentThread().interrupt();
        }
        // The expected output sits beside the input with its extension swapped; for example,
        // /work/abc.amr gives /work/abc.mp3.
        String mp3LocalPath = FilenameUtils.removeExtension(fileName) + FILE_TYPE_MP3_SUFFIX;
        log.info("convert mp3LocalPath:{}", mp3LocalPath);
        return new File(mp3LocalPath);
    }

    /**
     * Returns a stored URL for media described by a client request, using the bizId and corpId of
     * the logged-in user. The content JSON is parsed by type into a mixed-file row. If a row with
     * the same md5Sum exists, its URL is returned without fetching. Otherwise the file is fetched
     * and uploaded, and null is returned when the fetch yields nothing.
     */
    @Override
    public String convertToUrlFromSdkField(SdkFieldToUrlReq req) {
        CurrentUserInfo currentUserInfo = LoginUtils.getCurrentUser();
        log.info("convertToUrlFromSdkField with userId={},bizId={},corpId={},req={}", currentUserInfo.getId(), currentUserInfo.getBizId(), currentUserInfo.getCorpId(), req);
        req.validate();
        Long bizId = currentUserInfo.getBizId();
        String corpId = currentUserInfo.getCorpId();
        WeworkMixedFile mixedFile = new WeworkMixedFile();
        fillWeworkMixed(req, mixedFile);
        WeworkMixedFile weworkMixedFile = selectMinedFile(mixedFile.getMd5Sum());
        if (Objects.nonNull(weworkMixedFile)) {
            // md5相同表示是同一个文件，相同文件返回地址直接返回所相同的
            return weworkMixedFile.getOssUrl();
        }
        Optional<File> fileOptional = pullChatMsgService.fetchFile(corpId, bizId, mixedFile.getSdkFileId(),
                req.getMsgId(), mixedFile.getFileName());
        if (!fileOptional.isPresent()) {
            return null;
        }
        return syncToOssAndInsertMinedFile(corpId, fileOptional, mixedFile);
    }

    /**
     * Uploads with a null object name, which leaves naming to AliyunOss, then stores a copy of the
     * parsed row with the SHA-1, URL, URL MD5, timestamps and -1 as creator and updater. An insert
     * failure is logged and the URL is still returned; the local file is deleted after the insert
     * attempt.
     */
    private String syncToOssAndInsertMinedFile(String corpId, Optional<File> optionalFile, WeworkMixedFile weworkMixedFile) {
        if (!optionalFile.isPresent()) {
            return null;
        }

        File file = optionalFile.get();
        String fileSha1 = SHA1Utils.getSha1(file);
        String url = "";

        url = aliyunOss.uploadFile(corpId, file, null);
        log.info("uploadFile success, url:{}", url);
        WeworkMixedFile mixedFile = new WeworkMixedFile();
        // Copies into a new object, so the row built by the caller is not modified.
        BeanUtils.copyProperties(weworkMixedFile, mixedFile);
        mixedFile.setSha1Str(fileSha1);
        mixedFile.setOssUrl(url);
        mixedFile.setUrlMd5(MD5Utils.MD5(url));
        mixedFile.setUpdateBy(-1L);
        mixedFile.setCreateBy(-1L);
        Date date = new Date();
        mixedFile.setUpdateTime(date);
        mixedFile.setCreateTime(date);
        try {
            weworkMixedFileMapper.insertSelective(mixedFile);
            log.info("insert unique file success sha1:{}", fileSha1);
        } catch (Exception e) {
            log.error("insert unique file fail, md5sum={}", mixedFile.getMd5Sum(), e);
        }

        FileUtils.deleteQuietly(file);
        log.info("syncToOssAndInsertMinedFile success");
        return url;
    }

    /**
     * Fills the sdk file id, MD5, size, duration and extension from the content JSON according to
     * the request type. Status starts at 0 and is set to 1 only for voice and meeting-call types.
     * A type outside these branches leaves the sdk id and md5 null, and any JSON parse error
     * becomes IllegalArgumentException.
     */
    private void fillWeworkMixed(SdkFieldToUrlReq req, WeworkMixedFile weworkMixedFile) {
        String msgType = req.getType();
        weworkMixedFile.setType(msgType);
        weworkMixedFile.setMsgId(req.getMsgId());
        weworkMixedFile.setStatus(0);
        weworkMixedFile.setFileUrl("");

        if (msgType.equals(ChatMsgType.IMAGE.getValue())) {
            try {
                Image image = JacksonUtils.getInstance().readValue(req.getContent(), Image.class);
                weworkMixedFile.setSdkFileId(image.getSdkfileid());
                weworkMixedFile.setMd5Sum(image.getMd5sum());
                weworkMixedFile.setFileSize(image.getFileSize().intValue());
            } catch (IOException e) {
                throw new IllegalArgumentException("content json 解析异常");
            }
        }

        if (msgType.equals(ChatMsgType.FILE.getValue())) {
            try {
                cn.mirevo.wework.sdk.entity.chat.msg.File file = JacksonUtils.getInstance().readValue(req.getContent(), cn.mirevo.wework.sdk.entity.chat.msg.File.class);
                weworkMixedFile.setSdkFileId(file.getSdkfileid());
                weworkMixedFile.setMd5Sum(file.getMd5sum());
                weworkMixedFile.setFileSize(file.getFileSize());
                weworkMixedFile.setFileExt(file.getFileext());
                weworkMixedFile.setFileName(file.getFilename());
            } catch (IOException e) {
                throw new IllegalArgumentException("content json 解析异常");
            }
        }

        if (msgType.equals(ChatMsgType.VOICE.getValue())) {
            try {
                Voice voice = JacksonUtils.getInstance().readValue(req.getContent(), Voice.class);
                weworkMixedFile.setSdkFileId(voice.getSdkfileid());
                weworkMixedFile.setMd5Sum(voice.getMd5sum());
                weworkMixedFile.setDuration(voice.getPlayLength());
                weworkMixedFile.setFileSize(voice.getVoiceSize());
                weworkMixedFile.setFileExt(FILE_TYPE_AMR);
                weworkMixedFile.setStatus(1);
            } catch (IOException e) {
                throw new IllegalArgumentException("content json 解析异常");
            }
        }

        if (msgType.equals(ChatMsgType.VIDEO.getValue())) {
            try {
                Video video = JacksonUtils.getInstance().readValue(req.getContent(), Video.class);
                weworkMixedFile.setSdkFileId(video.getSdkfileid());
                weworkMixedFile.setMd5Sum(video.getMd5sum());
                weworkMixedFile.setDuration(video.getPlayLength());
                weworkMixedFile.setFileSize(video.getFileSize());
                weworkMixedFile.setFileExt("mp4");
            } catch (IOException e) {
                throw new IllegalArgumentException("content json 解析异常");
            }
        }

        if (msgType.equals(ChatMsgType.EMOTION.getValue())) {
            try {
                Emotion emotion = JacksonUtils.getInstance().readValue(req.getContent(), Emotion.class);
                weworkMixedFile.setSdkFileId(emotion.getSdkfileid());
                weworkMixedFile.setMd5Sum(emotion.getMd5sum());
                weworkMixedFile.setFileSize(emotion.getImageSize());
                weworkMixedFile.setFileExt(emotion.getType() == 1 ? "gif" : "png");
            } catch (IOException e) {
                throw new IllegalArgumentException("content json 解析异常");
            }
        }

        if (msgType.equals(ChatMsgType.MEETING_VOICE_CALL.getValue())) {
            try {
                MeetingVoiceCall meetingVoiceCall = JacksonUtils.getInstance().readValue(req.getContent(), MeetingVoiceCall.class);
                weworkMixedFile.setSdkFileId(meetingVoiceCall.getSdkfileid());
                // As in handleMsgFile, the msgId is used as md5Sum, so selectMinedFile matches
                // only rows stored under that same msgId value.
                weworkMixedFile.setMd5Sum(req.getMsgId());
                weworkMixedFile.setFileExt(FILE_TYPE_AMR);
                weworkMixedFile.setStatus(1);
            } catch (IOException e) {
                throw new IllegalArgumentException("content json 解析异常");
            }
        }

    }
}
