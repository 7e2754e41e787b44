/* Stand-in for the CRM (outside code): each business's customers in memory, with the product line and the member who owns each; the global and department customer lists read them. */
package cn.mirevo.crm.common.service;

import cn.mirevo.crm.common.service.dto.req.global.CrmGlobalSearchResultDto;
import cn.mirevo.crm.common.service.dto.req.global.CrmTHeadCelDto;
import com.syrizo.common.sqlbuilder.dto.PageDto;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import lombok.Getter;
import org.springframework.stereotype.Component;

@Component
public class CrmCustomerStore {

    /** The columns the CRM shows in its customer lists: title and result field. */
    private static final String[][] COLUMNS = {
        {"客户编号", "num"}, {"客户名称", "name"}, {"手机号", "mobile"}, {"是否关联企微", "isAssociateWework"},
        {"UnionId", "unionIds"}, {"跟进成员", "weworkUserList"}, {"最近跟进", "latestFollowContent"},
        {"标签", "tags"}, {"订单金额", "orderAmount"}, {"创建时间", "createTime"}};

    @Getter
    public static class Customer {
        private final Long bizId;
        private final String productLineNum;
        private final Long ownerUserId;
        private final CrmGlobalSearchResultDto info;

        Customer(Long bizId, String productLineNum, Long ownerUserId, CrmGlobalSearchResultDto info) {
            this.bizId = bizId;
            this.productLineNum = productLineNum;
            this.ownerUserId = ownerUserId;
            this.info = info;
        }
    }

    private final List<Customer> customers = new CopyOnWriteArrayList<>();
    private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());

    /** Keeps the customer, numbered when it has no number. */
    public Customer add(Long bizId, String productLineNum, Long ownerUserId, CrmGlobalSearchResultDto info) {
        if (info.getNum() == null) {
            info.setNum("CC" + seq.incrementAndGet());
        }
        Customer c = new Customer(bizId, productLineNum, ownerUserId, info);
        customers.add(c);
        return c;
    }

    public static List<CrmTHeadCelDto> columns() {
        List<CrmTHeadCelDto> list = new ArrayList<>();
        for (String[] column : COLUMNS) {
            CrmTHeadCelDto dto = new CrmTHeadCelDto();
            dto.setName(column[0]);
            dto.setFieldName(column[1]);
            list.add(dto);
        }
        return list;
    }

    /** The business's customers of the product line (all lines when blank) that pass the filter, in the order added. */
    public List<Customer> find(Long bizId, String productLineNum, Predicate<Customer> filter) {
        return customers.stream().filter(c -> Objects.equals(c.getBizId(), bizId)
                && (productLineNum == null || productLineNum.isEmpty() || productLineNum.equals(c.getProductLineNum()))
                && filter.test(c)).collect(Collectors.toList());
    }

    /** The page asked for (page 1 of 10 when none), and into out the page with its count. */
    public static <T> List<T> page(List<T> all, PageDto page, PageDto out) {
        out.setPageNum(page == null ? 1 : page.getPageNum());
        out.setPageSize(page == null ? 10 : page.getPageSize());
        int from = Math.min(out.getOffset(), all.size());
        List<T> list = new ArrayList<>(all.subList(from, Math.min(from + out.getPageSize(), all.size())));
        out.setCount(all.size());
        out.setCurPageCount(list.size());
        return list;
    }
}
