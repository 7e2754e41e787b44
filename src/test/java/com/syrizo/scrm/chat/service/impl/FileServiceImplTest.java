/*
 * Exercises FileService with the business's archive secret and private key seeded before each
 * test. handleMsgFile turns media messages into WeworkFile rows, starting at status 0.
 * handleNeedToOssFile works through the status-0 rows in the background: a fetched upload ends at
 * 1, a file the archive can't return ends at -1, and a row whose md5 matches an earlier stored
 * file reuses that address. handleNeedSyncToEsFile then writes stored addresses into messages
 * already in the index and moves those rows to 3. convertToUrlFromSdkField does the fetch-or-reuse
 * step for one file described by JSON.
 */
package com.syrizo.scrm.chat.service.impl;

import static com.syrizo.scrm.chat.service.impl.ConversationServiceImplTest.archive;
import static com.syrizo.scrm.chat.service.impl.ConversationServiceImplTest.msg;
import static com.syrizo.scrm.wework.contact.service.impl.ExportTestSupport.download;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import cn.mirevo.wework.sdk.api.chat.ChatApi;
import cn.mirevo.wework.sdk.entity.chat.ChatMsg;
import cn.mirevo.wework.sdk.entity.chat.msg.Image;
import cn.mirevo.wework.sdk.entity.chat.msg.Voice;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.chat.dto.SdkFieldToUrlReq;
import com.syrizo.scrm.chat.service.FileService;
import com.syrizo.scrm.common.utils.AutoCreateIndexUtil;
import com.syrizo.scrm.dal.chat.entity.WeworkChatPrivateKey;
import com.syrizo.scrm.dal.chat.entity.WeworkChatSecret;
import com.syrizo.scrm.dal.chat.entity.WeworkFile;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatPrivateKeyMapper;
import com.syrizo.scrm.dal.chat.mapper.WeworkChatSecretMapper;
import com.syrizo.scrm.dal.chat.mapper.WeworkFileMapper;
import com.syrizo.scrm.wework.contact.service.impl.ContactTestSupport;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Date;
import java.util.Map;
import org.elasticsearch.action.get.GetRequest;
import org.elasticsearch.client.RequestOptions;
import org.elasticsearch.client.RestHighLevelClient;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** FileServiceImpl: the files of archived messages, recorded, copied from the archive to object storage, and written into the message index. */
@SpringBootTest(classes = Main.class)
class FileServiceImplTest extends ContactTestSupport {
    @Autowired FileService service;
    @Autowired WeworkFileMapper fileMapper;
    @Autowired WeworkChatSecretMapper secretMapper;
    @Autowired WeworkChatPrivateKeyMapper keyMapper;
    @Autowired RestHighLevelClient es;
    @Autowired AutoCreateIndexUtil indexUtil;

    /**
     * Whole second a minute ago, so the row's msgTime round-trips to exactly t and the index named
     * from new Date(t) is the one archive writes to.
     */
    final long t = System.currentTimeMillis() / 1000 * 1000 - 60_000;

    /** The business's chat archive is set up (secret and key), so its files can be fetched. */
    @BeforeEach
    void archiveConfig() {
        WeworkChatSecret s = new WeworkChatSecret();
        s.setBizId(biz.getId());
        s.setCorpId(corpId);
        s.setSecret("chat-secret-" + uid());
        secretMapper.insertSelective(s);
        WeworkChatPrivateKey k = new WeworkChatPrivateKey();
        k.setBizId(biz.getId());
        k.setCorpId(corpId);
        k.setVersion(1);
        k.setPrivateKey("private-key-" + uid());
        k.setIsDeleted(0);
        keyMapper.insertSelective(k);
    }

    /**
     * Image message from the member to a fresh contact at time t with file size 3; sdkfileid and
     * md5 may be null.
     */
    ChatMsg image(String sdkfileid, String md5) {
        ChatMsg m = msg(corpId, biz.getId(), "external-" + uid(), t, "image", null, me.getWeworkUserId(), null, "wm" + uid());
        Image i = new Image();
        i.setSdkfileid(sdkfileid);
        i.setMd5sum(md5);
        i.setFileSize(3L);
        m.setImage(i);
        return m;
    }

    @Test
    void mediaMessagesAreRecordedOnce() {
        ChatMsg img = image("sdk-" + uid(), "md5-" + uid());
        service.handleMsgFile(img);
        // Same message a second time, to show it yields no second row.
        service.handleMsgFile(img);
        ChatMsg voice = msg(corpId, biz.getId(), "external-" + uid(), t, "voice", null, me.getWeworkUserId(), null, "wm" + uid());
        Voice v = new Voice();
        v.setSdkfileid("sdk-" + uid());
        v.setMd5sum("md5-" + uid());
        v.setVoiceSize(9);
        v.setPlayLength(4);
        voice.setVoice(v);
        service.handleMsgFile(voice);
        ChatMsg text = msg(corpId, biz.getId(), "external-" + uid(), t, "text", "hi", me.getWeworkUserId(), null, "wm" + uid());
        ChatMsg bare = image(null, null);
        bare.setImage(null);
        ChatMsg recalled = image("sdk-" + uid(), "md5-" + uid());
        recalled.setAction("recall");
        // bare has no image payload and recalled has action recall; neither of them, nor the text,
        // is expected to produce a row.
        Arrays.asList(text, bare, recalled).forEach(service::handleMsgFile);

        WeworkFile probe = new WeworkFile();
        probe.setBizId(biz.getId());
        // Only img and voice count: the repeat, text, bare and recalled add nothing. Counting by
        // bizId limits this to the test's own business.
        assertEquals(2, fileMapper.selectCount(probe));
        WeworkFile f = fileMapper.queryByMsgId(img.getMsgId());
        // A new row is pending (status 0), keeps the sdkfileid as mediaData and takes the
        // message's time.
        assertEquals(Arrays.asList("image", img.getImage().getSdkfileid(), img.getImage().getMd5sum(), 3L, 0, t),
                Arrays.asList(f.getType(), f.getMediaData(), f.getMd5(), f.getFileSize(), f.getStatus(), f.getMsgTime().getTime()));
        WeworkFile fv = fileMapper.queryByMsgId(voice.getMsgId());
        // Voice rows take the amr extension, playLength as duration and voiceSize as file size.
        assertEquals(Arrays.asList("amr", 4, 9L), Arrays.asList(fv.getFileExt(), fv.getDuration(), fv.getFileSize()));

        // A voice file already made mp3 answers that mp3; an unknown message nothing.
        fv.setTranscodeFileUrl("http://files/" + uid() + ".mp3");
        fileMapper.updateByPrimaryKeySelective(fv);
        // With a transcoded address already stored, the call answers it as is.
        assertEquals(fv.getTranscodeFileUrl(), service.manualConvertAmr2Mp3(voice.getMsgId(), 1));
        assertNull(service.manualConvertAmr2Mp3("none-" + uid(), 1));
    }

    @Test
    void pendingFilesGoToStorageAndThenIntoTheMessageIndex() throws Exception {
        // Unique bytes, so the download can only match if this message's own media was fetched.
        byte[] content = ("content " + uid()).getBytes(StandardCharsets.UTF_8);
        ChatMsg stored = image("sdk-" + uid(), "md5-" + uid());
        // Registers the bytes under the sdkfileid so the archive can return them; missing gets no
        // such entry.
        ChatApi.addMedia(stored.getImage().getSdkfileid(), content);
        ChatMsg missing = image("sdk-" + uid(), "md5-" + uid());
        // The same file (md5) the business stored before is not fetched again.
        WeworkFile before = file(image("sdk-" + uid(), "md5-" + uid()), 3);
        before.setFileUrl("http://files/" + uid());
        fileMapper.updateByPrimaryKeySelective(before);
        // A different sdkfileid sharing before's md5 and with no media registered, so it can only
        // succeed by reuse.
        ChatMsg again = image("sdk-" + uid(), before.getMd5());
        // All three are forced to pending, the state handleNeedToOssFile picks up.
        file(stored, 0);
        file(missing, 0);
        file(again, 0);

        // The upload runs in the background, so the loop polls every 200 ms until no row is
        // pending or 20 s pass.
        service.handleNeedToOssFile();
        long deadline = System.currentTimeMillis() + 20_000;
        while (status(missing) == 0 || status(stored) == 0 || status(again) == 0) {
            // Fails with this message once the deadline is reached while a row is still 0.
            assertEquals(true, System.currentTimeMillis() < deadline, "files still pending");
            Thread.sleep(200);
        }
        WeworkFile done = fileMapper.queryByMsgId(stored.getMsgId());
        assertEquals(1, done.getStatus());
        assertArrayEquals(content, download(done.getFileUrl()));
        // The file the archive can't return ends at -1.
        assertEquals(-1, status(missing));
        // again is marked done with before's stored address.
        assertEquals(Arrays.asList(1, before.getFileUrl()), Arrays.asList(status(again), fileMapper.queryByMsgId(again.getMsgId()).getFileUrl()));

        // Stored files whose message is in the index get their address there; the others wait for it.
        archive(es, indexUtil, stored);
        service.handleNeedSyncToEsFile();
        // stored moves to 3 now that its message is indexed; again stays at 1 because its message
        // was never archived.
        assertEquals(Arrays.asList(3, 1), Arrays.asList(status(stored), status(again)));
        // The document lives in the index named for the message's date, under type doc, with msgId
        // as its id.
        Map<String, Object> doc = es.get(new GetRequest(indexUtil.getIndexName(new Date(t)), "doc", stored.getMsgId()), RequestOptions.DEFAULT)
                .getSourceAsMap();
        assertEquals(done.getFileUrl(), doc.get("fileUrl"));
    }

    @Test
    void aFileOfAMixedMessageBecomesAnAddress() throws Exception {
        byte[] content = ("mixed " + uid()).getBytes(StandardCharsets.UTF_8);
        String sdk = "sdk-" + uid(), md5 = "md5-" + uid();
        ChatApi.addMedia(sdk, content);
        SdkFieldToUrlReq req = new SdkFieldToUrlReq();
        req.setMsgId("mixed-" + uid());
        req.setType("image");
        // Content mirrors an image payload: sdkfileid, md5sum and filesize.
        req.setContent("{\"sdkfileid\":\"" + sdk + "\",\"md5sum\":\"" + md5 + "\",\"filesize\":7}");
        String url = service.convertToUrlFromSdkField(req);
        assertArrayEquals(content, download(url));
        // The same md5 answers the stored address without fetching; a file the archive lacks, nothing.
        req.setContent("{\"sdkfileid\":\"sdk-none\",\"md5sum\":\"" + md5 + "\",\"filesize\":7}");
        assertEquals(url, service.convertToUrlFromSdkField(req));
        req.setContent("{\"sdkfileid\":\"sdk-none\",\"md5sum\":\"md5-" + uid() + "\",\"filesize\":7}");
        assertNull(service.convertToUrlFromSdkField(req));
        req.setContent(null);
        // Null content is refused outright rather than answered with null.
        assertThrows(IllegalArgumentException.class, () -> service.convertToUrlFromSdkField(req));
    }

    /**
     * Records m through the service, then overrides the status the service set and returns the
     * updated row.
     */
    WeworkFile file(ChatMsg m, int status) {
        service.handleMsgFile(m);
        WeworkFile f = fileMapper.queryByMsgId(m.getMsgId());
        f.setStatus(status);
        fileMapper.updateByPrimaryKeySelective(f);
        return f;
    }

    /**
     * Reads the row afresh on each call, so the polling loop sees background updates.
     */
    int status(ChatMsg m) {
        return fileMapper.queryByMsgId(m.getMsgId()).getStatus();
    }
}
