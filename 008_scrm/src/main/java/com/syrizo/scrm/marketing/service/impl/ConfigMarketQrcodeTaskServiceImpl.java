/*
 * Loads a marketing qrcode record by id and skips it if the id is null, the record is missing or
 * it is already flagged with isSync 1. Otherwise it queues the record on a bounded pool of five
 * worker threads, where each task calls the qrcode configuration service. When that call throws,
 * the worker stores the error message and update time on the record and writes it back.
 */
package com.syrizo.scrm.marketing.service.impl;

import com.syrizo.scrm.common.utils.NamedThreadFactory;
import com.syrizo.scrm.common.utils.ThreadPoolMonitorUtils;
import com.syrizo.scrm.dal.marketing.entity.MarketingQrcode;
import com.syrizo.scrm.dal.marketing.mapper.MarketingQrcodeMapper;
import com.syrizo.scrm.marketing.service.ConfigMarketQrcodeTaskService;
import com.syrizo.scrm.marketing.service.MarketingQrcodeService;

import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingDeque;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * 处理任务相关
 */
@Service
public class ConfigMarketQrcodeTaskServiceImpl implements ConfigMarketQrcodeTaskService {
    private static final Logger log = LoggerFactory.getLogger(ConfigMarketQrcodeTaskServiceImpl.class);

    @Resource
    private MarketingQrcodeMapper marketingQrcodeMapper;

    @Autowired
    private MarketingQrcodeService marketingQrcodeService;

    /**
     * Core and maximum are both five, so the pool never grows past five threads. Up to 500 tasks
     * wait in the deque. No rejection handler is given, so once the queue is full, execute throws
     * RejectedExecutionException to the caller of handTask.
     */
    private ExecutorService executeService = new ThreadPoolExecutor(5, 5,
            10L, TimeUnit.SECONDS,
            new LinkedBlockingDeque<Runnable>(500),
            new NamedThreadFactory("ConfigMarketQrcodeExecuteService"));

    /**
     * Runs once after injection, so the pool is registered with the monitor before any task can be
     * queued.
     */
    @PostConstruct
    public void init() {
        ThreadPoolMonitorUtils.addToMonitor(executeService);
    }

    @Override
    public void handTask(Long id) {
        if (id == null) {
            return;
        }

        MarketingQrcode marketingQrcode = marketingQrcodeMapper.selectByPrimaryKey(id);
        if (marketingQrcode == null) {
            log.warn("marketingQrcode is null, id: {}", id);
            return;
        }

        // Records already flagged with isSync 1 are logged and never queued again.
        if (marketingQrcode.getIsSync() == 1) {
            log.warn("marketingQrcode is sync, id: {}", id);
            return;
        }

        runTask(marketingQrcode);
    }

    /**
     * 申请活码的任务
     */
    private void runTask(MarketingQrcode marketingQrcode) {
        // Returns as soon as the task is queued. Configuration and any error handling happen later
        // on a pool thread.
        executeService.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    marketingQrcodeService.configQrcode(marketingQrcode);
                } catch (Exception e) {
                    log.error("config qrcode error: ", e);
                    log.error("config qrcode id: {}", marketingQrcode.getId());

                    marketingQrcode.setSyncErrorMsg(e.getMessage());
                    marketingQrcode.setUpdateTime(new Date());

                    // A deleted record that fails is set to isSync 1 with a blank config id and
                    // url, so a later handTask call skips it.
                    if (marketingQrcode.getIsDeleted() == 1) {
                        marketingQrcode.setIsSync(1);
                        marketingQrcode.setQrConfigId("");
                        marketingQrcode.setQrCodeUrl("");
                    }

                    // Only the failure path writes the record here. This class writes nothing
                    // after a successful configuration.
                    marketingQrcodeMapper.updateByPrimaryKeySelective(marketingQrcode);
                }
            }
        });
    }
}
