/* Stand-in for the customer centre (outside code): the in-memory store its services share, customers by number and the ids (contact, unionid, openid, fans, cookie, mobile) that lead to them. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.dto.req.CustomerDetailReq;
import cn.mirevo.customer.center.dto.resp.CustomerDetailResp;
import cn.mirevo.customer.center.dto.resp.CustomerBasicInfoLogResp;
import cn.mirevo.customer.center.dto.resp.CustomerTagLogResp;
import java.util.Collection;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicLong;
import java.util.stream.Collectors;
import lombok.Getter;
import lombok.Setter;
import org.springframework.stereotype.Component;

@Component
public class CustomerCenterStore {

    /** One customer of one business, with what the services have set on it. */
    @Getter
    @Setter
    public static class Customer {
        private final Long bizId;
        private final String num;
        private CustomerDetailReq detail;
        private String mobile1;
        private String mobile2;
        private String area;
        /** The member who brought the customer in (promoter), null when none. */
        private Long promoterId;
        /** Changes of the basic details and of the tags, oldest first. */
        private final List<CustomerBasicInfoLogResp> basicLogs = new CopyOnWriteArrayList<>();
        private final List<CustomerTagLogResp> tagLogs = new CopyOnWriteArrayList<>();
        /** Tag ids per member number ("" for tags set without a member). */
        private final Map<String, Set<String>> tags = new ConcurrentHashMap<>();
        /** Last stage request and binding per member number ("" for none). */
        private final Map<String, Object> stages = new ConcurrentHashMap<>();
        private final Map<String, Object> bindings = new ConcurrentHashMap<>();
        private final List<Object> follows = new CopyOnWriteArrayList<>();
        private final List<Object> events = new CopyOnWriteArrayList<>();

        Customer(Long bizId, String num) {
            this.bizId = bizId;
            this.num = num;
        }

        public synchronized void setTags(String weworkUserNum, Collection<String> add, Collection<String> remove, boolean replace) {
            Set<String> set = tags.computeIfAbsent(userKey(weworkUserNum), k -> new LinkedHashSet<>());
            Set<String> before = new LinkedHashSet<>(set);
            if (replace) {
                set.clear();
            }
            if (add != null) {
                set.addAll(add);
            }
            if (remove != null) {
                set.removeAll(remove);
            }
            if (!before.equals(set)) {
                CustomerTagLogResp log = new CustomerTagLogResp();
                log.setWeworkUserNum(weworkUserNum);
                log.setAddTagIds(set.stream().filter(t -> !before.contains(t)).collect(Collectors.toList()));
                log.setRemoveTagIds(before.stream().filter(t -> !set.contains(t)).collect(Collectors.toList()));
                log.setCreateTime(new Date());
                tagLogs.add(log);
            }
        }

        /** Records a change of one basic detail; no record when the value stays the same. */
        public void logBasic(String field, String oldValue, String newValue, String moduleType, String source) {
            if (Objects.equals(oldValue, newValue)) {
                return;
            }
            CustomerBasicInfoLogResp log = new CustomerBasicInfoLogResp();
            log.setField(field);
            log.setOldValue(oldValue);
            log.setNewValue(newValue);
            log.setModuleType(moduleType);
            log.setSource(source);
            log.setCreateTime(new Date());
            basicLogs.add(log);
        }

        synchronized void addMobile(String mobile) {
            if (mobile.equals(mobile1) || mobile.equals(mobile2)) {
                return;
            }
            if (mobile1 == null) {
                mobile1 = mobile;
            } else if (mobile2 == null) {
                mobile2 = mobile;
            }
        }
    }

    private final Map<String, Customer> customers = new ConcurrentHashMap<>();
    /** bizId/kind:value to customer number. */
    private final Map<String, String> ids = new ConcurrentHashMap<>();
    private final AtomicLong seq = new AtomicLong(System.currentTimeMillis());

    public static String userKey(String weworkUserNum) {
        return weworkUserNum == null ? "" : weworkUserNum;
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    private static String key(Long bizId, String kind, String value) {
        return bizId + "/" + kind + ":" + value;
    }

    /**
     * The customer that one of the given ids (kind, value pairs; blank values skipped) leads to,
     * made when none does; afterwards every given id leads to it. Null when no id is given.
     */
    public synchronized String numOf(Long bizId, String... kindValues) {
        String num = null;
        boolean any = false;
        for (int i = 0; i < kindValues.length; i += 2) {
            if (!blank(kindValues[i + 1])) {
                any = true;
                num = num != null ? num : ids.get(key(bizId, kindValues[i], kindValues[i + 1]));
            }
        }
        if (!any) {
            return null;
        }
        num = num != null ? num : "C" + seq.incrementAndGet();
        for (int i = 0; i < kindValues.length; i += 2) {
            if (!blank(kindValues[i + 1]) && ids.putIfAbsent(key(bizId, kindValues[i], kindValues[i + 1]), num) == null
                    && "mobile".equals(kindValues[i])) {
                customer(bizId, num).addMobile(kindValues[i + 1]);
            }
        }
        customer(bizId, num);
        return num;
    }

    /** The customer number an id leads to, or null. */
    public String find(Long bizId, String kind, String value) {
        return blank(value) ? null : ids.get(key(bizId, kind, value));
    }

    /** Makes a mobile lead to the given customer and gives the customer that mobile. */
    public synchronized void linkMobile(Long bizId, String mobile, String num) {
        ids.put(key(bizId, "mobile", mobile), num);
        customer(bizId, num).addMobile(mobile);
    }

    /** The first value of that kind (contact, unionid...) that leads to the customer, or null. */
    public String idOf(Long bizId, String num, String kind) {
        String prefix = bizId + "/" + kind + ":";
        return ids.entrySet().stream().filter(e -> e.getKey().startsWith(prefix) && e.getValue().equals(num))
                .map(e -> e.getKey().substring(prefix.length())).sorted().findFirst().orElse(null);
    }

    /** The values of that kind that lead to the customer, sorted. */
    public List<String> idsOf(Long bizId, String num, String kind) {
        String prefix = bizId + "/" + kind + ":";
        return ids.entrySet().stream().filter(e -> e.getKey().startsWith(prefix) && e.getValue().equals(num))
                .map(e -> e.getKey().substring(prefix.length())).sorted().collect(Collectors.toList());
    }

    /** The customer with that number, made when absent; both keys are required. */
    public Customer customer(Long bizId, String num) {
        if (bizId == null || blank(num)) {
            throw new IllegalArgumentException("bizId and customerNum are required");
        }
        return customers.computeIfAbsent(bizId + "/" + num, k -> new Customer(bizId, num));
    }

    /** The business's customers. */
    public List<Customer> customersOf(Long bizId) {
        return customers.values().stream().filter(c -> c.getBizId().equals(bizId)).collect(Collectors.toList());
    }

    /** The customer with that number, or null. */
    public Customer existing(Long bizId, String num) {
        return num == null ? null : customers.get(bizId + "/" + num);
    }

    public static CustomerDetailResp toResp(Customer c) {
        CustomerDetailResp resp = new CustomerDetailResp();
        resp.setCustomerNum(c.getNum());
        resp.setName(c.getDetail() == null ? null : c.getDetail().getName());
        resp.setMobile1(c.getMobile1());
        resp.setMobile2(c.getMobile2());
        resp.setArea(c.getArea());
        resp.setGender(c.getDetail() == null ? null : c.getDetail().getGender());
        resp.setChannelId(c.getDetail() == null ? null : c.getDetail().getChannelId());
        resp.setIdType(1);
        return resp;
    }
}
