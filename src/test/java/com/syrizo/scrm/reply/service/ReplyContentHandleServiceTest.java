/*
 * Checks how ReplyContentHandleService turns stored reply content into messages and fills in media
 * ids. Plain text that is not a JSON array is expected to become one text message, null to become
 * an empty list, and a JSON array to become one message per element, in order. handleMsgMediaId
 * then runs after an upload row for the image's URL has been inserted. The image message must take
 * that row's media id, and the text message must keep null.
 */
package com.syrizo.scrm.reply.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.dto.jsmsg.UniformMsgDto;
import com.syrizo.scrm.common.service.impl.CustomerCenterServiceImplTest;
import com.syrizo.scrm.dal.material.entity.WeworkUploadMaterial;
import com.syrizo.scrm.dal.material.mapper.WeworkUploadMaterialMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The stored content of a reply read back as messages, and the media ids its files are sent with. */
@SpringBootTest(classes = Main.class)
class ReplyContentHandleServiceTest {
    @Autowired ReplyContentHandleService service;
    @Autowired WeworkUploadMaterialMapper uploadMapper;

    @Test
    void contentIsReadAsMessagesAndFilesGetTheirUploadedMediaId() {
        List<UniformMsgDto> old = service.getMsgList("旧的纯文本话术");
        assertEquals(1, old.size());
        assertEquals("text", old.get(0).getMsgType());
        assertEquals("旧的纯文本话术", old.get(0).getContent());
        assertEquals(Collections.emptyList(), service.getMsgList(null));

        // The uid makes both the file URL and corpId unique to this run, so the upload lookup
        // cannot hit another test's row.
        String uid = CustomerCenterServiceImplTest.uid(), url = "http://files/" + uid + ".png", corpId = "wwrc" + uid;
        List<UniformMsgDto> msgs = service.getMsgList("[{\"msgType\":\"image\",\"file\":{\"fileUrl\":\"" + url
                + "\"}},{\"msgType\":\"text\",\"content\":\"hi\"}]");
        WeworkUploadMaterial upload = new WeworkUploadMaterial();
        upload.setBizId(1L);
        upload.setCorpId(corpId);
        upload.setFileUrl(url);
        upload.setType("image");
        upload.setMediaId("media" + uid);
        // The expiry is one day (86,400,000 ms) after the insert, so it lies in the future when
        // handleMsgMediaId runs.
        upload.setExpireTime(new Date(System.currentTimeMillis() + 86_400_000L));
        upload.setIsDeleted(0);
        uploadMapper.insertSelective(upload);
        service.handleMsgMediaId(1L, corpId, msgs);
        assertEquals(Arrays.asList("media" + uid, null), Arrays.asList(msgs.get(0).getMediaId(), msgs.get(1).getMediaId()));
    }
}
