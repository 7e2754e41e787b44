/*
 * Stores one sensitive-word group with one word for WEWORK_USER senders and one enabled behavior
 * setting for WEWORK_CONTACT senders under a random business, then loads them into CorpWordTree.
 * The rows must exist before resetBizSensitiveWords and resetBizSensitiveBehavior run, since the
 * matching and behavior checks are made after these resets. The asserts check that matches are
 * split by sender type and that behavior checks hold only for the sender type configured.
 */
package com.syrizo.scrm.chat.check;

import static org.junit.jupiter.api.Assertions.*;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.enums.QualityBehaviorType;
import com.syrizo.scrm.common.enums.QualitySenderType;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckBehaviorSetting;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWordGroup;
import com.syrizo.scrm.dal.qualitycheck.entity.QualityCheckWords;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckBehaviorSettingMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordGroupMapper;
import com.syrizo.scrm.dal.qualitycheck.mapper.QualityCheckWordsMapper;
import java.util.Date;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

@SpringBootTest(classes = Main.class)
class CorpWordTreeTest {
    @Autowired
    private CorpWordTree corpWordTree;
    @Autowired
    private QualityCheckWordGroupMapper groupMapper;
    @Autowired
    private QualityCheckWordsMapper wordsMapper;
    @Autowired
    private QualityCheckBehaviorSettingMapper behaviorMapper;

    @Test
    void resetLoadsWordsPerSenderAndBehaviors() {
        // A random business id between one and nine billion keeps this test's words from mixing
        // with another business in the tree.
        long bizId = ThreadLocalRandom.current().nextLong(1_000_000_000L, 9_000_000_000L);
        String corpId = "cwt" + UUID.randomUUID().toString().substring(0, 8);
        QualityCheckWordGroup group = new QualityCheckWordGroup();
        group.setNum(UUID.randomUUID().toString().substring(0, 16));
        group.setBizId(bizId);
        group.setCorpId(corpId);
        // The sample text below holds both this group name and the word, and two matches are
        // expected, so the group name is matched along with its words.
        group.setGroupName("退款");
        group.setSenderType(QualitySenderType.WEWORK_USER.getType());
        group.setVisibleType(0);
        group.setCreateTime(new Date());
        group.setIsDeleted(0);
        groupMapper.insertSelective(group);
        QualityCheckWords word = new QualityCheckWords();
        word.setBizId(bizId);
        word.setCorpId(corpId);
        // The group's id is read back after insertSelective and links the word to its group.
        word.setGroupId(group.getId());
        word.setWord("投诉");
        word.setCreateTime(new Date());
        word.setIsDeleted(0L);
        wordsMapper.insertSelective(word);
        QualityCheckBehaviorSetting setting = new QualityCheckBehaviorSetting();
        setting.setBizId(bizId);
        setting.setCorpId(corpId);
        setting.setSenderType(QualitySenderType.WEWORK_CONTACT.getType());
        setting.setCheckValue(QualityBehaviorType.DEL_CONTACT.getType());
        // A check status of 1 marks the behavior as checked.
        setting.setCheckStatus(1);
        setting.setIsDeleted(0);
        behaviorMapper.insertSelective(setting);

        corpWordTree.resetBizSensitiveWords(bizId, corpId);
        corpWordTree.resetBizSensitiveBehavior(bizId, corpId);

        MatchedResult result = corpWordTree.matchSensitiveWord(bizId, QualitySenderType.WEWORK_USER, "我要投诉你们,还要退款");
        assertNotNull(result);
        assertEquals(2, result.getMatchedWordList().size());
        // Each matched word lists the groups it came from; the first one must be the group stored
        // above.
        assertEquals(group.getId(), result.getMatchedWordList().get(0).getTypes().iterator().next().getGroupId());
        // a user's word group does not check what a contact says
        assertNull(corpWordTree.matchSensitiveWord(bizId, QualitySenderType.WEWORK_CONTACT, "投诉"));
        assertNull(corpWordTree.matchSensitiveWord(bizId, QualitySenderType.WEWORK_USER, "你好"));
        assertTrue(corpWordTree.isCheckBehavior(bizId, QualitySenderType.WEWORK_CONTACT, QualityBehaviorType.DEL_CONTACT));
        // The behavior was configured for contacts only, so the same behavior for a user is not
        // checked.
        assertFalse(corpWordTree.isCheckBehavior(bizId, QualitySenderType.WEWORK_USER, QualityBehaviorType.DEL_CONTACT));
    }
}
