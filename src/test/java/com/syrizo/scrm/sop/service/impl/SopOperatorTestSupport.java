package com.syrizo.scrm.sop.service.impl;

import cn.mirevo.customer.center.service.CcCustomerNumService;
import cn.mirevo.customer.center.service.CustomerCenterStore;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.common.enums.OperatorResultCustomerType;
import com.syrizo.scrm.common.enums.OperatorResultStatus;
import com.syrizo.scrm.dal.marketing.entity.SopCalTask;
import com.syrizo.scrm.dal.marketing.entity.SopCondition;
import com.syrizo.scrm.dal.marketing.entity.SopUser;
import com.syrizo.scrm.dal.marketing.mapper.SopCalTaskMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopConditionMapper;
import com.syrizo.scrm.dal.marketing.mapper.SopUserMapper;
import com.syrizo.scrm.dal.permission.entity.User;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;
import com.syrizo.scrm.dal.wework.entity.WeworkCorp;
import com.syrizo.scrm.dal.wework.entity.WeworkUser;
import com.syrizo.scrm.dal.wework.mapper.WeworkCorpMapper;
import com.syrizo.scrm.dal.wework.mapper.WeworkUserMapper;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;
import java.util.function.Predicate;
import java.util.function.Supplier;
import org.junit.jupiter.api.BeforeEach;
import org.springframework.beans.factory.annotation.Autowired;

/**
 * For the SOP calculation tests: a business with its corp (not authorized, so jobs over authorized corps skip it),
 * users with their members, one SOP stage (random ids, no rows) with its users and conditions, and customers of the
 * customer centre with the tags members put on them.
 */
public abstract class SopOperatorTestSupport {
    @Autowired protected BusinessCustomerMapper businessCustomerMapper;
    @Autowired protected WeworkCorpMapper weworkCorpMapper;
    @Autowired protected UserMapper userMapper;
    @Autowired protected WeworkUserMapper weworkUserMapper;
    @Autowired protected SopConditionMapper sopConditionMapper;
    @Autowired protected SopUserMapper sopUserMapper;
    @Autowired protected CcCustomerNumService ccCustomerNumService;
    @Autowired protected CustomerCenterStore store;
    @Autowired protected SopCalTaskMapper taskMapper;

    protected Long bizId;
    protected String corpId;
    protected WeworkCorp corp;
    protected Long sopId;
    protected Long contentId;
    /** The member of each user made here, by user id. */
    protected final Map<Long, WeworkUser> members = new HashMap<>();

    /**
     * 12 hex characters from a random UUID keep every name unique across runs that share one
     * database.
     */
    protected static String uid() {
        return UUID.randomUUID().toString().replace("-", "").substring(0, 12);
    }

    @BeforeEach
    void business() {
        BusinessCustomer b = new BusinessCustomer();
        b.setCorpId("wwsop" + uid());
        b.setIsDeleted(0);
        businessCustomerMapper.insertSelective(b);
        bizId = b.getId();
        corpId = b.getCorpId();
        corp = new WeworkCorp();
        corp.setBizId(bizId);
        corp.setCorpId(corpId);
        // isAuth 0 keeps this corp out of jobs that run over authorized corps, so they never touch
        // its rows.
        corp.setIsAuth(0);
        corp.setIsNewDkf(0);
        corp.setIsDeleted(0);
        weworkCorpMapper.insertSelective(corp);
        // Random 13-digit ids in [1e12, 9e12) with no sop or content rows behind them. Only
        // conditions, SOP users and tasks refer to them, and a clash with real ids is unlikely.
        sopId = ThreadLocalRandom.current().nextLong(1_000_000_000_000L, 9_000_000_000_000L);
        contentId = ThreadLocalRandom.current().nextLong(1_000_000_000_000L, 9_000_000_000_000L);
    }

    /** A user of the business and its member (number, digit id); the member's wework user id is user.weworkUserId. */
    protected User user(String name) {
        WeworkUser w = new WeworkUser();
        w.setBizId(bizId);
        w.setCorpId(corpId);
        w.setWeworkUserId(name + "-" + uid());
        w.setNum("wu" + uid());
        w.setWeworkDigitId("d" + uid());
        w.setName(name);
        w.setStatus(1);
        w.setEnableQrcode(0);
        w.setIsDeleted(0);
        weworkUserMapper.insertSelective(w);
        User u = new User();
        u.setBizId(bizId);
        u.setCorpId(corpId);
        u.setName(name);
        u.setWeworkUserId(w.getWeworkUserId());
        u.setWeworkUserNum(w.getNum());
        u.setEnabled(1);
        u.setIsDeleted(0);
        userMapper.insertSelective(u);
        // Keeps each user's member so tests can reach its wework fields by user id.
        members.put(u.getId(), w);
        return u;
    }

    protected void inSop(User... users) {
        Arrays.stream(users).forEach(u -> {
            SopUser s = new SopUser();
            s.setBizId(bizId);
            s.setSopId(sopId);
            s.setUserId(u.getId());
            s.setIsDeleted(0);
            sopUserMapper.insertSelective(s);
        });
    }

    /** A condition of the stage; param is the JSON of the condition's param. */
    protected SopCondition condition(String type, int op, String param) {
        SopCondition c = new SopCondition();
        c.setBizId(bizId);
        c.setSopId(sopId);
        c.setSopContentId(contentId);
        c.setConditionType(type);
        c.setConditionOp(op);
        // A null param gives null content. Otherwise the param is wrapped, for example "[]"
        // becomes {"param":[]}.
        c.setConditionContent(param == null ? null : "{\"param\":" + param + "}");
        c.setCreateTime(new Date());
        c.setIsDeleted(0);
        sopConditionMapper.insertSelective(c);
        return c;
    }

    /** What get answers once done holds for it (asked again for up to 15 seconds), else its last answer. */
    protected static <T> T await(Supplier<T> get, Predicate<T> done) {
        T last = get.get();
        // Up to 150 tries 100 ms apart, 15 seconds in all. The last answer is returned even if
        // done never held, so the caller's assertion reports it.
        for (int i = 0; i < 150 && !done.test(last); i++) {
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                // Restores the interrupt flag, and the polling goes on.
                Thread.currentThread().interrupt();
            }
            last = get.get();
        }
        return last;
    }

    /** A wework customer of the business in the customer centre (its number), tagged by the user's member. */
    protected String customer(User tagger, String... tagIds) {
        // Each call makes a new customer number from a new random wework contact id.
        String num = ccCustomerNumService.getCustomerNumByWeworkContactId(bizId, "wm" + uid(), null);
        if (tagger != null) {
            // Tags are put under the tagger's wework user number. A null tagger leaves the
            // customer untagged.
            store.customer(bizId, num).setTags(tagger.getWeworkUserNum(), Arrays.asList(tagIds), null, false);
        }
        return num;
    }

    /** A calculation task of the stage for customer numbers, in this status. */
    protected SopCalTask task(OperatorResultStatus status) {
        SopCalTask t = new SopCalTask();
        t.setBizId(bizId);
        t.setSopContentId(contentId);
        t.setTaskStatus(status.getStatus());
        // A random result request id, so queryStatus can find this task by it.
        t.setResultRequestId("task" + uid());
        t.setWantedResultType(OperatorResultCustomerType.CUSTOMER_NUM.getType());
        t.setIsDeleted(false);
        t.setCreateTime(new Date());
        taskMapper.insertSelective(t);
        return t;
    }
}
