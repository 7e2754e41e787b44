/* Stand-in for the official-account SDK's fan media upload (outside code): media messages are marked synced in place, no file store is kept. */
package cn.mirevo.scrm.weixin.material.service;

import cn.mirevo.scrm.weixin.enums.MsgSyncStatus;
import cn.mirevo.scrm.weixin.message.dto.MsgData;
import com.syrizo.scrm.dal.official.base.entity.OfficialAccountMessage;
import java.util.Arrays;
import java.util.List;
import org.springframework.stereotype.Service;

@Service
public class FansMediaUploadService {
    private static final List<String> MEDIA_TYPES = Arrays.asList("image", "voice", "video", "shortvideo");

    public boolean needSync(String msgType) {
        return MEDIA_TYPES.contains(msgType);
    }

    public void asyncUpload(OfficialAccountMessage message, MsgData msgData) {
        message.setSyncStatus(msgData.getMediaId() != null ? MsgSyncStatus.SUCCESS.getValue() : MsgSyncStatus.FAIL.getValue());
    }
}
