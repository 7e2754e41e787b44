/*
 * Declares the MyBatis statements for TelAddFriendTaskDetail rows and the DTO views built from
 * them, on top of the generic table methods from the tk.mybatis Mapper. Queries filter by task
 * number, business id, corp id, employee number, mobile and status, and each @Param name is the
 * placeholder the bound SQL has to use. Listings come in count/page pairs with matching filters,
 * such as detailListCount with detailList and selectDetailCountByTaskId with selectDetailByTaskId.
 */
package com.syrizo.scrm.dal.telAddFriend.mapper;

import com.syrizo.common.sqlbuilder.dto.PageDto;
import com.syrizo.scrm.dal.annotations.MapF2F;
import com.syrizo.scrm.dal.telAddFriend.dto.ApplyDetailDto;
import com.syrizo.scrm.dal.telAddFriend.dto.DetailListReqDto;
import com.syrizo.scrm.dal.telAddFriend.dto.TaskMobileDto;
import com.syrizo.scrm.dal.telAddFriend.dto.TelAddFriendDetailDto;
import com.syrizo.scrm.dal.telAddFriend.dto.TelAddFriendId2StatusCount;
import com.syrizo.scrm.dal.telAddFriend.dto.TelAddFriendQueryResp;
import com.syrizo.scrm.dal.telAddFriend.dto.VipAddFriendDetailDto;
import com.syrizo.scrm.dal.telAddFriend.dto.WeworkUserNameDto;
import com.syrizo.scrm.dal.telAddFriend.dto.WeworkUserStatusDto;
import com.syrizo.scrm.dal.telAddFriend.entity.TelAddFriendTaskDetail;

import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.annotations.Param;

import tk.mybatis.mapper.common.Mapper;

/**
 * The tk.mybatis base interface supplies insert, select, update and delete by entity and primary
 * key, so only statements it cannot express are declared here.
 */
public interface TelAddFriendTaskDetailMapper extends Mapper<TelAddFriendTaskDetail> {

    /**
     * The list is bound under the name taskNums, so one call covers several tasks.
     */
    List<TelAddFriendId2StatusCount> queryStatusByTaskNums(@Param("taskNums") List<String> taskNums);

    List<WeworkUserNameDto> queryWeworkUserNameByTaskNums(@Param("taskNums") List<String> taskNums, @Param("corpId") String corpId);

    /**
     * With a single unannotated argument, MyBatis exposes the DetailListReqDto properties to the
     * statement by their own names; detailList and vipDetailList take the same object, so one
     * request can drive the count and either list.
     */
    Integer detailListCount(DetailListReqDto detailListReqDto);

    List<TelAddFriendDetailDto> detailList(DetailListReqDto detailListReqDto);

    List<VipAddFriendDetailDto> vipDetailList(DetailListReqDto detailListReqDto);

    /**
     * Returns one entity, so MyBatis throws TooManyResultsException if the statement yields more
     * than one row and returns null when it yields none.
     */
    TelAddFriendTaskDetail selectByDetailNum(String detailNum);

    List<ApplyDetailDto> selectInApplyDetail(@Param("beforeThreeDay") Date beforeThreeDay);

    TelAddFriendTaskDetail selectByApplyDetail(@Param("mobile") String mobile, @Param("weworkUserNum")
            String weworkUserNum, @Param("corpId") String corpId);

    /**
     * The Java argument expireDay is bound as beforeDay, so the statement must reference
     * beforeDay.
     */
    List<ApplyDetailDto> selectExpireTask(@Param("beforeDay") Date expireDay);

    Set<String> selectWeworkUserNumsByTaskNumAndStatus(@Param("taskNum")String taskNum, @Param("status")Integer status);

    @MapF2F
    Map<String, Integer> selectWeworkUserNumAndAllocateCount(@Param("taskNum")String taskNum, @Param("weworkUserNums") Collection<String> weworkUserNums);

    /**
     * The primitive int return means a null result from the statement makes MyBatis throw
     * BindingException instead of returning zero.
     */
    int getWeworkUserMobileCount(@Param("taskNum") String taskNum, @Param("weworkUserNum")String weworkUserNum,
                                  @Param("status") Integer status);

    /**
     * The DTO is bound under the name param, so the statement reads its fields as param.field
     * rather than as bare property names.
     */
    List<TelAddFriendTaskDetail> selectByParams(@Param("param") TaskMobileDto taskMobileDto);

    /**
     * Uses the same param-wrapped TaskMobileDto as selectByParams but returns Long values instead
     * of entities.
     */
    List<Long> selectToTaskBizIds(@Param("param") TaskMobileDto taskMobileDto);

    /**
     * 批量插入任务电话加好友明细
     *
     * @param telAddFriendTaskDetails 电话明细
     */
    void batchInsert(@Param("details") List<TelAddFriendTaskDetail> telAddFriendTaskDetails);

    /**
     * 查询企业用户名下对应手机号
     */
    List<TelAddFriendTaskDetail> selectByCorpIdWeworkUserNumAndTel(@Param("corpId") String corpId,
                                                                   @Param("weworkUserNum") String weworkUserNum,
                                                                   @Param("tel") String tel);

    /**
     * 更新手机号的任务状态
     */
    void updateStatusById(@Param("status") Integer status,
                                  @Param("contactId")String contactId,
                                  @Param("detailId") Long detailId,
                                  @Param("addTime") Date addTime);

    List<String> queryWeworkUserNumByTaskNum(@Param("corpId") String corpId, @Param("taskNum") String taskNum);

    /**
     * 查询电话明细状态数量
     */
    int selectTaskStatusCount(@Param("taskNum") String taskNum, @Param("status") Integer status);

    int queryWeworkUserCount(@Param("taskNum") String taskNum, @Param("weworkUserNum") String weworkUserNum);

    /**
     * Paging comes from pageDto, which the statement reads as pageDto.field.
     */
    List<WeworkUserStatusDto> selectWeworkUserTaskStatusList(@Param("taskNum") String taskNum,
                                                             @Param("weworkUserNum") String weworkUserNum,
                                                             @Param("pageDto") PageDto pageDto);

    /**
     * 查询管理子账号添加的好友
     */
    @MapF2F
    Map<Long, String> selectByWeworkUserNum(@Param("taskNum") String taskNum, @Param("weworkUserNum") String weworkUserNum);

    /**
     * 查询电话明细列表
     *
     * @param ids 主键ID
     * @return 电话明细列表
     */
    List<TelAddFriendTaskDetail> queryAddDetailList(@Param("list") List<String> ids);

    /**
     * 批量更新
     *
     * @param needUpdates 需要更新的列表
     */
    int batchUpdate(List<TelAddFriendTaskDetail> needUpdates);

    /**
     * 根据号码查询电话明细
     *
     * @param bizId 业务ID
     * @param nums  电话
     * @return 电话明细
     */
    List<TelAddFriendTaskDetail> queryByNums(@Param("bizId") Long bizId, @Param("nums") Collection<String> nums);

    /**
     * 根据状态查询记录
     *
     * @param taskNum 任务编号
     * @param status  任务状态
     * @return 电话明细
     */
    List<TelAddFriendTaskDetail> queryListByStatus(@Param("taskNum") String taskNum, @Param("status") int status);

    List<String> queryNeedSendWeworkIds();

    /**
     * One call applies the same sendStatus and remark to every id in taskDetailIds; the void
     * return means the affected-row count is not reported.
     */
    void updateStatusByIds(@Param("ids") Collection<Long> taskDetailIds,
                           @Param("sendStatus") Integer sendStatus,
                           @Param("remark") String remark);

    /**
     * 员工在任务中对该手机号的加好友状态
     */
    Integer queryStatusByTaskNumAndPhone(@Param("bizId") Long bizId, @Param("taskNum") String taskNum,
                                         @Param("mobile") String mobile, @Param("weworkUserNum") String weworkUserNum);

    /**
     * 各任务中处于该状态的明细数：任务编号 -> 数量
     */
    @MapF2F
    Map<String, Integer> queryTaskStatusCount(@Param("bizId") Long bizId, @Param("status") Integer status,
                                              @Param("taskNums") Collection<String> taskNums);

    /**
     * SOP 里一个加好友任务的明细；userId 为执行员工的编号，runStatus 为空时不按状态过滤
     */
    int selectDetailCountByTaskId(@Param("bizId") Long bizId, @Param("taskNum") String taskNum,
                                  @Param("userId") String userId, @Param("runStatus") Integer runStatus);

    /**
     * Takes the same four filters as selectDetailCountByTaskId plus pageDto, so one set of
     * arguments yields both the total and a page.
     */
    List<TelAddFriendQueryResp> selectDetailByTaskId(@Param("bizId") Long bizId, @Param("taskNum") String taskNum,
                                                     @Param("userId") String userId, @Param("runStatus") Integer runStatus,
                                                     @Param("pageDto") PageDto pageDto);
}
