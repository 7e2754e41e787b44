/* Stand-in for the VIP (营销宝) service's friend service (outside code): takes batch add-friend tasks, keeps them in memory and numbers them. */
package cn.mirevo.scrm.vip.service;

import cn.mirevo.scrm.vip.dto.req.VipAddFriendAddReqDto;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import org.springframework.stereotype.Service;

@Service
public class VipFriendService {

    private final AtomicLong ids = new AtomicLong();
    private final Map<Long, VipAddFriendAddReqDto> tasks = new ConcurrentHashMap<>();

    /** Creates the task; it needs the business, a member and a phone. Returns its id. */
    public Long add(VipAddFriendAddReqDto req) {
        if (req.getBizId() == null || req.getWeworkUserNums() == null || req.getWeworkUserNums().isEmpty()
                || req.getTelAndRemarkDtos() == null || req.getTelAndRemarkDtos().isEmpty()) {
            throw new IllegalArgumentException("bizId, weworkUserNums and telAndRemarkDtos are required");
        }
        Long id = ids.incrementAndGet();
        tasks.put(id, req);
        return id;
    }
}
