/*
 * Tests for the SMS app's install and update, reached through the injected list of
 * `AppInstallService` beans by picking the one whose app code is "sms". Each call passes a binding
 * that has only the fixture binding's id, the business id, the open flag and the config JSON; the
 * test then reads the config back from the bindings table. The tests expect a price of 11, or a
 * config with no price, to be refused before anything is saved. They also expect a closed binding
 * to leave the config unchanged, and a `BusinessException` once the business has no partner row.
 */
package com.syrizo.scrm.sms.service.impl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.callback.Main;
import com.syrizo.scrm.common.service.AppInstallService;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.sms.entity.PartnerInfo;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** SmsConfigServiceImpl, the SMS app's AppInstallService: checks the unit price, opens SMS for the partner, saves the config. */
@SpringBootTest(classes = Main.class)
class SmsConfigServiceImplTest extends SmsTestSupport {
    @Autowired List<AppInstallService> installServices;

    AppInstallService sms() {
        // `get()` throws `NoSuchElementException` if no bean reports the code "sms".
        return installServices.stream().filter(s -> "sms".equals(s.getAppCode())).findFirst().get();
    }

    AppBindings change(String configJson, int isOpen) {
        return AppBindings.builder().id(binding.getId()).bizId(bizId).isOpen(isOpen).configJson(configJson).build();
    }

    String saved() {
        return bindingsMapper.selectByPrimaryKey(binding.getId()).getConfigJson();
    }

    @Test
    void installOpensAndSavesConfig() {
        sms().install(change("{\"unitPrice\":7,\"signature\":[\"Sig\",\"Two\"]}", 1));
        assertEquals("{\"unitPrice\":7,\"signature\":[\"Sig\",\"Two\"]}", saved());
        // No config: the default price is written back.
        sms().install(change("", 1));
        // An install with an empty config writes price 5 and a null signature in place of the
        // earlier config.
        assertEquals("{\"unitPrice\":5,\"signature\":null}", saved());
    }

    @Test
    void installRefusesBeforeSaving() {
        String before = saved();
        IllegalArgumentException price = assertThrows(IllegalArgumentException.class,
                () -> sms().install(change("{\"unitPrice\":11}", 1)));
        // The exact message text is asserted, so changing the wording breaks this test.
        assertEquals("短信价格不在区间", price.getMessage());
        // A config that has signatures but no price is refused as well.
        assertThrows(IllegalArgumentException.class, () -> sms().install(change("{\"signature\":[\"Sig\"]}", 1)));
        // A closed binding is left as it is; so is one whose business has no partner account.
        sms().install(change("{\"unitPrice\":3}", 0));
        // With the business's partner row deleted, an open install must throw `BusinessException`;
        // the config read at the start must still be unchanged afterwards.
        partnerInfoMapper.delete(PartnerInfo.builder().bizId(bizId).build());
        assertThrows(BusinessException.class, () -> sms().install(change("{\"unitPrice\":3}", 1)));
        assertEquals(before, saved());
    }

    @Test
    void updateSavesAndOpens() {
        sms().update(change("{\"unitPrice\":1,\"signature\":[\"New\"]}", 1));
        assertEquals("{\"unitPrice\":1,\"signature\":[\"New\"]}", saved());
        // Unlike install, an empty config on update leaves the saved config alone, and a closed
        // update does too: both calls leave price 1 and the "New" signature in place.
        sms().update(change("", 1));
        sms().update(change("{\"unitPrice\":2}", 0));
        assertEquals("{\"unitPrice\":1,\"signature\":[\"New\"]}", saved());
        partnerInfoMapper.delete(PartnerInfo.builder().bizId(bizId).build());
        // Update also needs the partner row when the binding is open.
        assertThrows(BusinessException.class, () -> sms().update(change("{\"unitPrice\":2}", 1)));
    }

    @Test
    void updateRefusesBeforeSaving() {
        String before = saved();
        assertThrows(IllegalArgumentException.class, () -> sms().update(change("{\"unitPrice\":11}", 1)));
        assertThrows(IllegalArgumentException.class, () -> sms().update(change("{\"signature\":[\"Sig\"]}", 1)));
        // Neither refused update may change the stored config.
        assertEquals(before, saved());
    }
}
