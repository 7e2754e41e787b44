/*
 * Declares a single query that returns the tuition report rows matching a TuitionReportReq.
 */
package com.syrizo.scrm.order.service;

import cn.mirevo.customer.center.dto.req.TuitionReportReq;
import cn.mirevo.customer.center.dto.resp.TuitionReportDto;

import java.util.List;

/**
 * 学费报告
 */
public interface TuitionReportService {

    List<TuitionReportDto> tuitionReport(TuitionReportReq req);
}
