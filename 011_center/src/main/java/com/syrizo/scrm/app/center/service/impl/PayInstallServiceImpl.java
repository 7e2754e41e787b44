/*
 * Notifies an external pay system over HTTP when the app with the configured code is installed or
 * uninstalled for a corp. Both methods post a JSON body to a configured URL and only log the
 * response. Any exception from the call is caught and logged, so a failed request never stops the
 * install or uninstall flow.
 */
package com.syrizo.scrm.app.center.service.impl;

import com.syrizo.common.utils.HttpClientUtils;
import com.syrizo.scrm.common.service.AppInstallService;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.biz.entity.BusinessCustomer;
import com.syrizo.scrm.dal.biz.mapper.BusinessCustomerMapper;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;

@Service
public class PayInstallServiceImpl implements AppInstallService {

	private static final Logger log = LoggerFactory.getLogger(PayInstallServiceImpl.class);

    @Value("${app.pay.appCode}")
    private String appCode;
    @Value("${scrm.init.pay.install}")
    private String installUrl;
    @Value("${scrm.init.pay.unInstall}")
    private String unInstallUrl;
    @Value("${permission.token}")
    private String token;
    @Autowired
    private BusinessCustomerMapper customerMapper;

    @Override
    public void install(AppBindings bindings) {
    	// A null binding makes both methods do nothing.
    	if(bindings == null) {
    		return;
    	}
    	BusinessCustomer customer = customerMapper.getByCorpId(bindings.getCorpId());
    	// Install sends corpId, the corp's business customer name and the configured token, while
    	// uninstall sends only corpId.
    	Map<String, Object> params = new HashMap<>();
        params.put("corpId", bindings.getCorpId());
        params.put("businessName", customer.getName());
        params.put("token", token);
        String paramUrl = installUrl;
        try {
        	String resultJson = HttpClientUtils.doJsonPost(paramUrl, params,StandardCharsets.UTF_8.toString());
        	log.info("installPaySystem url: {},  result : {}", paramUrl,resultJson);
		} catch (Exception e) {
			log.error("error: ", e);
		}
    }

    @Override
    public void uninstall(AppBindings bindings) {
    	if(bindings == null) {
    		return;
    	}
    	Map<String, Object> params = new HashMap<>();
        params.put("corpId", bindings.getCorpId());
        String paramUrl = unInstallUrl;
        try {
        	String resultJson = HttpClientUtils.doJsonPost(paramUrl, params,StandardCharsets.UTF_8.toString());
        	log.info("uninstallPaySystem url: {},  result : {}", paramUrl,resultJson);
		} catch (Exception e) {
			log.error("error: ", e);
		}
    }

	@Override
	public String getAppCode() {
		return appCode;
	}

}
