/*
 * Chooses and sends the welcome message for a newly added external contact. onAddExternalContact
 * reads the shared ReplyContext and asks getWelcome for the first source that has a welcome,
 * trying them in a fixed priority order. buildWelcomeMsg turns that Welcome into a WelcomeMsg, and
 * the message is pushed together with the event's welcome code. Every private method reads the
 * same context from ReplyContextUtil, so the context must be filled in before the entry method
 * runs. Text is rendered by replacing the nickname placeholder. Attachments are mapped by message
 * type, and video, mini program and file attachments need a media id from the material service.
 */
package com.syrizo.scrm.event.service.impl;

import cn.mirevo.wework.sdk.api.external.MassMsgPushClient;
import cn.mirevo.wework.sdk.entity.external.msg.Attachment;
import cn.mirevo.wework.sdk.entity.external.msg.File;
import cn.mirevo.wework.sdk.entity.external.msg.Image;
import cn.mirevo.wework.sdk.entity.external.msg.Link;
import cn.mirevo.wework.sdk.entity.external.msg.MiniProgram;
import cn.mirevo.wework.sdk.entity.external.msg.Text;
import cn.mirevo.wework.sdk.entity.external.msg.Video;
import cn.mirevo.wework.sdk.entity.external.welcome.WelcomeMsg;

import com.google.common.collect.Lists;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.addfriend.dto.WelcomeDto;
import com.syrizo.scrm.common.dto.AttachmentDto;
import com.syrizo.scrm.common.enums.MarketingConfigType;
import com.syrizo.scrm.dal.addFriend.entity.AddFriendConfig;
import com.syrizo.scrm.dal.addFriend.mapper.AddFriendConfigMapper;
import com.syrizo.scrm.dal.channel.mapper.ChannelMapper;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisition;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionClickRecord;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionLink;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionSharePlan;
import com.syrizo.scrm.dal.customeracquisition.entity.WeworkCustomerAcquisitionShareRecord;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionClickRecordMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionLinkMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionSharePlanMapper;
import com.syrizo.scrm.dal.customeracquisition.mapper.WeworkCustomerAcquisitionShareRecordMapper;
import com.syrizo.scrm.dal.marketing.entity.MarketingConfig;
import com.syrizo.scrm.dal.qyqrcodetask.entity.QyQrcodeSubTask;
import com.syrizo.scrm.dal.qyqrcodetask.mapper.QyQrcodeSubTaskMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkContact;
import com.syrizo.scrm.dal.wework.mapper.WeworkContactMapper;
import com.syrizo.scrm.event.context.ReplyContext;
import com.syrizo.scrm.event.context.ReplyContextUtil;
import com.syrizo.scrm.event.service.FriendFissionService;
import com.syrizo.scrm.event.service.HandleTelAddFriendEventService;
import com.syrizo.scrm.event.service.WelcomeService;
import com.syrizo.scrm.event.service.dto.Welcome;
import com.syrizo.scrm.marketing.dto.FriendWelcomeDto;
import com.syrizo.scrm.marketing.service.MarketingConfigService;
import com.syrizo.scrm.material.service.MaterialManagerService;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.annotation.Resource;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class WelcomeServiceImpl implements WelcomeService {

    private static final Logger log = LoggerFactory.getLogger(WelcomeServiceImpl.class);
    /**
     * Placeholder that getModel looks for and render replaces with the contact's nickname; the
     * match is literal, including the dollar sign and braces.
     */
    public static final String NICKNAME = "${nickname}";


    /**
     * Delivers the finished WelcomeMsg for the corp; the welcome is sent through this client.
     */
    @Autowired
    private MassMsgPushClient massMsgPushClient;
    @Autowired
    private WeworkContactMapper weworkContactMapper;
    @Autowired
    private ChannelMapper channelMapper;
    @Autowired
    private AddFriendConfigMapper addFriendConfigMapper;
    @Autowired
    private MarketingConfigService marketingConfigService;
    @Autowired
    private MaterialManagerService materialManagerService;
    /**
     * Consulted first in getWelcome; a null result passes the turn to the next source.
     */
    @Autowired
    private FriendFissionService friendFissionService;
    /**
     * Consulted third in getWelcome, after the fission and marketing sources return null.
     */
    @Autowired
    private HandleTelAddFriendEventService handleTelAddFriendEventService;
    @Resource
    private QyQrcodeSubTaskMapper qyQrcodeSubTaskMapper;
    @Resource
    private WeworkCustomerAcquisitionClickRecordMapper weworkCustomerAcquisitionClickRecordMapper;
    @Resource
    private WeworkCustomerAcquisitionShareRecordMapper weworkCustomerAcquisitionShareRecordMapper;
    @Resource
    private WeworkCustomerAcquisitionMapper weworkCustomerAcquisitionMapper;
    @Resource
    private WeworkCustomerAcquisitionLinkMapper weworkCustomerAcquisitionLinkMapper;
    @Resource
    private WeworkCustomerAcquisitionSharePlanMapper weworkCustomerAcquisitionSharePlanMapper;

    /**
     * Returns true only when the push call completes without throwing. A blank welcome code, no
     * configured welcome or a failed send each give false.
     */
    @Override
    public boolean onAddExternalContact() {
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        String welcomeCode = ctx.getWelcomeCode();

        // 无欢迎语code，不处理
        if (StringUtils.isBlank(welcomeCode)) {
            log.warn("welcome code is empty");
            return false;
        }
        // 获取欢迎语
        Welcome welcome = getWelcome();
        // 没配置模版
        if (welcome == null) {
            log.warn("welcome msg is empty");
            return false;
        }
        // The welcome code is set after building because buildWelcomeMsg only maps the Welcome's
        // text and attachments and never reads the context's code.
        WelcomeMsg params = this.buildWelcomeMsg(welcome);
        params.setWelcomeCode(welcomeCode);
        try {
            log.info("发送欢迎语 params: {}", params);
            massMsgPushClient.sendWelcomeMsg(corpId, params);
            return true;
        } catch (Exception e) {
            log.error("发送欢迎语失败", e);
            return false;
        }
    }

    /**
     * 获得替换的值
     *
     * @param format 格式
     * @return 要替换的值
     */
    private Map<String, String> getModel(String format) {
        // Builds the placeholder map only for placeholders actually present in the text, so no
        // contact lookup happens when the template has no ${nickname}. The nickname comes from the
        // context first and from the stored contact name second.
        ReplyContext ctx = ReplyContextUtil.get();
        Map<String, String> model = new HashMap<>();
        if (format.contains(NICKNAME)) {
            // 上下文中没有昵称时，从contact表找到昵称
            if (StringUtils.isNotBlank(ctx.getNickname())) {
                model.put(NICKNAME, ctx.getNickname());
            } else {
                WeworkContact contact = weworkContactMapper.queryWeworkContact(ctx.getBizId(), ctx.getCorpId(), ctx.getContactId());
                if (contact != null) {
                    model.put(NICKNAME, contact.getName());
                } else {
                    // Mapping to an empty string rather than leaving the key out means "Hi
                    // ${nickname}" still renders as "Hi " instead of showing the raw placeholder.
                    model.put(NICKNAME, "");
                }
            }
        }

        return model;
    }

    /**
     * Applies each model entry in turn to the text, treating a null value as an empty string. For
     * example, template "Hi ${nickname}!" with model {${nickname}=Ann} renders "Hi Ann!". The
     * template and model are logged at info level on every call.
     */
    private String render(String template, Map<String, String> model) {
        log.info("Render text content with template={}, model={}", template, model);
        String comment = template;
        Set<Map.Entry<String, String>> entries = model.entrySet();
        for (Map.Entry<String, String> entry : entries) {
            String k = entry.getKey();
            String v = entry.getValue();
            String value = v == null ? "" : v;
            comment = replace(comment, k, value);
        }
        return comment;
    }

    /**
     * Returns the source unchanged when it or the placeholder is null or empty; an empty
     * placeholder would otherwise be inserted between every character by String.replace.
     */
    private static String replace(String source, String placeHolder, String target) {
        if (StringUtils.isEmpty(source)) {
            return source;
        }
        if (StringUtils.isEmpty(placeHolder)) {
            return source;
        }
        // Replaces every occurrence in a single pass, so a replacement value that itself contains the
        // placeholder is kept as is.
        return source.replace(placeHolder, target);
    }

    /**
     * Leaves text unset when the welcome text is blank, and attachments unset when there are none,
     * so the message carries only the parts that exist.
     */
    private WelcomeMsg buildWelcomeMsg(Welcome welcome) {
        WelcomeMsg params = new WelcomeMsg();
        String welcomeText = welcome.getText();
        if (StringUtils.isNotBlank(welcomeText)) {
            Map<String, String> model = getModel(welcomeText);
            welcomeText = render(welcomeText, model);
            Text text = new Text();
            text.setContent(welcomeText);
            params.setText(text);
        }
        if (CollectionUtils.isNotEmpty(welcome.getAttachments())) {
            List<Attachment> list = Lists.newArrayList();
            for (AttachmentDto attachmentDto : welcome.getAttachments()) {
                String msgType = attachmentDto.getMsgType();
                // newAttachment returns null when a required media id cannot be obtained; such
                // entries are dropped and do not count toward the nine-item limit.
                Attachment media = newAttachment(msgType, attachmentDto);
                if (media != null) {
                    list.add(media);
                }
                // 最多只有9个附件
                if (list.size() >= 9) {
                    // The size check runs after each add, so with 12 usable attachments the loop
                    // stops once the ninth is added. The remaining three are never converted,
                    // which also skips their media-id lookups.
                    break;
                }
            }
            // If every entry was dropped, an empty list is still set here, since the outer check
            // only tests the source list.
            params.setAttachments(list);
        }
        return params;
    }


    /**
     * 获取欢迎语对象 {@link Welcome}
     *
     * @return
     */
    private Welcome getWelcome() {
        // 友邻裂变欢迎语
        Welcome welcome = friendFissionService.getWelcome();
        // 营销获客链接
        if (welcome == null) {
            // Sources are tried in a fixed priority: friend fission, marketing plan code, API
            // acquisition, staff live code, ad card QR code, then acquisition assistant. The first
            // non-null Welcome wins, and later sources are not queried.
            welcome = getMarketingWelcome();
        }
        // 接口获客欢迎语处理
        if (welcome == null) {
            welcome = handleTelAddFriendEventService.getWelcome();
        }
        // 员工活码
        if (welcome == null) {
            welcome = getAddFriendWelcome();
        }
        // 企微名片
        if (welcome == null) {
            welcome = getAdQrcodeWelcome();
        }
        // 获客助手
        if (welcome == null) {
            welcome = getAcquisitionWelcome();
        }
        // Null here means no source applies, which onAddExternalContact treats as nothing to send.
        return welcome;
    }


    /**
     * 获取员工活码欢迎语
     *
     * @return
     */
    private Welcome getAddFriendWelcome() {
        // The config is looked up by corp and user number; the user id is only used in log
        // messages.
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        String weworkUserId = ctx.getWeworkUserId();
        String weworkUserNum = ctx.getWeworkUserNum();
        String state = ctx.getState();

        // 获取新好友欢迎语配置
        AddFriendConfig config = addFriendConfigMapper.getByWeworkUser(corpId, weworkUserNum);
        if (config == null) {
            log.info("{} 没有可用的新好友欢迎语配置", weworkUserId);
            return null;
        }

        // 判断功能是否关闭
        if (config.getWelcomeIsEnabled() == 0) {
            log.info("{} 的新好友欢迎语功能已关闭", weworkUserId);
            return null;
        }
        // 判断是否是渠道活码,是则配置指定欢迎语
        if (config.getWelcomeIsSpecified() == 1) {
            // For a config tied to a dedicated QR code, a contact whose state differs from that
            // code is still welcomed only when welcomeUseOther is non-zero. For example, state "a"
            // against qrcode state "b" with welcomeUseOther 0 returns null.
            if (!config.getQrcodeState().equals(state) && config.getWelcomeUseOther() == 0) {
                log.info("{} 的好友不是通过专属二维码添加的而且未开启非企微二维码来源发欢迎语，不回复欢迎语", weworkUserId);
                return null;
            }
        } else if (StringUtils.isNotEmpty(state) || config.getWelcomeUseOther() == 0) {
            // Without a dedicated code, a non-empty state or a welcomeUseOther of 0 ends here, so
            // this path continues only for an empty state with welcomeUseOther non-zero.
            log.info("{} 而且未开启非企微二维码来源发欢迎语，不回复欢迎语", weworkUserId);
            return null;
        }

        String configJson = config.getWelcomeJson();
        if (StringUtils.isBlank(configJson)) {
            log.info("{} 未配置欢迎语, configId:{}", weworkUserId, config.getId());
            return null;
        }

        WelcomeDto dto = null;
        try {
            // Malformed JSON is logged and treated as no welcome rather than thrown, letting
            // lower-priority sources run.
            dto = JacksonUtil.str2Obj(configJson, WelcomeDto.class);
        } catch (IOException e) {
            log.info("解析好友欢迎语失败, json:{}", configJson, e);
            return null;
        }
        if (dto == null) {
            log.info("{} 未配置欢迎语, configId:{}", weworkUserId, config.getId());
            return null;
        }

        // A usable welcome needs text or at least one attachment; a config with neither is treated
        // as unconfigured.
        if (StringUtils.isBlank(dto.getText()) && CollectionUtils.isEmpty(dto.getAttachments())) {
            log.info("{} 未配置欢迎语, configId:{}", weworkUserId, config.getId());
            return null;
        }

        // Only text and attachments are copied from the DTO into the returned Welcome.
        Welcome result = new Welcome();
        result.setText(dto.getText());
        result.setAttachments(dto.getAttachments());

        return result;
    }

    /**
     * 获取活动的活码欢迎语
     *
     * @return
     */
    private Welcome getMarketingWelcome() {
        // Uses the plan and channel stored in the context; a missing or inactive plan returns null
        // so lower-priority sources get their turn.
        ReplyContext ctx = ReplyContextUtil.get();
        Long bizId = ctx.getBizId();
        String corpId = ctx.getCorpId();
        Long planId = ctx.getPlanId();
        Long channelId = ctx.getChannelId();
        String channelNum = channelMapper.getNumById(channelId);
        if (planId == null) {
            log.warn("活码不存在或已删除");
            return null;
        }
        if (!ctx.isPlanActive()) {
            log.warn("活码当前未生效, planId:{}, planGroupId:{}", planId);
            return null;
        }
        MarketingConfig config = null;
        // A channel-specific friend-welcome config is preferred. When the channel number is blank,
        // or its lookup returns null, the plan-level config is used. For example, plan 7 with
        // channel "c1" first asks for (7, "c1") and falls back to (7) only if that returns null.
        if (StringUtils.isBlank(channelNum)) {
            config = marketingConfigService.getMarketingPlanConfig(bizId, corpId, planId, MarketingConfigType.FRIEND_WELCOME.getValue());
        } else {
            config = marketingConfigService.getMarketingPlanConfig(bizId, corpId, planId, channelNum, MarketingConfigType.FRIEND_WELCOME.getValue());
            if (config == null) {
                config = marketingConfigService.getMarketingPlanConfig(bizId, corpId, planId, MarketingConfigType.FRIEND_WELCOME.getValue());
            }
        }

        if (config == null) {
            log.info("活码未配置欢迎语, planId:{}", planId);
            return null;
        }
        String configJson = config.getConfigJson();
        if (StringUtils.isBlank(configJson)) {
            log.info("活码未配置欢迎语, planId:{}, marketingConfigId:{}", planId, config.getId());
            return null;
        }

        FriendWelcomeDto dto = null;
        try {
            // A parse failure is logged and yields null, like a missing config.
            dto = JacksonUtil.str2Obj(configJson, FriendWelcomeDto.class);
        } catch (IOException e) {
            log.info("解析好友欢迎语失败, json:{}", configJson, e);
            return null;
        }
        if (dto == null) {
            log.info("活码未配置欢迎语, planId:{}, configId:{}", planId, config.getId());
            return null;
        }

        // The same rule as the staff live code applies: text or at least one attachment must be
        // present.
        if (StringUtils.isBlank(dto.getText()) && CollectionUtils.isEmpty(dto.getAttachments())) {
            log.info("活码未配置欢迎语回复内容, planId:{}, configId:{}", planId, config.getId());
            return null;
        }

        Welcome result = new Welcome();
        result.setText(dto.getText());
        result.setAttachments(dto.getAttachments());

        return result;
    }


    /**
     * 获取企业微信名片欢迎语
     *
     * @return
     */
    private Welcome getAdQrcodeWelcome() {
        // Applies only to contacts the context marks as coming from an ad QR code. The sub task is
        // fetched by corp id and state, and a soft-deleted one counts as absent.
        ReplyContext ctx = ReplyContextUtil.get();
        String corpId = ctx.getCorpId();
        String state = ctx.getState();
        if (!ctx.isAdQrcode()) {
            return null;
        }
        QyQrcodeSubTask subTask = new QyQrcodeSubTask();
        subTask.setCorpId(corpId);
        subTask.setState(state);
        subTask = qyQrcodeSubTaskMapper.selectOne(subTask);
        if (subTask == null || subTask.getIsDeleted() == 1) {
            log.info("get ad qrcode welcome subtask is null or deleted, state: {}", state);
            return null;
        }

        String welcomeStr = subTask.getWelcomeJson();
        if (StringUtils.isBlank(welcomeStr)) {
            log.info("get ad qrcode welcome welcome is null, state: {}", state);
            return null;
        }

        Welcome welcome = null;
        try {
            // Unlike the staff and marketing sources, any parse failure here is logged at error
            // level and falls through to the null check below.
            welcome = JacksonUtil.str2Obj(welcomeStr, Welcome.class);
        } catch (Exception e) {
            log.error("解析企微名片欢迎语回复 error: ", e);
        }

        if (welcome == null) {
            return null;
        }
        if (StringUtils.isBlank(welcome.getText()) && CollectionUtils.isEmpty(welcome.getAttachments())) {
            log.info("企微名片未配置欢迎语回复内容, state:{}", state);
            return null;
        }

        //获取图片mediaId
        List<AttachmentDto> attachmentDtos = welcome.getAttachments();
        // Image attachments get their media id resolved here and stored on the DTO, and
        // newAttachment later copies it into the Image when it is not blank. Other types get their
        // ids inside newAttachment.
        if (CollectionUtils.isNotEmpty(attachmentDtos)) {
            for (AttachmentDto attachmentDto : attachmentDtos) {
                if (attachmentDto.getMsgType().equals("image")) {
                    String mediaId = materialManagerService.getMediaId(ctx.getBizId(), ctx.getCorpId(), attachmentDto.getUrl(), "image");
                    attachmentDto.setImageMediaId(mediaId);
                }
            }
        }

        return welcome;
    }

    /**
     * Maps one attachment DTO to the SDK form by msgType. Video, mini program and file types
     * return null when the material service gives a blank media id, which makes buildWelcomeMsg
     * drop them; image and link never return null. An unrecognised msgType returns an attachment
     * that carries only its type.
     */
    private Attachment newAttachment(String msgType, AttachmentDto attachmentDto) {
        /**
         * 上下文
         */
        ReplyContext ctx = ReplyContextUtil.get();
        /**
         *  商家id
         */
        Long bizId = ctx.getBizId();
        /**
         *  企业id
         */
        String corpId = ctx.getCorpId();
        Attachment attachment = new Attachment();
        attachment.setMsgType(msgType);

        //图片类型
        if ("image".equals(msgType)) {
            Image image = new Image();
            String mediaId = attachmentDto.getImageMediaId();
            // The image is still sent with its picture URL when no media id was resolved upstream.
            if (StringUtils.isNotBlank(mediaId)) {
                image.setMediaId(mediaId);
            }
            image.setPicUrl(attachmentDto.getUrl());
            attachment.setImage(image);
        } else if ("link".equals(msgType)) {
            //链接类型
            Link link = new Link();
            link.setTitle(attachmentDto.getTitle());
            link.setDesc(attachmentDto.getDesc());
            link.setPicUrl(attachmentDto.getPicUrl());
            link.setUrl(attachmentDto.getUrl());
            attachment.setLink(link);
        } else if ("video".equals(msgType)) {
            //视频类型，获取视频mediaId
            String mediaId = materialManagerService.getMediaId(bizId, corpId, attachmentDto.getUrl(), "video");

            if (StringUtils.isBlank(mediaId)) {
                return null;
            }

            Video video = new Video();
            video.setMediaId(mediaId);
            attachment.setVideo(video);
        } else if ("miniprogram".equals(msgType)) {
            //小程序类型，获取图片mediaId
            String picMediaId = materialManagerService.getMediaId(bizId, corpId, attachmentDto.getPicUrl(), "image");

            // The mini program cover is fetched from picUrl, not url, and registered as an image.
            if (StringUtils.isBlank(picMediaId)) {
                return null;
            }

            MiniProgram miniProgram = new MiniProgram();
            miniProgram.setAppId(attachmentDto.getAppId());
            miniProgram.setPage(attachmentDto.getPage());
            miniProgram.setTitle(attachmentDto.getTitle());
            miniProgram.setPicMediaId(picMediaId);
            attachment.setMiniProgram(miniProgram);
        } else if ("file".equals(msgType)) {
            // File lookups also pass the title, unlike the other media types.
            String mediaId = materialManagerService.getMediaId(bizId, corpId, attachmentDto.getUrl(), attachmentDto.getTitle(), "file");

            if (StringUtils.isBlank(mediaId)) {
                return null;
            }

            File file = new File();
            file.setMediaId(mediaId);
            attachment.setFile(file);
        }
        return attachment;
    }


    /**
     * 获取获客助手欢迎语
     *
     * @return
     */
    private Welcome getAcquisitionWelcome() {

        // Finds the share record from the state prefix. "CA_" names a click record whose share
        // record id is then loaded, and "CS_" names a share record directly. Any other state
        // leaves the record null, so null is returned.
        ReplyContext ctx = ReplyContextUtil.get();
        if (!ctx.isWeworkCustomerAcquisition()) {
            log.warn("not acquisition link addFriend");
            return null;
        }
        String state = ctx.getState();
        if (StringUtils.isBlank(state)) {
            log.warn("state is empty");
            return null;
        }

        WeworkCustomerAcquisitionShareRecord shareRecord = null;
        if (state.startsWith("CA_")) {
            // replaceAll removes every "CA_" occurrence, so "CA_1024" gives click number "1024".
            String clickNum = state.replaceAll("CA_", "");
            WeworkCustomerAcquisitionClickRecord select = new WeworkCustomerAcquisitionClickRecord();
            select.setNum(clickNum);
            WeworkCustomerAcquisitionClickRecord acquisitionClickRecord = weworkCustomerAcquisitionClickRecordMapper.selectOne(select);
            if (acquisitionClickRecord == null) {
                log.warn("clickRecord is null");
                return null;
            }
            shareRecord = weworkCustomerAcquisitionShareRecordMapper.selectByPrimaryKey(acquisitionClickRecord.getCustomerAcquisitionShareRecordId());

        } else if (state.startsWith("CS_")) {
            // Same stripping for the share prefix, for example "CS_88" gives share number "88".
            String shareNum = state.replaceAll("CS_", "");
            shareRecord = new WeworkCustomerAcquisitionShareRecord();
            shareRecord.setNum(shareNum);
            shareRecord = weworkCustomerAcquisitionShareRecordMapper.selectOne(shareRecord);
        }

        if (shareRecord == null) {
            log.warn("share record is null");
            return null;
        }
        String welcomeContent = null;
        // When fkId is null, welcomeContent stays null and no welcome is returned.
        if (shareRecord.getFkId() != null) {
            WeworkCustomerAcquisitionSharePlan sharePlan = weworkCustomerAcquisitionSharePlanMapper.selectByPrimaryKey(shareRecord.getCustomerAcquisitionSharePlanId());
            // The share plan's own welcome content is used only when its add-friend config flag is
            // exactly 1. Otherwise the content comes from the acquisition behind the share
            // record's link.
            if (sharePlan != null && sharePlan.getIsAddFriendConfigEnable() != null && sharePlan.getIsAddFriendConfigEnable() == 1) {
                welcomeContent = sharePlan.getWelcomeContent();

            } else {
                WeworkCustomerAcquisitionLink acquisitionLink = weworkCustomerAcquisitionLinkMapper.selectByPrimaryKey(shareRecord.getCustomerAcquisitionLinkId());
                // A deleted link or acquisition leaves welcomeContent null, so no welcome is sent.
                WeworkCustomerAcquisition acquisition = acquisitionLink == null ? null : weworkCustomerAcquisitionMapper.selectByPrimaryKey(acquisitionLink.getCustomerAcquisitionId());
                welcomeContent = acquisition == null ? null : acquisition.getWelcomeContent();
            }
        }


        log.info("welcome content is " + welcomeContent);

        // isEmpty, not isBlank, is used here, so whitespace-only content reaches the parser and
        // its failure yields null.
        if (StringUtils.isEmpty(welcomeContent)) {
            return null;
        }

        Welcome welcome = null;
        try {
            // A parse failure is logged and returns null; as the last source in getWelcome, that
            // means no welcome is sent.
            welcome = JacksonUtil.str2Obj(welcomeContent, Welcome.class);
        } catch (Exception e) {
            log.error("parse welcomeContent error: ", e);
        }
        return welcome;
    }
}
