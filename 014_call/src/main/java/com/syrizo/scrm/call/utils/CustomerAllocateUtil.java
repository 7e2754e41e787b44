/*
 * Builds call task detail rows by assigning customers to users. allocate picks one of three
 * strategies: an even split, which turns one share per user into counts with rate2Num; the
 * caller's list used directly as per-user counts; or each customer going to the user already
 * recorded on it. The ratio path first honours phone-to-user bindings, then hands out the
 * remaining customers in consecutive slices. Every detail is built by buildTaskDetail and appended
 * to the instance's taskDetails list, so repeated calls on one instance accumulate results.
 */
package com.syrizo.scrm.call.utils;

import com.google.common.collect.Lists;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.call.entity.CallTaskDetail;
import com.syrizo.scrm.dal.permission.mapper.UserMapper;

import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.collections4.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.util.CollectionUtils;

public class CustomerAllocateUtil {
    private static final Logger log = LoggerFactory.getLogger(CustomerAllocateUtil.class);

    /**
     * 任务明细列表
     */
    private List<CallTaskDetail> taskDetails;

    private final UserMapper userMapper;

    private final IdGen idGen;

    /**
     * Maps a customer phone to the user id it is bound to; only ratioAllocate reads it.
     */
    private final Map<String, Long> phoneBindUserMap;

    /**
     * When the given list is non-empty, new details are appended to it. An empty or null list is
     * replaced by a fresh one on the first allocation, which leaves the caller's empty list
     * unchanged.
     */
    public CustomerAllocateUtil(List<CallTaskDetail> taskDetails,
                                UserMapper userMapper,
                                IdGen idGen,
                                Map<String, Long> phoneBindUserMap) {
        this.taskDetails = taskDetails;
        this.userMapper = userMapper;
        this.idGen = idGen;
        this.phoneBindUserMap = phoneBindUserMap;
    }

    /**
     * Leaves taskDetails null; the first allocation creates it.
     */
    public CustomerAllocateUtil(UserMapper userMapper,
                                IdGen idGen,
                                Map<String, Long> phoneBindUserMap) {
        this.userMapper = userMapper;
        this.idGen = idGen;
        this.phoneBindUserMap = phoneBindUserMap;
    }


    /**
     * 任务分配算法
     *
     * @param mode 分配方式 0:均分; -1:按客户所属用户分配; 其他:按比例分配
     * @param customers 涉及到的包含电话的任务详情列表
     * @param userIds 涉及到的用户
     * @param allocRatio 分配比例
     * @param currentUser 当前操作用户
     * @param callTaskId 任务id，用来更新任务详情
     * @return 分配好的任务详情列表
     */
    public List<CallTaskDetail> allocate(Integer mode,List<CustomerDto> customers, List<Long> userIds,
            List<Integer> allocRatio, CurrentUserInfo currentUser, Long callTaskId,CallTaskReqDto reqDto) {
        // For mode 0 with three users and 10 customers, shares [1,1,1] become counts [3,3,4]. In
        // the last branch allocRatio reaches ratioAllocate unchanged, so its entries must already
        // be per-user customer counts, aligned by index with userIds.
        if(mode == 0){
            allocRatio = Lists.newArrayList();
            for (int i = 0; i < userIds.size(); i++) {
                allocRatio.add(1);
            }
            allocRatio = rate2Num(allocRatio,customers);
            return ratioAllocate(customers, userIds, allocRatio, currentUser, callTaskId);
        } else if(mode == -1){//按客户所属用户分配

            return allocateByUserId(customers,reqDto, callTaskId);

        }else{//按比例分配
            return ratioAllocate(customers, userIds, allocRatio, currentUser, callTaskId);
        }
    }

    /**
     * 根据分配比例分配客户
     *
     * @param customers 待分配客户
     * @param userIds 待分配用户
     * @param allocRatio 分配比例
     * @param currentUser 当前操作用户
     * @param callTaskId 任务id
     * @return 分配好的任务详情
     */
    public List<CallTaskDetail> ratioAllocate(List<CustomerDto> customers, List<Long> userIds, List<Integer> allocRatio,
                                              CurrentUserInfo currentUser, Long callTaskId) {
        // Changes its inputs: bound customers are removed from customers, and the bound user's
        // entry in allocRatio drops by one, never below zero, so a binding counts toward that
        // user's share.
        log.info("ratioAllocate allocRatio: {}, userIds:{}, customers:{}", allocRatio, userIds, customers);

        if(CollectionUtils.isEmpty(taskDetails)){
            taskDetails = Lists.newArrayListWithCapacity(customers.size());
        }
        //查询所有分配到的用户的信息
        Map<Long,String> userNameMap = userMapper.selectUserIdAndNameByIds(currentUser.getBizId(),currentUser.getCorpId(),userIds);
        //手机号对应客户姓名的map，用于绑定用户
        Map<String,String> phoneNameMap = customers.stream().collect(HashMap::new,(map,customer) -> map.put(customer.getPhone(),customer.getName()),HashMap::putAll);
        //先处理绑定的手机
        if(MapUtils.isNotEmpty(phoneBindUserMap)) {
            for (Map.Entry<String, Long> longEntry : phoneBindUserMap.entrySet()) {
                Long tempUserId = longEntry.getValue();
                // Bindings to users outside this allocation are skipped, so those phones stay in
                // the pool for normal slicing.
                if (!userIds.contains(tempUserId)) {//该绑定用户不在当前待分配任务中
                    continue;
                }
                //从待分配列表中移除掉该手机号
                customers.removeIf(customer -> longEntry.getKey().equals(customer.getPhone()));
                //构建customerDto，置入明细，姓名从客户名称处获得
                CustomerDto tempCustomer = new CustomerDto(longEntry.getKey(),phoneNameMap.get(longEntry.getKey()));
                //获取该绑定用户的索引，后续根据索引从分配比例里拿数
                int i = userIds.indexOf(tempUserId);
                //从比例中获取并减去1
                Integer ratio = allocRatio.get(i);
                if (ratio > 0) {
                    allocRatio.set(i,ratio - 1);//减去1
                }
                //构建明细
                CallTaskDetail taskDetail = buildTaskDetail(currentUser, callTaskId, tempUserId, tempCustomer,
                        userNameMap.get(tempUserId),null,null);
                taskDetails.add(taskDetail);
            }
        }
        if(customers.size() == 0){
            return taskDetails;
        }
        // Customers are dealt out in order: each user with a positive count takes the next count
        // customers, capped at the end of the list. For example, 5 customers and counts [2,0,4]
        // give the first user indexes 0 to 1, skip the second, and give the third indexes 2 to 4,
        // after which the loop stops. Customers beyond the sum of the counts get no detail.
        int cursor = 0;
        boolean end =false;
        for (int i = 0; i < allocRatio.size(); i++) {
            Integer ratio = allocRatio.get(i);
            if (ratio > 0) {
                int offset = cursor + ratio;
                if(offset > customers.size()){
                    offset = customers.size();
                    end = true;//客户已分配完
                }
                //获取该用户
                Long userId = userIds.get(i);
                String userName = userNameMap.get(userId);
                List<CustomerDto> customerDtoList = customers.subList(cursor, offset);
                for (CustomerDto customerDto : customerDtoList) {
                    //构建明细
                    CallTaskDetail taskDetail = buildTaskDetail(currentUser, callTaskId, userId, customerDto, userName,null,null);
                    taskDetails.add(taskDetail);
                }
                if(end){
                    break;
                }
                // The cursor moves only for positive counts, so users with zero take no customers.
                cursor += ratio;
            }
        }
        return taskDetails;
    }

    /**
     * 按照customer的user_id分配（任务回收）
     *
     * @param customers 所有的Customer
     * @param reqDto 请求
     * @param callTaskId 任务主记录
     * @return 任务明细
     */
    public List<CallTaskDetail> allocateByUserId(List<CustomerDto> customers, CallTaskReqDto reqDto, Long callTaskId) {
        // Each customer keeps the user id it already carries. Names are looked up with the
        // request's bizId and corpId, and a user missing from that lookup gets a null userName.
        // Details are built with no current user, so buildTaskDetail uses the request's bizId and
        // corpId and a creator of -1.
        log.info("allocateByUserId callTaskId: {}, reqDto:{}, customers:{}", callTaskId, reqDto, customers);

        if(CollectionUtils.isEmpty(taskDetails)){
            taskDetails = Lists.newArrayListWithCapacity(customers.size());
        }
        //先获取customer的user_id
        List<Long> userIds = customers.stream().map(CustomerDto::getUserId).collect(Collectors.toList());
        //查询所有分配到的用户的信息
        Map<Long,String> userNameMap = userMapper.selectUserIdAndNameByIds(reqDto.getBizId(),reqDto.getCorpId(),userIds);

        if(customers.size() == 0){
            return taskDetails;
        }
        //遍历所有customer
        for (CustomerDto customerDto : customers) {
            String userName = userNameMap.get(customerDto.getUserId());
            CallTaskDetail taskDetail = buildTaskDetail(null, callTaskId, customerDto.getUserId(),
                    customerDto, userName, reqDto.getBizId(),reqDto.getCorpId());
            taskDetails.add(taskDetail);
        }

        return taskDetails;
    }



    /**
     * The two branches differ only in where the business fields come from. With a null bizId they
     * come from currentUser, which must then be non-null, and createBy and updateBy are that
     * user's id. With a bizId given, bizId and corpId are used as passed and createBy and updateBy
     * are -1. Each detail gets a fresh num from IdGen and starts with zero call and success
     * counts.
     */
    private CallTaskDetail buildTaskDetail(CurrentUserInfo currentUser, Long callTaskId, Long userId,
                                           CustomerDto customer, String userName,Long bizId,String corpId) {
        if(bizId == null) {
            return CallTaskDetail.builder()
                    .num(idGen.getNum())
                    .bizId(currentUser.getBizId())
                    .corpId(currentUser.getCorpId())
                    .name(customer.getName())
                    .phone(customer.getPhone())
                    .callTaskId(callTaskId)
                    .userId(userId)
                    .userName(userName)
                    .callCount(0)
                    .callSuccessCount(0)
                    .createTime(new Date())
                    .createBy(currentUser.getId())
                    .updateTime(new Date())
                    .updateBy(currentUser.getId())
                    .build();
        }else{
            return CallTaskDetail.builder()
                    .num(idGen.getNum())
                    .bizId(bizId)
                    .corpId(corpId)
                    .name(customer.getName())
                    .phone(customer.getPhone())
                    .callTaskId(callTaskId)
                    .userId(userId)
                    .userName(userName)
                    .callCount(0)
                    .callSuccessCount(0)
                    .createTime(new Date())
                    .createBy(-1L)
                    .updateTime(new Date())
                    .updateBy(-1L)
                    .build();
        }
    }

    /**
     * 根据占比算每个人的客户数量
     * @param allocRatio 分配比例
     * @param customers 所有任务明细
     * @return 分配数量
     */
    public static List<Integer> rate2Num(List<Integer> allocRatio,List<CustomerDto> customers){
        // Turns shares into whole customer counts. Each share's exact portion of the customer
        // total is truncated, and whatever the truncation leaves over goes to the last entry. For
        // example, shares [2,1] with 7 customers give 4.67 and 2.33, truncated to [4,2], and the
        // missing 1 makes the result [4,3].
        List<Integer> allocNum = Lists.newArrayList();
        //任务总数
        int customerCount = customers.size();
        //比例总和
        int sum = allocRatio.stream().mapToInt(Integer::intValue).sum();
        for (Integer integer : allocRatio) {
            double rate = (double)integer/sum;
            double num = customerCount * rate;
            allocNum.add((int)num);
        }
        int allocSum = allocNum.stream().mapToInt(Integer::intValue).sum();
        if(customerCount > allocSum){
            int left = customerCount - allocSum;
            int index = allocRatio.size() - 1;
            allocNum.set(index,allocNum.get(index)+ left);
        }
        return allocNum;
    }
}
