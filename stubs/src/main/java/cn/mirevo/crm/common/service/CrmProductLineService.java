/* Stand-in for the CRM's product-line service (outside code): each business's product lines (sales lines), kept in memory; a business has none until the CRM adds one (addProductLine). */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.resp.CrmProductLineResp;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import org.springframework.beans.BeanUtils;
import org.springframework.stereotype.Service;

@Service
public class CrmProductLineService {

    private final List<CrmProductLineResp> lines = new CopyOnWriteArrayList<>();
    private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());

    /** The CRM's side: a new product line of the business. */
    public CrmProductLineResp addProductLine(Long bizId, String name) {
        CrmProductLineResp line = new CrmProductLineResp();
        line.setId(seq.incrementAndGet());
        line.setNum("PL" + line.getId());
        line.setName(name);
        line.setBizId(bizId);
        lines.add(line);
        return copy(line);
    }

    /** The business's product line with that number, or null. */
    public CrmProductLineResp getByNum(Long bizId, String num) {
        return lines.stream().filter(l -> Objects.equals(l.getBizId(), bizId) && Objects.equals(l.getNum(), num))
                .findFirst().map(CrmProductLineService::copy).orElse(null);
    }

    /** The business's product line with that id, or null. */
    public CrmProductLineResp getById(Long bizId, Long id) {
        return lines.stream().filter(l -> Objects.equals(l.getBizId(), bizId) && Objects.equals(l.getId(), id))
                .findFirst().map(CrmProductLineService::copy).orElse(null);
    }

    /** The number of the business's product line: the given one when the business has it, else its first line's, else null. */
    public String validateProductLineNum(Long bizId, String num) {
        if (num != null && getByNum(bizId, num) != null) {
            return num;
        }
        return lines.stream().filter(l -> Objects.equals(l.getBizId(), bizId)).map(CrmProductLineResp::getNum)
                .findFirst().orElse(null);
    }

    /** The business's product lines, in the order added. */
    public List<CrmProductLineResp> getListByBizId(Long bizId) {
        return lines.stream().filter(l -> Objects.equals(l.getBizId(), bizId)).map(CrmProductLineService::copy)
                .collect(Collectors.toList());
    }

    private static CrmProductLineResp copy(CrmProductLineResp l) {
        CrmProductLineResp c = new CrmProductLineResp();
        BeanUtils.copyProperties(l, c);
        return c;
    }
}
