/*
 * Declares call task operations. Tasks can be listed, offered as options, looked up by id and
 * detailed, and their details exported to an HTTP response. They are created from a request or
 * from imported customers, and can be transferred, have their progress updated, and be cancelled
 * by an external task id. Per-task detail statistics are available for one task or as a list.
 * Voice tasks have their own path: checkCreateVoice produces customers, createNewVoiceTask takes
 * them with the current user, and executeVoiceTask and send run the work. Uploaded files can be
 * read as customers or converted by file name.
 */
package com.syrizo.scrm.call.service;

import com.syrizo.scrm.call.dto.req.CallRecordReqDto;
import com.syrizo.scrm.call.dto.req.CallTaskReqDto;
import com.syrizo.scrm.call.dto.resp.CallTaskRespDto;
import com.syrizo.scrm.common.dto.CurrentUserInfo;
import com.syrizo.scrm.common.service.dto.CustomerDto;
import com.syrizo.scrm.common.service.dto.resp.BatchPhoneDto;
import com.syrizo.scrm.dal.call.entity.CallTask;

import java.io.InputStream;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

public interface CallTaskService {

    List<CallTaskRespDto> list(CallTaskReqDto reqDto);

    List<CallTaskRespDto> taskOption(CallTaskReqDto reqDto);

    CallTask taskInfo(Long taskId);

    List<CallTaskRespDto> detail(CallTaskReqDto reqDto);

    void detailExport(CallTaskReqDto reqDto, HttpServletResponse response);

    Long create(CallTaskReqDto reqDto);

    /**
     * Parses customers from an uploaded Excel stream.
     */
    List<CustomerDto> importExcelFile(InputStream inputStream);

    void transfer(CallTaskReqDto reqDto);

    void updateProgress(Long bizId);

    CallTaskRespDto customerDetail(CallTaskReqDto reqDto);

    CallRecordReqDto.CallTaskDetailStatisticRespDto taskDetailStatistic(CallTaskReqDto reqDto);

    List<CallRecordReqDto.CallTaskDetailStatisticRespDto> taskDetailStatisticList(CallTaskReqDto reqDto);

    void notice(CallTaskReqDto reqDto);

    boolean isOpenCrm();

    void executeVoiceTask();

    void send();

    /**
     * Cancels by external task id rather than by the internal Long id used elsewhere in this
     * interface.
     */
    void cancel(String externalTaskId);

    String convertFile(InputStream inputStream, String fileName);

    BatchPhoneDto phoneBatchId(CallTaskReqDto reqDto);

    /**
     * Takes the acting user and a prepared customer list explicitly and returns the new task id.
     */
    Long createNewVoiceTask(CallTaskReqDto reqDto, CurrentUserInfo user, List<CustomerDto> customers);

    /**
     * Returns the customer list for a voice task request, filtered by the given call source.
     */
    List<CustomerDto> checkCreateVoice(CallTaskReqDto reqDto, Integer callSource);

    CallTask selectByTaskId(Long taskId);

    void deleteUnUsedTaskDetail(CallTask callTask);
}
