/* Stand-in for the maker's VIP id-translation service (outside code): gives contacts and group chats a numeric id, computed from the corp and the WeChat Work id; contacts' ids are kept in vip_wework_contact_digit_id, chats' in memory. */
package cn.mirevo.scrm.vip.service;

import com.syrizo.scrm.dal.vip.entity.VipWeworkContact;
import com.syrizo.scrm.dal.vip.entity.VipWeworkContactDigitId;
import com.syrizo.scrm.dal.vip.entity.VipWeworkReportChatRoom;
import com.syrizo.scrm.dal.vip.mapper.VipWeworkContactDigitIdMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkChatRoom;
import com.syrizo.scrm.dal.wework.entity.WeworkContactRelation;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class IdTranslateServiceImpl implements IdTranslateService {

    @Autowired
    private VipWeworkContactDigitIdMapper digitIdMapper;

    /** corpId/chatRoomId to the chat's numeric id. */
    private final Map<String, String> chatDigitIds = new ConcurrentHashMap<>();
    /** VIP-reported contacts and chats handed in, oldest first. */
    private final List<Object> reported = new CopyOnWriteArrayList<>();

    /** Stores the contact's numeric id once; toId is the external contact. */
    @Override
    public void addDescription(String corpId, String externalUserId, String toId) {
        if (corpId == null || toId == null) {
            throw new IllegalArgumentException("corpId and contact id are required");
        }
        synchronized (this) {
            if (digitIdMapper.selectByContactId(corpId, toId) != null) {
                return;
            }
            VipWeworkContactDigitId row = new VipWeworkContactDigitId();
            row.setCorpId(corpId);
            row.setContactId(toId);
            row.setDigitId(digitId(corpId + "/" + toId));
            row.setCreateTime(new Date());
            digitIdMapper.insertSelective(row);
        }
    }

    @Override
    public void addDescription(WeworkContactRelation relation) {
        addDescription(relation.getCorpId(), relation.getWeworkUserId(), relation.getContactId());
    }

    @Override
    public void matchVipContact(VipWeworkContact vipWeworkContact) {
        reported.add(vipWeworkContact);
    }

    @Override
    public String matchChatRoomDigitId(Long corpId, String chatRoomId, String phone) {
        String key = corpId + "/" + chatRoomId;
        return chatDigitIds.computeIfAbsent(key, IdTranslateServiceImpl::digitId);
    }

    @Override
    public String matchChatRoomDigitId(WeworkChatRoom chatRoom) {
        String key = chatRoom.getCorpId() + "/" + chatRoom.getWeworkRoomId();
        return chatDigitIds.computeIfAbsent(key, IdTranslateServiceImpl::digitId);
    }

    @Override
    public void matchVipChatRoom(VipWeworkReportChatRoom vipWeworkReportChatRoom) {
        reported.add(vipWeworkReportChatRoom);
    }

    /** A 16-digit number from the SHA-256 of the key. */
    static String digitId(String key) {
        try {
            byte[] h = MessageDigest.getInstance("SHA-256").digest(key.getBytes(StandardCharsets.UTF_8));
            BigInteger n = new BigInteger(1, h).mod(BigInteger.TEN.pow(15));
            return String.valueOf(BigInteger.TEN.pow(15).add(n));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
