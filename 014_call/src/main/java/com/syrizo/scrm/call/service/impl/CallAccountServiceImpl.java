/*
 * Manages outbound-call lines (CallAccount rows) and their seat lists. It creates, modifies,
 * lists, enables or disables and deletes lines, parses seat spreadsheets, and replaces or lists
 * the seats of a line. Every public method except importSeat first resolves the logged-in staff
 * member through StaffService and fails if there is none; that staff account name is stamped as
 * creator or updater. A line is identified by supplier type, way type and a way account taken from
 * its config JSON, and which JSON field is used depends on the supplier. Seat import is two steps:
 * importSeat only parses the workbook into DTOs, and addSeat then replaces the stored seats of one
 * line.
 */
package com.syrizo.scrm.call.service.impl;

import com.alibaba.dubbo.common.utils.CollectionUtils;
import com.github.pagehelper.Page;
import com.github.pagehelper.PageHelper;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.syrizo.common.errorcode.CommonErrorCode;
import com.syrizo.common.exception.BusinessException;
import com.syrizo.common.utils.JacksonUtil;
import com.syrizo.scrm.call.dto.CallAccountConfig;
import com.syrizo.scrm.call.dto.req.CallAccountReqDto;
import com.syrizo.scrm.call.dto.req.CallAccountSeatReqDto;
import com.syrizo.scrm.call.dto.resp.CallAccountRespDto;
import com.syrizo.scrm.call.dto.resp.CallAccountSeatRespDto;
import com.syrizo.scrm.call.enums.ApiTypeEnum;
import com.syrizo.scrm.call.enums.CallOutTypeEnum;
import com.syrizo.scrm.call.service.CallAccountService;
import com.syrizo.scrm.common.enums.EnumDto;
import com.syrizo.scrm.common.utils.IdGen;
import com.syrizo.scrm.dal.call.entity.CallAccount;
import com.syrizo.scrm.dal.call.entity.CallAccountCriteria;
import com.syrizo.scrm.dal.call.entity.CallAccountSeat;
import com.syrizo.scrm.dal.call.entity.CallAccountSeatCriteria;
import com.syrizo.scrm.dal.call.entity.CallAccountUsing;
import com.syrizo.scrm.dal.call.mapper.CallAccountMapper;
import com.syrizo.scrm.dal.call.mapper.CallAccountSeatMapper;
import com.syrizo.scrm.dal.call.mapper.CallAccountUsingMapper;
import com.syrizo.scrm.roc.dto.Staff;
import com.syrizo.scrm.roc.service.StaffService;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellType;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * 呼叫线路Service业务层处理
 */
@Service
public class CallAccountServiceImpl implements CallAccountService {
    private static final Logger log = LoggerFactory.getLogger(CallAccountServiceImpl.class);

    //Excel解析
    private static final int HEADER_ROWS = 1; //行首行标题
    /**
     * Compared with the physical row count minus the header, so a sheet with a header plus 5000
     * data rows (5001 physical rows) passes, and 5002 physical rows are rejected.
     */
    private static final int MAX_ROWS = 5000; //允许最多解析的行，不包括报头行
    /**
     * parseExcel compares these three header texts with exact string equality against the first
     * three header cells, so spacing and full-width punctuation must match exactly.
     */
    private static final String HEADER_FIRST_CELL_STR = "坐席编号（必填）";
    private static final String HEADER_SECOND_CELL_STR = "外显号（必填）";
    private static final String HEADER_THIRD_CELL_STR = "归属地（必填）";

    /**
     * Supplies the num business key for new lines and for every seat row written by addSeat.
     */
    @Autowired
    private IdGen idGen;
    @Resource
    private CallAccountMapper callAccountMapper;
    /**
     * Usage records link a line to businesses; any record for a line blocks disabling or deleting
     * it and supplies the business names shown in the list.
     */
    @Resource
    private CallAccountUsingMapper callAccountUsingMapper;
    @Resource
    private CallAccountSeatMapper callAccountSeatMapper;
    @Resource
    private StaffService staffService;

    /**
     * Creates a line after checking supplier type, way type and config JSON, derives the way
     * account from the parsed config, rejects duplicates, then inserts with a fresh num and audit
     * fields.
     */
    @Override
    public void add(CallAccountReqDto req){
        Staff staff = staffService.getRocLoginUserInfo();
        if(Objects.isNull(staff)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("add call account staff AccountName: {}, name : {}，req:{} ", staff.getSAMAccountName(), staff.getName(), req);

        Preconditions.checkArgument(req.getSupplierType()!=null, "外呼供应商类型为空");
        Preconditions.checkArgument(req.getWayType()!=null, "外呼模式为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getConfigJson()), "外呼配置为空");

        //1.解析json串字段内容
        CallAccountConfig callAccountConfig = null;
        // A JSON parse failure is rethrown as IllegalArgumentException, the same exception type
        // the Preconditions checks throw, so callers see one failure type for bad input.
        try {
            callAccountConfig = JacksonUtil.str2Obj(req.getConfigJson(), CallAccountConfig.class);
        } catch (IOException e) {
            log.error("parse config json failed, json:{}", req.getConfigJson(), e);
            throw new IllegalArgumentException("外呼配置格式不正确，无法正常解析。");
        }

        //2.赋值
        CallAccount callAccount;
        // Picks the way account by supplier: RONG_LIAN and ZHONG_TONG use accountName, RONG_YING
        // uses appId, and any other supplier type falls through to callLine.
        if(req.getSupplierType()==CallOutTypeEnum.RONG_LIAN.getValue()
                || req.getSupplierType()==CallOutTypeEnum.ZHONG_TONG.getValue()){
            log.info("add call account callAccountConfig:{} ", callAccountConfig);
            callAccount = CallAccount.builder()
                    .supplierType(req.getSupplierType())
                    .wayType(req.getWayType())
                    .wayAccount(callAccountConfig.getAccountName())
                    .build();
        }else if(req.getSupplierType()==CallOutTypeEnum.RONG_YING.getValue()){
            //appid
            callAccount = CallAccount.builder()
                    .supplierType(req.getSupplierType())
                    .wayType(req.getWayType())
                    .wayAccount(callAccountConfig.getAppId())
                    .build();
        }else {
            //呼叫线路
            callAccount = CallAccount.builder()
                    .supplierType(req.getSupplierType())
                    .wayType(req.getWayType())
                    .wayAccount(callAccountConfig.getCallLine())
                    .build();
        }

        // ZHONG_TONG is the only supplier allowed a blank way account; for example, a RONG_YING
        // config without appId fails here with PARAM_ERROR before any database access.
        if(StringUtils.isBlank(callAccount.getWayAccount()) && !req.getSupplierType().equals(CallOutTypeEnum.ZHONG_TONG.getValue())){
            throw new BusinessException(CommonErrorCode.PARAM_ERROR, "外呼账号不能为空");
        }

        //3.唯一性校验
        CallAccount exist = callAccountMapper.selectOne(callAccount);
        // At the lookup above, the entity carries only supplier type, way type and way account;
        // num, config, timestamps and creators are set only after the duplicate check.
        Preconditions.checkArgument(exist==null, "外呼线路已存在");

        //4.入库
        callAccount.setNum(idGen.getNum());
        callAccount.setConfigJson(req.getConfigJson());
        callAccount.setCreateTime(new Date());
        callAccount.setUpdateTime(new Date());
        callAccount.setCreateBy(staff.getSAMAccountName());
        callAccount.setUpdateBy(staff.getSAMAccountName());
        // isEnabled is never set in this method, so the stored value comes from whatever the
        // insert leaves for a missing field.
        callAccountMapper.insertSelective(callAccount);
    }

    /**
     * Updates the config of an existing line found by num. Supplier type and way type must equal
     * the stored values; the way account is re-derived and re-checked for duplicates only when it
     * changes.
     */
    @Override
    public void mod(CallAccountReqDto req){
        Staff staff = staffService.getRocLoginUserInfo();
        if(Objects.isNull(staff)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("mod call account staff AccountName: {}, name : {}，req:{} ", staff.getSAMAccountName(), staff.getName(), req);
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getNum()), "num为空");
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getConfigJson()), "外呼配置为空");
        Preconditions.checkArgument(req.getSupplierType()!=null, "外呼供应商类型为空");
        Preconditions.checkArgument(req.getWayType()!=null, "外呼模式为空");

        //1.查询是否存在
        CallAccount callAccount = callAccountMapper.selectOne(CallAccount.builder().num(req.getNum()).build());
        // The loaded row keeps its id, which the final primary-key update relies on.
        Preconditions.checkArgument(callAccount!=null, "外呼线路不存在");

        //2.不允许修改的字段（供应商、模式）
        if(req.getSupplierType()!=callAccount.getSupplierType() || req.getWayType()!=callAccount.getWayType()){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "外呼服务商和模式不允许修改");
        }

        //3.解析外呼配置
        CallAccountConfig callAccountConfig = null;
        try {
            callAccountConfig = JacksonUtil.str2Obj(req.getConfigJson(), CallAccountConfig.class);
        } catch (IOException e) {
            log.error("parse config json failed, json:{}", req.getConfigJson(), e);
            throw new IllegalArgumentException("外呼配置格式不正确，无法正常解析。");
        }

        //4.唯一性校验
        CallAccount callAccountQuery;
        CallAccount exist;
        log.info("mod call account callAccountConfig:{} ", callAccountConfig);
        if(req.getSupplierType()==CallOutTypeEnum.RONG_LIAN.getValue()
                || req.getSupplierType()==CallOutTypeEnum.ZHONG_TONG.getValue()){
            // The uniqueness query runs only when the derived account differs from the stored one;
            // otherwise the row would find itself and be rejected. Example: stored account A and
            // config A skips the query, while config B queries for B and fails if another row
            // already holds it.
            if(!Objects.equals(callAccountConfig.getAccountName(), callAccount.getWayAccount())){
                callAccountQuery = CallAccount.builder()
                        .supplierType(req.getSupplierType())
                        .wayAccount(callAccountConfig.getAccountName())
                        .wayType(req.getWayType())
                        .build();
                exist = callAccountMapper.selectOne(callAccountQuery);
                Preconditions.checkArgument(exist==null, "外呼线路已存在");
                callAccount.setWayAccount(callAccountConfig.getAccountName());
            }
        }else if(req.getSupplierType()==CallOutTypeEnum.RONG_YING.getValue()){
            // Same rule as above, with appId as the account for RONG_YING.
            if(!callAccountConfig.getAppId().equals(callAccount.getWayAccount())){
                callAccountQuery = CallAccount.builder()
                        .supplierType(req.getSupplierType())
                        .wayAccount(callAccountConfig.getAppId())
                        .wayType(req.getWayType())
                        .build();
                exist = callAccountMapper.selectOne(callAccountQuery);
                Preconditions.checkArgument(exist==null, "外呼线路已存在");
                callAccount.setWayAccount(callAccountConfig.getAppId());
            }
        }else {
            // Same rule for every remaining supplier type, using callLine as the account.
            if(!callAccountConfig.getCallLine().equals(callAccount.getWayAccount())){
                callAccountQuery = CallAccount.builder()
                        .wayType(req.getWayType())
                        .supplierType(req.getSupplierType())
                        .wayAccount(callAccountConfig.getCallLine())
                        .build();
                exist = callAccountMapper.selectOne(callAccountQuery);
                Preconditions.checkArgument(exist==null, "外呼线路已存在");
                callAccount.setWayAccount(callAccountConfig.getCallLine());
            }
        }


        //5.更新
        callAccount.setUpdateBy(staff.getSAMAccountName());
        callAccount.setUpdateTime(new Date());
        callAccount.setConfigJson(req.getConfigJson());
        // Writes the loaded entity back by its id, with the new config, updater, time and possibly
        // a new way account.
        callAccountMapper.updateByPrimaryKeySelective(callAccount);
    }
    /**
     * Lists lines whose isEnabled is at least 0, so rows with a negative value never appear.
     * Supplier type, way type and account filters apply only when present, and paging applies only
     * when pageDto is given.
     */
    @Override
    public List<CallAccountRespDto> list(CallAccountReqDto req){
        Staff staff = staffService.getRocLoginUserInfo();
        if(Objects.isNull(staff)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("call account list staff AccountName: {}, name : {}，req:{} ", staff.getSAMAccountName(), staff.getName(), req);
        CallAccountCriteria callAccountCriteria = new CallAccountCriteria();
        CallAccountCriteria.Criteria criteria = callAccountCriteria.createCriteria();
        criteria.andIsEnabledGreaterThanOrEqualTo(0);
        if(req.getSupplierType()!=null){
            criteria.andSupplierTypeEqualTo(req.getSupplierType());
        }
        // The account text goes to the LIKE condition unchanged, so any wildcard has to come from
        // the caller.
        if(req.getAccount()!=null){
            // 模糊查询
            criteria.andWayAccountLike(req.getAccount());
        }
        if(req.getWayType()!=null){
            criteria.andWayTypeEqualTo(req.getWayType());
        }

        // Without pageDto every matching row is returned and no count is written back.
        if(req.getPageDto() == null){
            List<CallAccount> callAccountList = callAccountMapper.selectByExample(callAccountCriteria);
            return buildCallAccountResultList(callAccountList);
        }
        // 分页
        Page<CallAccount> page = PageHelper.startPage(req.getPageDto().getPageNum(), req.getPageDto().getPageSize())
                .doSelectPage(() -> callAccountMapper.selectByExample(callAccountCriteria));
        // 赋值给分页对象
        req.getPageDto().setCount((int) page.getTotal());
        // The total from PageHelper's count is cast to int and written into the request's pageDto
        // as a side effect that callers read for paging.
        return buildCallAccountResultList(page.getResult());
    }

    /**
     * Maps lines to response DTOs, running one usage query per line to collect the names of the
     * businesses using it. Supplier and way type codes are turned into enum DTOs. An empty or null
     * input returns an immutable empty list.
     */
    private List<CallAccountRespDto> buildCallAccountResultList(List<CallAccount> callAccountList) {
        if(CollectionUtils.isEmpty(callAccountList)){
            return Collections.emptyList();
        }
        List<CallAccountRespDto> accounts = Lists.newArrayList();
        List<CallAccountUsing> usings;
        for (CallAccount callAccount : callAccountList) {
            usings = callAccountUsingMapper.select(CallAccountUsing.builder().callAccountId(callAccount.getId()).build());
            List<String> names = usings.stream().map(CallAccountUsing::getBizName).collect(Collectors.toList());
            accounts.add(CallAccountRespDto.builder()
                    .num(callAccount.getNum())
                    .supplierType(EnumDto.from(CallOutTypeEnum.get(callAccount.getSupplierType())))
                    .wayType(EnumDto.from(ApiTypeEnum.get(callAccount.getWayType())))
                    .configJson(callAccount.getConfigJson())
                    .bizNameList(names)
                    .account(callAccount.getWayAccount())
                    .build());
        }
        return accounts;
    }

    /**
     * Toggles a line's enabled flag and does not take the target state from the request. A stored
     * 0 becomes 1; any other stored value becomes 0. Only the move to disabled checks usage.
     */
    @Override
    public void enable(CallAccountReqDto req){
        Staff staff = staffService.getRocLoginUserInfo();
        if(Objects.isNull(staff)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("enable call account staff AccountName: {}, name : {}，req:{} ", staff.getSAMAccountName(), staff.getName(), req);

        Preconditions.checkArgument(StringUtils.isNotBlank(req.getNum()), "num为空");
        CallAccount callAccount = callAccountMapper.selectOne(CallAccount.builder().num(req.getNum()).build());
        Preconditions.checkArgument(callAccount!=null, "外呼线路不存在");


        //启用：1； 禁用：0
        int isEnabled = callAccount.getIsEnabled()==0?1:0;
        if(isEnabled==0){
            //禁用时需要判定是否有被企业使用
            int used = callAccountUsingMapper.selectCount(CallAccountUsing.builder().callAccountId(callAccount.getId()).build());
            // Example: a line with two usage records yields used = 2, so disabling is refused
            // until those business configurations are removed.
            Preconditions.checkArgument(used<=0, "线路已被使用，需要禁用请移除相应的企业配置！");
        }

        callAccount.setIsEnabled(isEnabled);
        callAccount.setUpdateTime(new Date());
        callAccount.setUpdateBy(staff.getSAMAccountName());
        callAccountMapper.updateByPrimaryKeySelective(callAccount);
    }

    /**
     * Deletes a line by num, and only when no usage record references its id.
     */
    @Override
    public void delete(CallAccountReqDto req){
        Staff staff = staffService.getRocLoginUserInfo();
        if(Objects.isNull(staff)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("delete call account staff AccountName: {}, name : {}，req:{} ", staff.getSAMAccountName(), staff.getName(), req);

        Preconditions.checkArgument(StringUtils.isNotBlank(req.getNum()), "num为空");
        CallAccount callAccount = callAccountMapper.selectOne(CallAccount.builder().num(req.getNum()).build());
        Preconditions.checkArgument(callAccount!=null, "外呼线路不存在");

        //删除时需要判定是否有被企业使用
        int used = callAccountUsingMapper.selectCount(CallAccountUsing.builder().callAccountId(callAccount.getId()).build());
        Preconditions.checkArgument(used<=0, "线路已被使用，需要删除请移除相应的企业配置！");

        // Seat rows of the line are not touched by this method.
        callAccountMapper.delete(callAccount);
    }

    /**
     * Only parses the upload; it needs no logged-in staff and writes nothing. A BusinessException
     * from validation is rethrown as PARAM_ERROR with the same message, and any other exception,
     * for instance from POI while reading the stream, becomes a generic format error.
     */
    @Override
    public List<CallAccountSeatRespDto> importSeat(InputStream in) {
        try {
            Workbook workbook = create(in);
            List<CallAccountSeatRespDto> seats = parseExcel(workbook);
            return seats;
        }catch (Exception e){
            if(e instanceof BusinessException){
                throw new BusinessException(CommonErrorCode.PARAM_ERROR, e.getMessage());
            }
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "导入文件格式不正确");
        }
    }

    /**
     * Replaces the whole seat set of a line inside one transaction. An empty or null seat list
     * returns before the delete, so existing seats stay as they are. The import may drop only
     * seats that no business occupies.
     */
    @Override
    @Transactional(rollbackFor = Exception.class)
    public void addSeat(CallAccountSeatReqDto req) {
        Staff staff = staffService.getRocLoginUserInfo();
        if(Objects.isNull(staff)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("addSeat staff AccountName: {}, name : {}，req:{} ", staff.getSAMAccountName(), staff.getName(), req);
        Preconditions.checkArgument(StringUtils.isNotBlank(req.getNum()), "num为空");
        CallAccount callAccount = callAccountMapper.selectOne(CallAccount.builder().num(req.getNum()).build());
        Preconditions.checkArgument(callAccount!=null, "外呼线路不存在");
        List<CallAccountSeatRespDto> seats = req.getSeats();
        //为空时不做处理
        if(CollectionUtils.isEmpty(seats)){
            return;
        }
        // addSeatNos is changed only in the rejecting branch below, so the rows actually inserted
        // always come from the request's seats.
        List<String> addSeatNos = seats.stream().map(CallAccountSeatRespDto::getSeat).collect(Collectors.toList());

        //判定是否有已经被占用并且现在剔除的企业id
        List<CallAccountSeat> exists = callAccountSeatMapper.select(CallAccountSeat.builder().callAccountId(callAccount.getId()).build());
        // exists is read before the delete below because it is the only source for carrying
        // occupant id and name over to the reinserted rows. seatNos holds the seat numbers
        // currently occupied by a business.
        List<String> seatNos = exists.stream().filter(seat -> seat.getOccupyBizId()!=null).map(CallAccountSeat::getSeat).collect(Collectors.toList());
        // Accepts when nothing is occupied or the import still contains every occupied seat.
        // Otherwise the two set operations leave in seatNos the occupied seats that the import
        // drops. Example: occupied [S1, S2] and import [S1, S3] give addSeatNos [S1] and seatNos
        // [S2], and the error lists [S2].
        if(!CollectionUtils.isNotEmpty(seatNos) || addSeatNos.containsAll(seatNos)){
            //为空或者是包含 可以重新导入
        }else {
            //剔除存在的像数据库中不存在的号码
            addSeatNos.retainAll(seatNos);
            //剔除存在的像数据库中剩下的存在的号码
            seatNos.removeAll(addSeatNos);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, seatNos + "坐席已被使用, 请重新导入");
        }
        //删除所有的坐席号码
        callAccountSeatMapper.delete(CallAccountSeat.builder().callAccountId(callAccount.getId()).build());
        // Each reinserted row gets a new num, so seat nums change on every import. Phone and city
        // come from the request. The occupant is copied from the pre-delete snapshot matched by
        // seat number, and an unmatched seat gets the empty placeholder entity's null occupant, so
        // it is free.
        List<CallAccountSeat> accountSeats = Lists.newArrayList();
        seats.forEach(seat -> {
            accountSeats.add(CallAccountSeat.builder()
                    .num(idGen.getNum())
                    .callAccountId(callAccount.getId())
                    .wayType(callAccount.getWayType())
                    .seat(seat.getSeat())
                    .phone(seat.getPhone())
                    .city(seat.getCity())
                    .occupyBizId(exists.stream().filter(callAccountSeat -> seat.getSeat().equals(callAccountSeat.getSeat())).findFirst().orElse(new CallAccountSeat()).getOccupyBizId())
                    .occupyBizName(exists.stream().filter(callAccountSeat -> seat.getSeat().equals(callAccountSeat.getSeat())).findFirst().orElse(new CallAccountSeat()).getOccupyBizName())
                    .createTime(new Date())
                    .updateTime(new Date())
                    .createBy(staff.getSAMAccountName())
                    .updateBy(staff.getSAMAccountName())
                    .build());
        });

        // The delete and insert are two separate mapper calls, run in one transaction.
        callAccountSeatMapper.batchInsert(accountSeats);
    }


    /**
     * Lists the seats of a line found by num. The unpaged path queries by line id with no explicit
     * order; the paged path sorts by the seat column and writes the total count back into pageDto.
     */
    @Override
    public List<CallAccountSeatRespDto> seatList(CallAccountSeatReqDto req){
        Staff staff = staffService.getRocLoginUserInfo();
        if(Objects.isNull(staff)){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "登录超时, 请退出后重新登录");
        }
        log.info("seatList staff AccountName: {}, name : {}，req:{} ", staff.getSAMAccountName(), staff.getName(), req);

        Preconditions.checkArgument(StringUtils.isNotBlank(req.getNum()), "num为空");
        CallAccount callAccount = callAccountMapper.selectOne(CallAccount.builder().num(req.getNum()).build());
        Preconditions.checkArgument(callAccount!=null, "外呼线路不存在");

        if(req.getPageDto() == null){
            List<CallAccountSeat> accountSeats = callAccountSeatMapper.select(CallAccountSeat.builder().callAccountId(callAccount.getId()).build());
            return buildResultList(accountSeats);
        }

        //分页
        CallAccountSeatCriteria criteria = new CallAccountSeatCriteria();
        criteria.createCriteria().andCallAccountIdEqualTo(callAccount.getId());
        // The order clause is raw SQL text naming the seat column.
        criteria.setOrderByClause("seat");
        Page<CallAccountSeat> page = PageHelper.startPage(req.getPageDto().getPageNum(), req.getPageDto().getPageSize()).doSelectPage(()->callAccountSeatMapper.selectByExample(criteria));
        req.getPageDto().setCount((int)page.getTotal());
        List<CallAccountSeat> accountSeats = page.getResult();
        return buildResultList(accountSeats);
    }

    /**
     * A seat is reported as used exactly when it has an occupying business id; the occupant's name
     * goes in the name field.
     */
    private List<CallAccountSeatRespDto> buildResultList(List<CallAccountSeat> accountSeats) {
        if(CollectionUtils.isEmpty(accountSeats)){
            return Collections.emptyList();
        }
        List<CallAccountSeatRespDto> seats = Lists.newArrayList();
        accountSeats.forEach(seat -> {
            seats.add(CallAccountSeatRespDto.builder()
                    .num(seat.getNum())
                    .seat(seat.getSeat())
                    .phone(seat.getPhone())
                    .city(seat.getCity())
                    .used(seat.getOccupyBizId()!=null)
                    .name(seat.getOccupyBizName())
                    .build());
        });
        return seats;
    }

    /**
     * 创建workbook
     */
    private static Workbook create(InputStream inp) throws IOException {
        // WorkbookFactory needs to peek at the leading bytes to detect the file format. A stream
        // without mark support is wrapped in an 8-byte PushbackInputStream so those bytes can be
        // pushed back.
        if (!inp.markSupported()) {
            inp = new PushbackInputStream(inp, 8);
        }
        return WorkbookFactory.create(inp);
    }

    /**
     * 解析Excel文件：
     * 规则：只去第一个sheet页的数据，块头行不解析
     */
    private List<CallAccountSeatRespDto> parseExcel(Workbook workbook){
        //验证sheet页数量： 1
        int numberOfSheets = workbook.getNumberOfSheets();
        // Exactly one sheet is accepted; a workbook with zero or several sheets is rejected before
        // any row is read.
        if(numberOfSheets != 1){
            log.warn("excel文件sheet页数为:{}", numberOfSheets);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "excel文件中sheet页数不为1");
        }

        //验证行数 ： maxRows+header
        Sheet sheet = workbook.getSheetAt(NumberUtils.INTEGER_ZERO);
        // The physical row count covers only rows present in the file, so gaps between rows do not
        // count toward the limit.
        int physicalNumberOfRows = sheet.getPhysicalNumberOfRows();
        if((physicalNumberOfRows - HEADER_ROWS) > MAX_ROWS){
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "单次最多导入" + MAX_ROWS + "条");
        }

        //验证标题行第一列标题
        Row headerRow = sheet.getRow(NumberUtils.INTEGER_ZERO);
        // Header cells are read as strings without conversion. A numeric header cell makes POI
        // throw, and importSeat turns that into the generic format error.
        Cell firstCell = headerRow.getCell(NumberUtils.INTEGER_ZERO);
        String firstCellStr = firstCell.getStringCellValue();
        if(!HEADER_FIRST_CELL_STR.equals(firstCellStr)){
            log.warn("标题行第一列标题为:{}", firstCellStr);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第一列不为【" + HEADER_FIRST_CELL_STR + "】");
        }
        Cell secondCell = headerRow.getCell(NumberUtils.INTEGER_ONE);
        String secondCellStr = secondCell.getStringCellValue();
        if(!HEADER_SECOND_CELL_STR.equals(secondCellStr)){
            log.warn("标题行第二列标题为:{}", secondCellStr);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第二列不为【" + HEADER_SECOND_CELL_STR + "】");
        }
        Cell thirdCell = headerRow.getCell(NumberUtils.INTEGER_TWO);
        String thirdCellStr = thirdCell.getStringCellValue();
        if(!HEADER_THIRD_CELL_STR.equals(thirdCellStr)){
            log.warn("标题行第三列标题为:{}", thirdCellStr);
            throw new BusinessException(CommonErrorCode.BUSINESS_ERROR, "表头第三列不为【" + HEADER_THIRD_CELL_STR + "】");
        }

        // Seat numbers already taken go into seatList; the DTOs are collected in a HashSet, so the
        // returned order does not follow the sheet order.
        Set<CallAccountSeatRespDto> seats = Sets.newHashSet();
        List<String> seatList = Lists.newArrayList();
        int totalCount = (physicalNumberOfRows - HEADER_ROWS);
        // i counts rows that exist, while dataStartRow walks row indexes. A missing row gets no
        // increment of i, so the loop continues past gaps until totalCount existing rows are
        // visited. Example: rows at indexes 0, 1 and 3 give totalCount 2; index 2 is null and
        // undoes its increment, and index 3 is still read.
        for (int i = 0, dataStartRow = HEADER_ROWS;
             i < totalCount; ++i, ++dataStartRow) {

            Row row = sheet.getRow(dataStartRow);
            Cell cell;
            if (Objects.isNull(row)) {
                //空行不计入物理行数
                --i;
                continue;
            }
            cell = row.getCell(NumberUtils.INTEGER_ZERO);
            // A data row with a missing or blank seat, phone or city cell is skipped silently and
            // is not reported to the caller.
            if(Objects.isNull(cell)){
                continue;
            }
            // Forcing string type lets a numeric seat such as 1001 be read as the text "1001"
            // instead of throwing on getStringCellValue.
            cell.setCellType(CellType.STRING);
            String seat = cell.getStringCellValue();
            if (StringUtils.isBlank(seat)) {
                continue;
            }

            // The first complete row for a seat number wins, and later rows with the same seat are
            // dropped.
            if(seatList.contains(seat)){
                //如果已经存储过一个，跳过
                continue;
            }

            cell = row.getCell(NumberUtils.INTEGER_ONE);
            if(Objects.isNull(cell)){
                continue;
            }
            cell.setCellType(CellType.STRING);
            String phone = cell.getStringCellValue();
            if (StringUtils.isBlank(phone)) {
                continue;
            }

            cell = row.getCell(NumberUtils.INTEGER_TWO);
            if(Objects.isNull(cell)){
                continue;
            }
            cell.setCellType(CellType.STRING);
            String city = cell.getStringCellValue();
            if (StringUtils.isBlank(city)) {
                continue;
            }
            // The seat is recorded only after all three cells pass. An incomplete first row for
            // seat 1001 therefore does not block a later complete row with 1001.
            seatList.add(seat);

            CallAccountSeatRespDto callAccountSeat = CallAccountSeatRespDto.builder()
                    .seat(seat)
                    .phone(phone)
                    .city(city)
                    .build();
            seats.add(callAccountSeat);
        }
        return Lists.newArrayList(seats);
    }

}
