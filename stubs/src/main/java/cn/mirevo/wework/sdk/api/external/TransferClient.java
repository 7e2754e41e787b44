/* Stand-in for the WeChat Work SDK (outside code): the customer and group-chat transfer client (in-job and resigned members), calling WeChat's externalcontact API at qyapi.api.url with the corp's access token. */
package cn.mirevo.wework.sdk.api.external;

import cn.mirevo.wework.sdk.entity.external.transfer.TransferCustomerParams;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferCustomerResp;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferGroupChatResp;
import cn.mirevo.wework.sdk.entity.external.transfer.TransferResult;
import cn.mirevo.wework.sdk.entity.external.transfer.UnassignedListResp;
import cn.mirevo.wework.sdk.api.WeworkApiSupport;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import org.springframework.stereotype.Component;

@Component
public class TransferClient extends WeworkApiSupport {

    /** Hands an in-job member's customers to another member. */
    public TransferCustomerResp transferCustomer(String corpId, TransferCustomerParams params) {
        return postForCorp("/cgi-bin/externalcontact/transfer_customer", corpId, params, TransferCustomerResp.class);
    }

    /** Hands a resigned member's customers to another member. */
    public TransferCustomerResp dimissionTransferCustomer(String corpId, TransferCustomerParams params) {
        return postForCorp("/cgi-bin/externalcontact/resigned/transfer_customer", corpId, params, TransferCustomerResp.class);
    }

    /** Hands resigned members' group chats to a new owner. */
    public TransferGroupChatResp transferGroupChat(String corpId, Set<String> chatIds, String newOwner) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("chat_id_list", chatIds);
        body.put("new_owner", newOwner);
        return postForCorp("/cgi-bin/externalcontact/groupchat/transfer", corpId, body, TransferGroupChatResp.class);
    }

    /** One page of the states of an in-job member's customers handed to takeoverUserId. */
    public TransferResult getTransferResult(String corpId, String handoverUserId, String takeoverUserId, String cursor) {
        return postForCorp("/cgi-bin/externalcontact/transfer_result", corpId,
                resultBody(handoverUserId, takeoverUserId, cursor), TransferResult.class);
    }

    /** One page of the states of a resigned member's customers handed to takeoverUserId. */
    public TransferResult getTransferResultOfDimission(String corpId, String handoverUserId, String takeoverUserId,
            String cursor) {
        return postForCorp("/cgi-bin/externalcontact/resigned/transfer_result", corpId,
                resultBody(handoverUserId, takeoverUserId, cursor), TransferResult.class);
    }

    /** One page of resigned members' customers not yet assigned; pageId and pageSize may be null (cursor paging). */
    public UnassignedListResp getUnassignedList(String corpId, Integer pageId, Integer pageSize, String cursor) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("page_id", pageId);
        body.put("page_size", pageSize);
        body.put("cursor", cursor);
        return postForCorp("/cgi-bin/externalcontact/get_unassigned_list", corpId, body, UnassignedListResp.class);
    }

    private static Map<String, Object> resultBody(String handoverUserId, String takeoverUserId, String cursor) {
        Map<String, Object> body = new LinkedHashMap<>();
        body.put("handover_userid", handoverUserId);
        body.put("takeover_userid", takeoverUserId);
        if (cursor != null) {
            body.put("cursor", cursor);
        }
        return body;
    }
}
