/*
 * Declares the file handling of chat archiving: taking files out of archived messages, moving
 * pending files onward to storage and to search, converting amr voice to mp3 in batch or for one
 * message, and turning a mixed-message file field into a URL. The batch methods take no arguments
 * and return nothing, so each must find its own pending work. The single-item methods return a
 * string result.
 */
package com.syrizo.scrm.chat.service;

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
import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.data.redis.core.RedisTemplate;

public interface FileService {

    void handleNeedSyncToEsFile();

    void handleNeedToOssFile();

    /**
     * Takes one archived SDK message; any files it carries are handled as side effects.
     */
    void handleMsgFile(ChatMsg chatMsg);

    void convertAmr2MP3();

    /**
     * Unlike convertAmr2MP3, works on a single message id with an integer update switch and
     * returns a string.
     */
    String manualConvertAmr2Mp3(String msgId, Integer update);

    /**
     * The request's own validate method checks msgId, type and content; the returned string is the
     * resulting URL.
     */
    String convertToUrlFromSdkField(SdkFieldToUrlReq req);
}
