/* Stand-in for the WeChat Work SDK (outside code): the customer-acquisition link client (links, their customers, the corp's quota), calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionContactList;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionLinkReq;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionLinkResp;
import cn.mirevo.wework.sdk.entity.external.customeracquisition.CustomerAcquisitionQuota;
import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import com.fasterxml.jackson.databind.JsonNode;
import java.util.LinkedHashMap;
import java.util.Map;
import org.springframework.stereotype.Component;

@Component
public class CustomerAcquisitionClient extends WeworkApiSupport {

    /** Creates a link for the range's members and departments; the answer carries its link_id and url. */
    public CustomerAcquisitionLinkResp createLink(String corpId, CustomerAcquisitionLinkReq req) {
        return postForCorp("/cgi-bin/externalcontact/customer_acquisition/create_link", corpId, req,
                CustomerAcquisitionLinkResp.class);
    }

    /** Changes the name, range and skip_verify of the link with req.linkId; its url stays. */
    public void updateLink(String corpId, CustomerAcquisitionLinkReq req) {
        postForCorp("/cgi-bin/externalcontact/customer_acquisition/update_link", corpId, req, JsonNode.class);
    }

    public void deleteLink(String corpId, String linkId) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("link_id", linkId);
        postForCorp("/cgi-bin/externalcontact/customer_acquisition/delete_link", corpId, body, JsonNode.class);
    }

    /** One page (at most limit) of the customers who added through the link, from cursor (null: the first page). */
    public CustomerAcquisitionContactList getLinkCustomer(String corpId, String linkId, int limit, String cursor) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("link_id", linkId);
        body.put("limit", limit);
        if (cursor != null) {
            body.put("cursor", cursor);
        }
        return postForCorp("/cgi-bin/externalcontact/customer_acquisition/customer", corpId, body,
                CustomerAcquisitionContactList.class);
    }

    public CustomerAcquisitionQuota getQuota(String corpId) {
        return postForCorp("/cgi-bin/externalcontact/customer_acquisition_quota", corpId, new LinkedHashMap<>(),
                CustomerAcquisitionQuota.class);
    }
}
