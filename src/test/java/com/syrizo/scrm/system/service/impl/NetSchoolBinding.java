package com.syrizo.scrm.system.service.impl;

import com.fasterxml.jackson.databind.JsonNode;
import com.syrizo.scrm.dal.app.entity.AppBindings;
import com.syrizo.scrm.dal.app.mapper.AppBindingsMapper;
import java.util.HashMap;
import java.util.Map;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.web.client.RestTemplate;

/**
 * The net school opened at the stand-in HTTP server for the platform's main business, whose binding
 * ScrmBizServiceImpl.getNetSchoolAppResp reads for every business; tests close it again.
 */
final class NetSchoolBinding {
    static final String CODE = "baijiayunwangxiao";

    private NetSchoolBinding() {
    }

    /** Sets aside other live bindings of the app, then binds it open; answers the row for close. */
    static AppBindings open(AppBindingsMapper mapper, Long mainBizId, String stubUrl) {
        // Each pass marks the live row deleted so the next select finds another. The loop ends
        // only if the select skips rows with isDeleted 1.
        for (AppBindings old; (old = mapper.selectByBizIdAndAppCode(mainBizId, CODE)) != null; ) {
            old.setIsDeleted(1);
            mapper.updateByPrimaryKeySelective(old);
        }
        AppBindings binding = new AppBindings();
        binding.setBizId(mainBizId);
        binding.setAppCode(CODE);
        binding.setIsOpen(1);
        binding.setIsDeleted(0);
        // The service's net school calls then reach the stub server's /netschool path. stubUrl is
        // put in unescaped, so it must hold no quote.
        binding.setConfigJson("{\"netSchoolDomain\":\"" + stubUrl + "/netschool\",\"netSchoolPartnerId\":\"p1\"}");
        mapper.insertSelective(binding);
        return binding;
    }

    static void close(AppBindingsMapper mapper, AppBindings binding) {
        // Only the row that open inserted is removed. The bindings it set aside stay soft-deleted.
        mapper.deleteByPrimaryKey(binding.getId());
    }

    /** Adds an object of the net school's own data (schools, regions, menus, ...) to the stand-in. */
    static void put(RestTemplate restTemplate, String stubUrl, String kind, Object... fieldsAndValues) {
        Map<String, Object> o = new HashMap<>();
        // Arguments alternate field name and value. An odd count runs past the array, and a name
        // that is not a String fails the cast.
        for (int i = 0; i < fieldsAndValues.length; i += 2) {
            o.put((String) fieldsAndValues[i], fieldsAndValues[i + 1]);
        }
        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);
        restTemplate.postForObject(stubUrl + "/stub/netschool/" + kind, new HttpEntity<>(o, headers), JsonNode.class);
    }

    /** What the stand-in holds of a kind (users, roles, orders, ...). */
    static JsonNode stub(RestTemplate restTemplate, String stubUrl, String kind) {
        return restTemplate.getForObject(stubUrl + "/stub/netschool/" + kind, JsonNode.class);
    }

    /** The stand-in's object of a kind whose field has that value, or null. */
    static JsonNode find(RestTemplate restTemplate, String stubUrl, String kind, String field, Object value) {
        for (JsonNode node : stub(restTemplate, stubUrl, kind)) {
            // Values are compared as text, so an Integer id matches a numeric JSON field.
            if (node.path(field).asText().equals(String.valueOf(value))) {
                return node;
            }
        }
        return null;
    }
}
