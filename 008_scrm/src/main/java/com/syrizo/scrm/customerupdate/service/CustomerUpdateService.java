package com.syrizo.scrm.customerupdate.service;

import com.syrizo.scrm.common.dto.StrIdDto;
import com.syrizo.scrm.customerupdate.dto.ImportProgress;
import com.syrizo.scrm.customerupdate.dto.req.CustomerListReq;
import com.syrizo.scrm.customerupdate.dto.req.CustomerUpdateAddReq;
import com.syrizo.scrm.customerupdate.dto.req.CustomerUpdateListReq;
import com.syrizo.scrm.customerupdate.dto.req.CustomerUpdateTemplateReq;
import com.syrizo.scrm.customerupdate.dto.resp.CustomerListResp;
import com.syrizo.scrm.customerupdate.dto.resp.CustomerUpdateResp;
import com.syrizo.scrm.customerupdate.dto.resp.CustomerUpdateTaskProgressResp;

import java.util.List;

import org.springframework.web.multipart.MultipartFile;

/**
 * @description: 客户更新服务
 **/
public interface CustomerUpdateService {
    /**
     * 客户更新主任务列表
     */
    List<CustomerUpdateResp> list(CustomerUpdateListReq req);

    /**
     * 更新模板
     */
    String template(CustomerUpdateTemplateReq req);

    /**
     * 客户更新单个任务新增
     */
    String add(CustomerUpdateAddReq req, MultipartFile file);

    /**
     * 更新客户更新任务进度，EXCEL文件导入阶段
     */
    void updateImportProgress(ImportProgress importProgress);

    /**
     * 客户更新任务第一阶段完成，处理子任务已经生成
     */
    void onFinished(ImportProgress importProgress);

    /**
     * 客户更新主任务明细
     */
    CustomerUpdateTaskProgressResp progress(StrIdDto req);

    /**
     * 客户更新主任务明细之下的客户列表
     */
    List<CustomerListResp> customerList(CustomerListReq req);

    /**
     * 再次更新客户
     */
    String addAgain(CustomerUpdateAddReq req, MultipartFile file);
}
