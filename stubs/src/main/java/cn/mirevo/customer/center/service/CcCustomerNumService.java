/* Stand-in for the customer centre's customer-number service (outside code): gives each customer one number, found again from any id it was given under. */
package cn.mirevo.customer.center.service;

import cn.mirevo.customer.center.enums.CustomerIdType;
import cn.mirevo.customer.center.dto.req.CustomerNumReq;
import cn.mirevo.customer.center.dto.resp.CustomerNumResp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
public class CcCustomerNumService {

    @Autowired
    private CustomerCenterStore store;

    public String getCustomerNumByWeworkContactId(Long bizId, String contactId, String unionId) {
        return store.numOf(bizId, "contact", contactId, "unionid", unionId);
    }

    public String getCustomerNumByOfficialFans(Long bizId, String appId, String openId, String unionId) {
        return store.numOf(bizId, "fans", openId == null ? null : appId + "/" + openId, "unionid", unionId);
    }

    public String getCustomerNumByMiniProgram(Long bizId, String appId, String openId, String unionId) {
        return store.numOf(bizId, "mini", openId == null ? null : appId + "/" + openId, "unionid", unionId);
    }

    /** Whether the mini-program user (appId, openId; else unionId) already leads to a customer; makes none. */
    public boolean appIdAndOpenIdIsExistByMiniProgram(Long bizId, String appId, String openId, String unionId) {
        return (openId != null && store.find(bizId, "mini", appId + "/" + openId) != null)
                || (unionId != null && store.find(bizId, "unionid", unionId) != null);
    }

    /** The customer of the official-account fan or mini-program user, by the id type (CustomerIdType value). */
    public String getCustomerNumByType(Long bizId, int idType, String appId, String openId, String unionId) {
        return idType == CustomerIdType.MINI_PROGRAM_OPENID.getValue()
                ? getCustomerNumByMiniProgram(bizId, appId, openId, unionId)
                : getCustomerNumByOfficialFans(bizId, appId, openId, unionId);
    }

    /**
     * The customers the official-account fans or mini-program users (appId, openId; else unionId) lead to, with their
     * wework contact; makes no customer. Ids that lead to none are left out.
     */
    public List<CustomerNumResp> onlyQueryByOpenId(Long bizId, List<CustomerNumReq> reqs) {
        List<CustomerNumResp> list = new ArrayList<>();
        for (CustomerNumReq req : reqs) {
            String appOpenId = req.getOpenId() == null ? null : req.getAppId() + "/" + req.getOpenId();
            String num = store.find(bizId, "fans", appOpenId);
            num = num != null ? num : store.find(bizId, "mini", appOpenId);
            num = num != null ? num : store.find(bizId, "unionid", req.getUnionId());
            if (num != null) {
                list.add(numResp(bizId, num, req.getAppId(), req.getOpenId()));
            }
        }
        return list;
    }

    /**
     * For each contact's customer, one answer per WeChat identity (fans, mini program) it has, or one without any;
     * makes no customer.
     */
    public List<CustomerNumResp> onlyQueryByContactId(Long bizId, List<CustomerNumReq> reqs) {
        List<CustomerNumResp> list = new ArrayList<>();
        for (CustomerNumReq req : reqs) {
            String num = store.find(bizId, "contact", req.getContactId());
            if (num == null) {
                continue;
            }
            List<String> appOpenIds = new ArrayList<>(store.idsOf(bizId, num, "fans"));
            appOpenIds.addAll(store.idsOf(bizId, num, "mini"));
            for (String appOpenId : appOpenIds) {
                int slash = appOpenId.indexOf('/');
                list.add(numResp(bizId, num, appOpenId.substring(0, slash), appOpenId.substring(slash + 1)));
            }
            if (appOpenIds.isEmpty()) {
                list.add(numResp(bizId, num, null, null));
            }
        }
        return list;
    }

    private CustomerNumResp numResp(Long bizId, String num, String appId, String openId) {
        CustomerNumResp resp = new CustomerNumResp();
        resp.setCustomerNum(num);
        resp.setAppId(appId);
        resp.setOpenId(openId);
        resp.setUnionId(store.idOf(bizId, num, "unionid"));
        resp.setContactId(store.idOf(bizId, num, "contact"));
        return resp;
    }

    public String getCustomerNumByWeworkOpenId(Long bizId, String openId) {
        return store.numOf(bizId, "openid", openId);
    }

    public String getCustomerNumByH5Cookie(Long bizId, String cookie) {
        return store.numOf(bizId, "cookie", cookie);
    }

    public String getCustomerNumByMobile(Long bizId, String mobile) {
        return store.numOf(bizId, "mobile", mobile);
    }

    /** Whether some customer of the business already has this mobile. */
    public boolean mobileIsExist(Long bizId, String mobile) {
        return store.find(bizId, "mobile", mobile) != null;
    }

    /** Mobile to customer number, a customer made for each mobile not known yet. */
    public Map<String, String> batchGetCustomerNumByMobile(Long bizId, Collection<String> mobiles) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String mobile : mobiles) {
            String num = getCustomerNumByMobile(bizId, mobile);
            if (num != null) {
                map.put(mobile, num);
            }
        }
        return map;
    }

    /** Contact id to the given mobiles that lead to its customer, for the mobiles whose customer is a contact. */
    public Map<String, List<String>> batchGetContactIdByMobile(Long bizId, Collection<String> mobiles) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (String mobile : mobiles) {
            String num = store.find(bizId, "mobile", mobile);
            if (num != null) {
                store.idsOf(bizId, num, "contact").forEach(c -> map.computeIfAbsent(c, k -> new ArrayList<>()).add(mobile));
            }
        }
        return map;
    }

    /** Customer number to its first mobile, for the customers that have one. */
    public Map<String, String> getMobileByCustomerNums(Long bizId, List<String> customerNums) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String num : customerNums) {
            CustomerCenterStore.Customer c = store.existing(bizId, num);
            if (c != null && c.getMobile1() != null) {
                map.put(num, c.getMobile1());
            }
        }
        return map;
    }

    /** The mobiles of the contact's customer; empty when the contact leads to no customer. */
    public List<String> getMobilesByContactId(Long bizId, String contactId) {
        List<String> mobiles = new ArrayList<>();
        CustomerCenterStore.Customer c = store.existing(bizId, store.find(bizId, "contact", contactId));
        if (c != null && c.getMobile1() != null) {
            mobiles.add(c.getMobile1());
        }
        if (c != null && c.getMobile2() != null) {
            mobiles.add(c.getMobile2());
        }
        return mobiles;
    }

    /** The customer's number as the centre knows it now, as a list; empty when the biz has no such customer. */
    public List<String> getCustomerNums(Long bizId, String customerNum) {
        List<String> nums = new ArrayList<>();
        if (store.existing(bizId, customerNum) != null) {
            nums.add(customerNum);
        }
        return nums;
    }

    /** The mobiles of the customer; empty when there is no such customer. */
    public Set<String> getMobilesByCustomerNum(Long bizId, String customerNum) {
        Set<String> mobiles = new LinkedHashSet<>();
        CustomerCenterStore.Customer c = store.existing(bizId, customerNum);
        if (c != null && c.getMobile1() != null) {
            mobiles.add(c.getMobile1());
        }
        if (c != null && c.getMobile2() != null) {
            mobiles.add(c.getMobile2());
        }
        return mobiles;
    }

    /** Contact id to its customer number, a customer made for each contact not known yet. */
    public Map<String, String> butchGetCustomerNumByContactId(Long bizId, Collection<String> contactIds) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String contactId : contactIds) {
            String num = getCustomerNumByWeworkContactId(bizId, contactId, null);
            if (num != null) {
                map.put(contactId, num);
            }
        }
        return map;
    }

    /** The customer the mobile leads to, when that customer is a wework contact; else null. */
    public String getContactCustomerNumByMobile(Long bizId, String mobile) {
        String num = store.find(bizId, "mobile", mobile);
        return num != null && store.idOf(bizId, num, "contact") != null ? num : null;
    }

    /** The details of the wework contact's customer; null when the contact leads to none. */
    public cn.mirevo.customer.center.dto.resp.CustomerDetailResp getCustomerDetailByType(Long bizId, String contactId) {
        CustomerCenterStore.Customer c = store.existing(bizId, store.find(bizId, "contact", contactId));
        return c == null ? null : CustomerCenterStore.toResp(c);
    }

    /** The wework contact id of the customer, or null. */
    public String getWeworkContactId(Long bizId, String customerNum) {
        return store.idOf(bizId, customerNum, "contact");
    }

    /** Customer number to its wework contact id, for the customers that have one. */
    public Map<String, String> getWeworkContactId(Long bizId, Collection<String> customerNums) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String num : customerNums) {
            String contactId = store.idOf(bizId, num, "contact");
            if (contactId != null) {
                map.put(num, contactId);
            }
        }
        return map;
    }

    public List<String> getUnionIds(Long bizId, String customerNum) {
        return store.idsOf(bizId, customerNum, "unionid");
    }

    /** The official accounts the customer follows (it was given as their fans). */
    public List<String> getOfficialAppId(Long bizId, String customerNum) {
        return store.idsOf(bizId, customerNum, "fans").stream().map(f -> f.substring(0, f.indexOf('/')))
                .distinct().collect(Collectors.toList());
    }

    /** The mini programs the customer was given under (by their openid). */
    public List<String> getMiniAppId(Long bizId, String customerNum) {
        return store.idsOf(bizId, customerNum, "mini").stream().map(f -> f.substring(0, f.indexOf('/')))
                .distinct().collect(Collectors.toList());
    }

    /** The contact's customer takes the mobile: the mobile leads to it from now on. */
    public void bindWeworkContactAndMobile(Long bizId, String contactId, String mobile, String moduleType) {
        String num = getCustomerNumByWeworkContactId(bizId, contactId, null);
        if (num == null || mobile == null || mobile.trim().isEmpty()) {
            throw new IllegalArgumentException("contactId and mobile are required");
        }
        store.linkMobile(bizId, mobile, num);
    }

    /** Whether the mobile's customer also has a mini-program account. */
    public boolean mobileBindAppletAccount(Long bizId, String mobile) {
        String num = store.find(bizId, "mobile", mobile);
        return num != null && !store.idsOf(bizId, num, "mini").isEmpty();
    }

    /** Whether the mobile's customer also follows an official account. */
    public boolean mobileBindOfficialAccount(Long bizId, String mobile) {
        String num = store.find(bizId, "mobile", mobile);
        return num != null && !store.idsOf(bizId, num, "fans").isEmpty();
    }

    /** The mobile's customer (made when none) takes the mini-program account, unless the account already leads to one. */
    public void bindAppletAccountAndMobile(Long bizId, String appId, String openId, String mobile, String unionId) {
        store.numOf(bizId, "mobile", mobile, "mini", openId == null ? null : appId + "/" + openId, "unionid", unionId);
    }

    /** The mobile's customer (made when none) takes the official-account fan, unless the fan already leads to one. */
    public void bindOfficialAccountAndMobile(Long bizId, String appId, String openId, String mobile, String unionId) {
        store.numOf(bizId, "mobile", mobile, "fans", openId == null ? null : appId + "/" + openId, "unionid", unionId);
    }

    /**
     * Customer number to its main customer number, for the customers the business has. The centre keeps no merged
     * customers, so each customer is its own main customer.
     */
    public Map<String, String> getMainNumByCustomerNum(Long bizId, Collection<String> customerNums) {
        Map<String, String> map = new LinkedHashMap<>();
        for (String num : customerNums) {
            if (store.existing(bizId, num) != null) {
                map.put(num, num);
            }
        }
        return map;
    }

    /** Main customer number to the customer numbers under it (itself, as the centre keeps no merged customers). */
    public Map<String, List<String>> getLeadsCustomerNumByMainNums(Long bizId, List<String> mainNums) {
        Map<String, List<String>> map = new LinkedHashMap<>();
        for (String num : mainNums) {
            if (store.existing(bizId, num) != null) {
                map.computeIfAbsent(num, k -> new ArrayList<>()).add(num);
            }
        }
        return map;
    }
}
