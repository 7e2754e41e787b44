/*
 * An integration test that runs ScrmBizService against real database rows. pkg() inserts a Package
 * with a given systemId, and biz() inserts a BusinessCustomer whose pkgIds text lists package ids.
 * The tests then read each business back through the service's lookups by id, corpId and num.
 * Fresh UUID-based corpId and num values keep each run's rows apart from earlier ones. The tests
 * pin how packages of systems 2 and 3 set the CRM and trade flags, and how deleted, missing, null
 * and empty inputs are answered.
 */
package com.syrizo.scrm.biz.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.ScrmBizService;
import com.syrizo.scrm.common.service.dto.resp.BizSimpleDto;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;
import com.syrizo.scrm.dal.system.entity.Package;
import com.syrizo.scrm.dal.system.mapper.PackageMapper;
import java.util.Arrays;
import java.util.Collections;
import java.util.UUID;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** ScrmBizServiceImpl reads businesses and, from their packages' systems, whether CRM and trade are open. */
@SpringBootTest(classes = Main.class)
class ScrmBizServiceImplTest {
    @Autowired ScrmBizService scrmBizService;
    @Autowired BusinessCustomerMapper businessCustomerMapper;
    @Autowired PackageMapper packageMapper;

    /** A package of the given system (SystemTypeEnum value). */
    Long pkg(long systemId) {
        Package p = new Package();
        p.setName("pkg" + systemId);
        p.setSystemId(systemId);
        // The id is read back right after insertSelective, so the mapper must write the generated
        // key into p.
        packageMapper.insertSelective(p);
        return p.getId();
    }

    /** A business with the given package ids text and deleted flag. */
    BusinessCustomer biz(String pkgIds, int deleted) {
        BusinessCustomer b = new BusinessCustomer();
        // The dashes are stripped so one 32-character hex token suffixes corpId, num and name
        // alike.
        String u = UUID.randomUUID().toString().replace("-", "");
        b.setCorpId("wwbiz" + u);
        b.setNum("n" + u);
        b.setName("biz " + u);
        b.setPkgIds(pkgIds);
        // The deleted flag is stored as given: 0 keeps the business in getAll, and 1 hides it, as
        // the second test checks.
        b.setIsDeleted(deleted);
        businessCustomerMapper.insertSelective(b);
        return b;
    }

    @Test
    void readsBusinessAndItsSystems() {
        // The pkgIds text looks like "17,abc,18": a system-2 package id, a non-numeric token and a
        // system-3 package id. Both flags must still read 1, so the junk token cannot break the
        // parse.
        BusinessCustomer b = biz(pkg(2) + ",abc," + pkg(3), 0);
        BizSimpleDto dto = scrmBizService.getByCorpId(b.getCorpId());
        assertEquals(b.getId(), dto.getId());
        assertEquals(b.getNum(), dto.getNum());
        assertEquals(1, dto.getIsOpenCrm());
        assertEquals(1, dto.getIsOpenTrade());
        assertEquals(b.getId(), scrmBizService.getByNum(b.getNum()).getId());
        assertEquals(b.getNum(), scrmBizService.getBizNumByCorpId(b.getCorpId()));
        assertEquals(b.getCorpId(), scrmBizService.getCorpIdByNum(b.getNum()));
        assertTrue(scrmBizService.isOpenCrm(b.getId()));
        // The id -1 has no row, so the map holds only the real business and no entry for the
        // unknown id.
        assertEquals(Collections.singletonMap(b.getId(), b.getCorpId()), scrmBizService.getCorpIdsByIds(Arrays.asList(b.getId(), -1L)));
        assertTrue(scrmBizService.queryAllBizIds().contains(b.getId()));
    }

    @Test
    void closedSystemsAndMissingRows() {
        BusinessCustomer trade = biz(String.valueOf(pkg(3)), 0);
        // A null pkgIds with isDeleted 1 gives a business with no packages that getAll must skip.
        BusinessCustomer none = biz(null, 1);
        // Trade only: CRM stays closed and reads 0, as do both flags of a business without packages.
        assertFalse(scrmBizService.isOpenCrm(trade.getId()));
        assertEquals(0, scrmBizService.getById(trade.getId()).getIsOpenCrm());
        assertEquals(0, scrmBizService.getById(none.getId()).getIsOpenTrade());
        assertFalse(scrmBizService.isOpenCrm(none.getId()));
        // A null id and a 0 id are both answered false rather than throwing.
        assertFalse(scrmBizService.isOpenCrm(null));
        assertFalse(scrmBizService.isOpenCrm(0L));
        // getAll keeps undeleted businesses only.
        assertTrue(scrmBizService.getAll().stream().anyMatch(d -> d.getId().equals(trade.getId())));
        assertFalse(scrmBizService.getAll().stream().anyMatch(d -> d.getId().equals(none.getId())));
        // The random suffix ensures no row has this corpId, so null is expected.
        assertNull(scrmBizService.getByCorpId("wwnobody" + UUID.randomUUID()));
        assertNull(scrmBizService.getById(null));
        // An empty id list yields an empty map.
        assertTrue(scrmBizService.getCorpIdsByIds(Collections.emptyList()).isEmpty());
    }
}
