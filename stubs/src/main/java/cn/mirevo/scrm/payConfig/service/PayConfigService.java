/* Stand-in for the pay-configuration service (outside code): the pay apps in memory; there are none until a test's own call adds one. */
package cn.mirevo.scrm.payConfig.service;

import cn.mirevo.pay.business.dto.response.PayAppResp;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class PayConfigService {

    private final List<PayAppResp> apps = new CopyOnWriteArrayList<>();

    public List<PayAppResp> getPayApps() {
        List<PayAppResp> list = new ArrayList<>();
        for (PayAppResp app : apps) {
            PayAppResp copy = new PayAppResp();
            BeanUtils.copyProperties(app, copy);
            list.add(copy);
        }
        return list;
    }

    /** Stub-only, standing for the pay configuration screens: adds a pay app. */
    public void addPayApp(PayAppResp app) {
        apps.add(app);
    }
}
