/* Stand-in for the customer centre's order-setting service (outside code): each business's order-entry settings, kept in memory; a business that set none requires nothing and has no extra fields. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.resp.EntryOrderConfigresp;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerOrderSettingService {

    private final Map<Long, EntryOrderConfigresp> settings = new ConcurrentHashMap<>();

    public EntryOrderConfigresp getOrderSetting(Long bizId, String corpId) {
        EntryOrderConfigresp saved = settings.get(bizId);
        EntryOrderConfigresp resp = new EntryOrderConfigresp();
        if (saved != null) {
            BeanUtils.copyProperties(saved, resp);
            resp.setExtendField(saved.getExtendField() == null ? null : new ArrayList<>(saved.getExtendField()));
        } else {
            resp.setBizId(bizId);
            resp.setMobileRequire(0);
            resp.setOrderTimeRequire(0);
            resp.setNameRequire(0);
            resp.setExtendField(new ArrayList<>());
        }
        return resp;
    }

    /** Stub-only, standing for the centre's own settings page: saves the business's settings. */
    public void saveOrderSetting(EntryOrderConfigresp setting) {
        settings.put(setting.getBizId(), setting);
    }
}
