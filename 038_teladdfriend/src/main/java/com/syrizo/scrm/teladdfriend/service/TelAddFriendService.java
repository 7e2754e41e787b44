/*
 * Declares the task operations of the phone add-friend feature. They create, edit, apply and query
 * tasks, along with their mobile numbers, details and statistics, and include argument-free
 * methods for success and failure handling and a reminder method.
 */
package com.syrizo.scrm.teladdfriend.service;

import com.syrizo.scrm.dal.telAddFriend.dto.TelAddFriendDetailDto;
import com.syrizo.scrm.teladdfriend.dto.MobileDto;
import com.syrizo.scrm.teladdfriend.dto.RemindToAddFriendReqDto;
import com.syrizo.scrm.teladdfriend.dto.TaskBaseDto;
import com.syrizo.scrm.teladdfriend.dto.TaskDetailDto;
import com.syrizo.scrm.teladdfriend.dto.TaskMobileReqDto;
import com.syrizo.scrm.teladdfriend.dto.TaskMobileRespDto;
import com.syrizo.scrm.teladdfriend.dto.TaskSimpleInfoReqDto;
import com.syrizo.scrm.teladdfriend.dto.TaskSimpleInfoRespDto;
import com.syrizo.scrm.teladdfriend.dto.TaskStatisticDto;
import com.syrizo.scrm.teladdfriend.dto.TaskWeworkUserAddFriendDto;
import com.syrizo.scrm.teladdfriend.dto.TaskWeworkUserAddFriendReq;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendAddReqDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendApplyDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendDetailReqDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendListReqDto;
import com.syrizo.scrm.teladdfriend.dto.TelAddFriendListRespDto;

import java.util.List;

public interface TelAddFriendService {

    List<TaskMobileRespDto> taskMobileList(TaskMobileReqDto taskMobileReqDto);

    /**
     * Supplies the rows of the add-friend detail download in ImportFileServiceImpl. That caller
     * first copies the task number, query text, status, creation-time range and join-room flag
     * into the request.
     */
    List<TelAddFriendDetailDto> detailList(TelAddFriendDetailReqDto telAddFriendDetailReqDto);

    List<TelAddFriendListRespDto> taskList(TelAddFriendListReqDto telAddFriendListReqDto);

    Long add(TelAddFriendAddReqDto telAddFriendAddReqDto);

    void apply(TelAddFriendApplyDto telAddFriendApplyDto);

    void addFriendSuccessTask();

    void addFriendFailTask();

    /**
     * Takes and returns a MobileDto, so the filtered result comes back in the same type as the
     * input.
     */
    MobileDto getFilterMobiles(MobileDto mobileDto);

    void remindToAddFriend(RemindToAddFriendReqDto remindToAddFriendReqDto);

    TaskSimpleInfoRespDto taskSimpleInfo(TaskSimpleInfoReqDto reqDto);

    TaskDetailDto detail(TaskBaseDto reqDto);

    void edit(TelAddFriendAddReqDto param);

    TaskStatisticDto taskStatistic(TaskBaseDto reqDto);

    /**
     * Supplies the rows of the member add-detail export in ImportFileServiceImpl, which passes its
     * request through unchanged.
     */
    List<TaskWeworkUserAddFriendDto> weworkUserAddList(TaskWeworkUserAddFriendReq param);
}
