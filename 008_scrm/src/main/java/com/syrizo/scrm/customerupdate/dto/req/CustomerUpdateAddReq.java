/*
 * Checks a request to create a customer update task before it is saved. One validateParams call
 * rejects bad input with IllegalArgumentException or BusinessException. Which rules apply depends
 * on the task type and the input type. Manual input needs a customer list and either tags or a
 * channel. File import needs a non-empty uploaded file, and a WeWork update task also needs a
 * valid remark-name handling mode.
 */
package com.syrizo.scrm.customerupdate.dto.req;

import com.google.common.base.Preconditions;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.scrm.customerupdate.enums.InputTypeEnum;
import com.syrizo.scrm.customerupdate.enums.RemarkHandlerWayEnum;
import com.syrizo.scrm.customerupdate.enums.TagHandlerType;
import com.syrizo.scrm.customerupdate.enums.TaskTypeEnum;

import java.util.List;
import java.util.Objects;

import lombok.Data;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.web.multipart.MultipartFile;

@Data
public class CustomerUpdateAddReq {
    private String id;
    /**
     * 任务类型
     */
    private Integer taskType;
    /**
     * 销售线
     */
    private String productLineId;
    /**
     * 任务名称
     */
    private String name;
    /**
     * 输入方式
     */
    private Integer inputType;
    /**
     * 客户集合
     */
    private List<String> customers;
    /**
     * 标签id集合
     */
    private List<String> tagIds;
    /**
     * 标签处理方式
     */
    private Integer tagHandleWay;
    /**
     * 渠道id
     */
    private String channelId;
    /**
     * 备注名处理方式
     */
    private Integer remarkNameHandleWay;

    /**
     * The file argument is read only in the file-import branch, so it may be null for manual
     * input. The order of checks decides which message is reported first.
     */
    public void validateParams(MultipartFile file) {
        Preconditions.checkArgument(Objects.nonNull(taskType), "任务类型不能为空");
        TaskTypeEnum taskTypeEnum = TaskTypeEnum.get(taskType);
        Preconditions.checkArgument(Objects.nonNull(taskTypeEnum), "任务类型值不合法");

        // The literal text "null" counts as empty, the same as a blank name.
        Preconditions.checkArgument(StringUtils.isNotBlank(name) && !"null".equals(name), "任务名称不能为空");
        Preconditions.checkArgument(Objects.nonNull(inputType), "添加客户方式不能为空");
        InputTypeEnum inputTypeEnum = InputTypeEnum.get(inputType);
        Preconditions.checkArgument(Objects.nonNull(inputTypeEnum), "添加客户方式值不合法");
        Preconditions.checkArgument(Objects.nonNull(tagHandleWay), "标签处理方式不能为空");
        TagHandlerType tagHandleWayEnum = TagHandlerType.get(tagHandleWay);
        Preconditions.checkArgument(Objects.nonNull(tagHandleWayEnum), "标签处理方式值不合法");
        //销售线
        if(TaskTypeEnum.MOBILE_CUSTOMER_UPDATE.getValue() == taskType) {
            Preconditions.checkArgument(StringUtils.isNotBlank(productLineId) && !"null".equals(productLineId), "销售线不能为空");
        }
        //手动输入
        if(InputTypeEnum.MANUAL_INPUT.getValue() == inputType) {
            Preconditions.checkArgument(CollectionUtils.isNotEmpty(customers), "客户集合不能为空");
            // The limit is inclusive: 5000 customers pass and 5001 fail.
            Preconditions.checkArgument(customers.size() <= 5000, "客户数量不能超过5000");
            // Tags and channel may each be missing, but not both. For example, empty tagIds with
            // channelId "null" is rejected.
            if(CollectionUtils.isEmpty(tagIds) && (StringUtils.isBlank(channelId) || "null".equals(channelId))) {
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, "标签和数据渠道不能同时为空");
            }
        } else {//文件导入
            // Any input type other than manual input is treated as a file import. This needs a
            // file of at least one byte.
            Preconditions.checkArgument(file != null && file.getSize() > 0, "上传文件为空");
            //企微更新客户
            if(TaskTypeEnum.WEWORK_CUSTOMER_UPDATE.getValue() == taskType) {
                // The remark-name mode is checked only for WeWork updates that use file import.
                Preconditions.checkArgument(Objects.nonNull(remarkNameHandleWay), "备注名导入值不能为空");
                RemarkHandlerWayEnum remarkNameHandleWayEnum = RemarkHandlerWayEnum.get(remarkNameHandleWay);
                Preconditions.checkArgument(Objects.nonNull(remarkNameHandleWayEnum), "备注名导入值不合法");
            }
        }
    }

}
