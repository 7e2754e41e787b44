/*
 * Exercises the app-centre service through the Spring context of Main, starting from the merchant,
 * the logged-in user and the staff session that AppCenterTestBase sets up before each test. Each
 * test builds its own types, packages and apps with uid-suffixed or random names, so name filters
 * and lookups pick out only that test's rows. The tests follow an app's life: CS adds a type and
 * an app and releases it, a merchant opens it through appBind, bindApp or a passed review, and CS
 * opens or closes bindings through appBinding. Results are read back through mappers and the
 * service's list methods, and the merchant's pkgIds column is checked after each open or close.
 */
package com.syrizo.scrm.app.center.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.app.center.dto.req.AppAddReqDto;
import com.syrizo.scrm.app.center.dto.req.AppAddReviewReqDto;
import com.syrizo.scrm.app.center.dto.req.AppBindListReqDto;
import com.syrizo.scrm.app.center.dto.req.AppCenterReqDto;
import com.syrizo.scrm.app.center.dto.req.AppListReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReleaseReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewBaseDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewListReqDto;
import com.syrizo.scrm.app.center.dto.req.AppReviewReqDto;
import com.syrizo.scrm.app.center.dto.req.AppTypeBaseDto;
import com.syrizo.scrm.app.center.dto.resp.AppBindRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppInfoRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppPkgRespDto;
import com.syrizo.scrm.app.center.dto.resp.AppReviewRespDto;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.dal.app.entity.App;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.entity.AppReview;
import com.syrizo.scrm.dal.app.mapper.AppReviewMapper;
import com.syrizo.scrm.dal.call.entity.CallMember;
import com.syrizo.scrm.dal.call.mapper.CallMemberMapper;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import com.syrizo.scrm.dal.sms.mapper.PartnerInfoMapper;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** The app centre: app types and apps kept by CS, merchants opening apps themselves or through a review. */
@SpringBootTest(classes = Main.class)
class AppCenterServiceImplTest extends AppCenterTestBase {
    /**
     * reviewMapper reads reviews back by their num or by corp and app; the call member and partner
     * mappers insert the rows that the call-app test needs.
     */
    @Autowired AppReviewMapper reviewMapper;
    @Autowired CallMemberMapper callMemberMapper;
    @Autowired PartnerInfoMapper partnerInfoMapper;

    @Test
    void typesAndAppsAreKeptReleasedAndListed() {
        AppTypeBaseDto type = new AppTypeBaseDto();
        type.setName("type-" + uid);
        // appTypeAdd returns the new type's number as a String, and appTypeList reports that
        // number as the id, so the check matches id and name together.
        String typeNum = appCenterService.appTypeAdd(type);
        assertTrue(appCenterService.appTypeList().stream().anyMatch(t -> t.getId().equals(typeNum) && t.getName().equals(type.getName())));
        // A second add with the same name is refused with IllegalArgumentException.
        assertEquals("分类名称不能重复", assertThrows(IllegalArgumentException.class, () -> appCenterService.appTypeAdd(type)).getMessage());

        Long pkgId = pkg(0);
        AppAddReqDto add = new AppAddReqDto();
        add.setName("app-" + uid);
        add.setCode("demo");
        add.setTypeId(typeNum);
        add.setMode(1);
        add.setPkgId(pkgId);
        // appAddOrMod returns nothing that is used here, so the new app is found by its unique
        // name; a new app starts unreleased, with isRelease 0.
        appCenterService.appAddOrMod(add);
        App app = appByName(add.getName());
        assertEquals(0, app.getIsRelease());
        // the num as id edits the same row
        add.setId(app.getNum());
        add.setName("app-edited-" + uid);
        add.setDesc("edited");
        appCenterService.appAddOrMod(add);
        // Reading by the primary key of the first row proves that the edit changed that row and
        // did not insert another.
        App edited = appMapper.selectByPrimaryKey(app.getId());
        assertEquals(add.getName(), edited.getName());
        assertEquals("edited", edited.getDescription());

        AppReleaseReqDto release = new AppReleaseReqDto();
        release.setId(app.getNum());
        release.setRelease(1);
        appCenterService.appRelease(release);
        assertEquals(1, appMapper.selectByPrimaryKey(app.getId()).getIsRelease());
        // Repeating the same release value is refused, so release calls must alternate between 1
        // and 0.
        assertEquals("APP不能重复上下架", assertThrows(IllegalArgumentException.class, () -> appCenterService.appRelease(release)).getMessage());

        // The merchant opens the app with no config, which is what makes useCount 1 in the listing
        // below.
        bind(app, null);
        AppListReqDto list = new AppListReqDto();
        // The filter "edited-"+uid is only part of the name "app-edited-"+uid, yet it finds the
        // app, so appList matches on part of the name.
        list.setName("edited-" + uid);
        AppInfoRespDto info = appCenterService.appList(list).get(0);
        // The listed id is the app's num, not its database id.
        assertEquals(app.getNum(), info.getId());
        assertEquals(type.getName(), info.getTypeName());
        assertEquals(1, info.getUseCount());
        assertEquals(pkgId, info.getPkgId());

        // the package now linked to an app can't be chosen again; a free one can
        Long free = pkg(0);
        List<AppPkgRespDto> pkgs = appCenterService.associatePkgList();
        // findFirst().get() throws if a package is missing from the list, so these lines also
        // prove both packages are listed.
        assertEquals(0, pkgs.stream().filter(p -> p.getId().equals(pkgId)).findFirst().get().getEnableSelect());
        assertEquals(1, pkgs.stream().filter(p -> p.getId().equals(free)).findFirst().get().getEnableSelect());

        // appTypeDel is addressed by the type number that appTypeAdd returned.
        type.setId(typeNum);
        appCenterService.appTypeDel(type);
        List<AppTypeBaseDto> left = appCenterService.appTypeList();
        // appTypeList may answer null once no types are left, so both null and a list without the
        // type pass.
        assertTrue(left == null || left.stream().noneMatch(t -> t.getId().equals(typeNum)));
    }

    @Test
    void merchantOpensAppsAndTheirPackagesFollow() {
        App a = app("demo");
        App b = app("demo");
        // This app is released but never opened, and is checked below as listed with isOpen 0.
        App unopened = app("demo");
        bind(a, null);
        bind(b, null);
        AppBindings binding = binding(a, biz);
        assertEquals(1, binding.getIsOpen());
        assertEquals(biz.getCorpId(), binding.getCorpId());
        // pkgIds is a comma-joined list in opening order, e.g. with package ids 10 and 11 it reads
        // "10,11".
        assertEquals(a.getPkgId() + "," + b.getPkgId(), pkgIds(biz));
        // opening an opened app again adds nothing
        bind(a, null);
        assertEquals(a.getPkgId() + "," + b.getPkgId(), pkgIds(biz));

        AppBindListReqDto req = new AppBindListReqDto();
        req.setCorpId(biz.getCorpId());
        // appBindingList is queried by corpId and lists the released apps with each one's open
        // state for that corp.
        List<AppBindRespDto> bindings = appCenterService.appBindingList(req);
        assertEquals(1, bindings.stream().filter(r -> r.getAppId().equals(a.getNum())).findFirst().get().getIsOpen());
        assertEquals(0, bindings.stream().filter(r -> r.getAppId().equals(unopened.getNum())).findFirst().get().getIsOpen());

        // CS closes both: each package leaves the merchant's packages, the last one too
        csBinding(a, 0, null);
        // Closing a removes only its own id, e.g. "10,11" becomes "11".
        assertEquals(String.valueOf(b.getPkgId()), pkgIds(biz));
        csBinding(b, 0, null);
        // After the last close the column may be null or empty; Objects.toString turns null into
        // "", so either passes.
        assertEquals("", Objects.toString(pkgIds(biz), ""));
        // Closing keeps the binding row with isOpen 0 and records the operator name that csBinding
        // passes as bindingUserName.
        assertEquals(0, binding(b, biz).getIsOpen());
        assertEquals("系统管理员", binding(b, biz).getBindingUserName());
    }

    @Test
    void bindAppOpensAnAppTheMerchantNeverHad() {
        App app = app("demo");
        AppCenterReqDto req = new AppCenterReqDto();
        req.setAppId(app.getId());
        req.setBizId(biz.getId());
        // bindApp takes the app's and the merchant's database ids, where appBind takes the app's
        // num and acts for the logged-in merchant.
        appCenterService.bindApp(req);
        AppBindings binding = binding(app, biz);
        assertEquals(1, binding.getIsOpen());
        assertEquals(0, binding.getIsDeleted());
        assertEquals(String.valueOf(app.getPkgId()), pkgIds(biz));
    }

    @Test
    void reviewIsAskedOnceAndDecidedOnce() {
        App app = app("demo");
        AppAddReviewReqDto ask = new AppAddReviewReqDto();
        ask.setAppId(app.getNum());
        ask.setAppInfo("please " + uid);
        ask.setMobile("13800000000");
        // addReview files a pending review for the logged-in merchant; asking again while it is
        // pending throws BusinessException.
        appCenterService.addReview(ask);
        assertEquals("已在待审核状态，不需要重复提交", assertThrows(BusinessException.class, () -> appCenterService.addReview(ask)).getMessage());

        AppReviewListReqDto listReq = new AppReviewListReqDto();
        listReq.setCorpName(biz.getName());
        listReq.setAppId(app.getNum());
        // The list is filtered by merchant name and app num; the id it returns is the review's
        // num, which queryReivewByNum takes below.
        AppReviewRespDto listed = appCenterService.appReviewList(listReq).get(0);
        assertEquals("待审核", listed.getStatusDesc());
        assertEquals(app.getName(), listed.getAppName());
        assertEquals(biz.getId(), listed.getBizId());
        AppReviewBaseDto one = new AppReviewBaseDto();
        one.setId(listed.getId());
        // appReviewInfo returns the text sent as appInfo under applyInfo.
        assertEquals(ask.getAppInfo(), appCenterService.appReviewInfo(one).getApplyInfo());
        // the merchant sees its app as waiting
        AppInfoRespDto seen = useList().stream().filter(i -> i.getId().equals(app.getNum())).findFirst().get();
        assertEquals(0, seen.getIsOpen());
        assertEquals(0, seen.getReviewStatus());

        AppReviewReqDto pass = new AppReviewReqDto();
        pass.setId(listed.getId());
        pass.setIsOpen(1);
        pass.setReviewDesc("ok");
        // Passing a review sets status 1, stores the second argument as the reviewer's name, opens
        // the binding and adds the app's package.
        appCenterService.appReview(pass, "staff-" + uid);
        AppReview review = reviewMapper.queryReivewByNum(listed.getId());
        assertEquals(1, review.getStatus());
        assertEquals("staff-" + uid, review.getReviewUserName());
        assertEquals(1, binding(app, biz).getIsOpen());
        assertEquals(String.valueOf(app.getPkgId()), pkgIds(biz));
        // A decided review can't be decided again, and an app that is already open can't be asked
        // for.
        assertEquals("该申请已被审核，不需要重复审核", assertThrows(BusinessException.class, () -> appCenterService.appReview(pass, "x")).getMessage());
        assertEquals("APP已开通", assertThrows(BusinessException.class, () -> appCenterService.addReview(ask)).getMessage());

        // a rejected review opens nothing, and the merchant may ask again
        App other = app("demo");
        ask.setAppId(other.getNum());
        appCenterService.addReview(ask);
        // queryReviewByAppId takes the corp id and the app's database id; status 0 is pending, 1
        // passed and 2 rejected, as the asserts show.
        AppReview asked = reviewMapper.queryReviewByAppId(biz.getCorpId(), other.getId()).get(0);
        AppReviewReqDto reject = new AppReviewReqDto();
        reject.setId(asked.getNum());
        reject.setIsOpen(0);
        appCenterService.appReview(reject, "staff-" + uid);
        assertEquals(2, reviewMapper.queryReivewByNum(asked.getNum()).getStatus());
        // A rejected review leaves no binding row at all.
        assertNull(binding(other, biz));
        appCenterService.addReview(ask);
        // After the new ask, get(0) has status 0 rather than the rejected 2, so the new pending
        // review is the first row returned here.
        assertEquals(0, reviewMapper.queryReviewByAppId(biz.getCorpId(), other.getId()).get(0).getStatus());

        // CS opening the app settles the waiting review as passed
        csBinding(other, 1, null);
        assertEquals(1, reviewMapper.queryReviewByAppId(biz.getCorpId(), other.getId()).get(0).getStatus());
    }

    @Test
    void callAppShowsTheMembersExtension() {
        App call = app("call");
        // The merchant opens the call app with a config of its own.
        bind(call, "{\"line\":\"a\"}");
        // no call member: the config gets its default supplier type, no extension is asked for
        AppInfoRespDto seen = useList().stream().filter(i -> i.getId().equals(call.getNum())).findFirst().get();
        assertEquals(1, seen.getIsOpen());
        // fastjson's getIntValue gives 0 for a missing key as well, so this passes whether
        // supplierType is 0 or absent.
        assertEquals(0, com.alibaba.fastjson.JSON.parseObject(seen.getConfigJson()).getIntValue("supplierType"));
        assertNull(seen.getExten());

        String partnerId = "p" + uid;
        // The partner row links a partner id and key to the merchant, and the enabled, validated
        // call member is the logged-in user.
        partnerInfoMapper.insertSelective(PartnerInfo.builder().bizId(biz.getId()).corpId(biz.getCorpId())
                .partnerId(partnerId).partnerKey("k" + uid).build());
        callMemberMapper.insertSelective(CallMember.builder().bizId(biz.getId()).userId(user.getId()).enable(1).validate(1).build());
        // This GET to the configured API host carries the partner id, the user id and extension
        // 8001; the listing read next reports exten 8001.
        stub("/stub/bjy/partner/member?partner_id={p}&user_number={u}&exten={e}", partnerId, user.getId(), "8001");
        seen = useList().stream().filter(i -> i.getId().equals(call.getNum())).findFirst().get();
        assertEquals("8001", seen.getExten().getString("exten"));
    }

    /**
     * appUseList groups apps; this flattens the groups into one list of apps.
     */
    private List<AppInfoRespDto> useList() {
        return appCenterService.appUseList().stream().flatMap(t -> t.getApplist().stream()).collect(Collectors.toList());
    }
}
