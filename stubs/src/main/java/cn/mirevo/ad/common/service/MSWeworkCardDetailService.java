/* Stand-in for the ad service's WeChat Work card service (outside code): keeps the add-friend reports it is sent, in memory, in order. */
package cn.mirevo.ad.common.service;

import cn.mirevo.ad.common.req.AddFriendSuccReq;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.springframework.stereotype.Service;

@Service
public class MSWeworkCardDetailService {

    private final List<AddFriendSuccReq> reports = new CopyOnWriteArrayList<>();

    /** Records that a contact was added through an ad card; a report without corp or contact is refused. */
    public void addFriendCallback(AddFriendSuccReq req) {
        if (req == null || req.getCorpId() == null || req.getContactId() == null) {
            throw new IllegalArgumentException("corpId and contactId are required");
        }
        reports.add(req);
    }

    /** The reports received so far (for a test or a try). */
    public List<AddFriendSuccReq> reports() {
        return new ArrayList<>(reports);
    }
}
