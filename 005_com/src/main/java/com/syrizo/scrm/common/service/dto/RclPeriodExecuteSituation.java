/*
 * Carries one row of per-period figures identified by rowNo, materialTypeId, materialId, projectId
 * and periodId: a few String ids, two boolean flags, a status string and well over a hundred
 * BigDecimal amounts and quantities. Lombok's @Getter generates a getter for every field, but
 * setters are written by hand only for the fields from orimnyDeferrevenueTaxCurrent onward and for
 * status, so the earlier fields have no setter in this class. The status property is bound to the
 * JSON key _status for Jackson. Equality compares every field, hashing uses only five of them, and
 * toString prints them all in declaration order.
 */
package com.syrizo.scrm.common.service.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.math.BigDecimal;
import java.util.Objects;

import lombok.Getter;

/**
 * Lombok generates a public getter for each field at compile time, named isBlnCheck and
 * isBlnStartFlag for the two primitive booleans and getX for the rest; equals and toString call
 * these getters rather than reading the fields directly. The annotation creates no setters,
 * constructors, equals, hashCode or toString, so every such member this class has is one written
 * out below.
 */
@Getter
public class RclPeriodExecuteSituation {

    /**
     * Stored as a BigDecimal rather than an int, and one of the five values hashed by hashCode.
     * Because equals uses BigDecimal.equals, scale counts: a row whose rowNo is 1 and one whose
     * rowNo is 1.0 are unequal, and since BigDecimal.hashCode also depends on scale they will
     * usually hash differently too. The class declares no setter for this field.
     */
    private  BigDecimal rowNo   ;
    /**
     * Compared in equals but left out of hashCode, so two rows that differ only in materialTypeId
     * share a hash code and are told apart only by the equals check. The comparison there is
     * exact, case-sensitive String equality. No setter exists for it in this class.
     */
    private  String materialTypeId   ;
    /**
     * One of the five hashCode inputs, and compared in equals with String.equals after a null
     * check in which null on both sides counts as a match. The class declares no setter for it, so
     * once an instance sits in a HashSet or serves as a HashMap key, this class's own methods
     * cannot move its hash through this field.
     */
    private  String materialId   ;
    /**
     * Hashed and compared like materialId; equals checks it after rowNo rather than in declaration
     * order, which changes only which mismatch ends the comparison first, never the result.
     */
    private  String projectId   ;
    /**
     * Part of the hash and of equals; equals tests it third among the object fields, right after
     * materialTypeId and materialId. Together with rowNo, materialId, projectId and status it
     * decides the hash bucket an instance lands in within hash-based collections.
     */
    private  String periodId   ;
    /**
     * Compared with BigDecimal.equals, so 0.5 and 0.50 make two otherwise identical rows unequal
     * even though compareTo returns 0 for that pair. It is not hashed, so such a difference leaves
     * hashCode unchanged. Nothing in this class reads or bounds its value, so no range is enforced
     * here.
     */
    private  BigDecimal progress   ;
    /**
     * A primitive, so it is never null and starts false; equals compares it with != before any
     * object field, making it the cheapest mismatch to detect. Lombok names its getter isBlnCheck,
     * and toString prints it as blnCheck=true or blnCheck=false. It has no setter in this class.
     */
    private  boolean blnCheck   ;
    /**
     * Start of a run of Current fields ending at localmnyReceivableTaxCurrent: send and invoice
     * quantities, then invoice amounts (orimny and localmny), collection amounts (localmny only),
     * revenue and receivable amounts (orimny and localmny), each in Notax, plain and Tax form.
     * None of these has a setter here and each starts as null. equals and toString visit them in
     * exactly this order, so a new field placed at the same position in all three places keeps
     * output and mismatch order aligned.
     */
    private  BigDecimal sendQuantityCurrent   ;
    private  BigDecimal invoiceQuantityCurrent   ;
    private  BigDecimal orimnyInvoiceNotaxCurrent   ;
    private  BigDecimal orimnyInvoiceCurrent   ;
    private  BigDecimal orimnyInvoiceTaxCurrent   ;
    private  BigDecimal localmnyInvoiceNotaxCurrent   ;
    private  BigDecimal localmnyInvoiceCurrent   ;
    private  BigDecimal localmnyInvoiceTaxCurrent   ;
    /**
     * Only the localmny collection figures sit in this Current run; the orimny Current collection
     * figures are orimnyCollectionTaxCurrent, orimnyCollectionCurrent and
     * orimnyCollectionNotaxCurrent, declared far below among the fields that have setters. A
     * search for collection fields has to cover both places.
     */
    private  BigDecimal localmnyCollectionNotaxCurrent   ;
    private  BigDecimal localmnyCollectionCurrent   ;
    private  BigDecimal localmnyCollectionTaxCurrent   ;
    private  BigDecimal orimnyRevenueNotaxCurrent   ;
    private  BigDecimal orimnyRevenueCurrent   ;
    private  BigDecimal orimnyRevenueTaxCurrent   ;
    private  BigDecimal localmnyRevenueNotaxCurrent   ;
    private  BigDecimal localmnyRevenueCurrent   ;
    private  BigDecimal localmnyRevenueTaxCurrent   ;
    private  BigDecimal orimnyReceivableNotaxCurrent   ;
    private  BigDecimal orimnyReceivableCurrent   ;
    private  BigDecimal orimnyReceivableTaxCurrent   ;
    private  BigDecimal localmnyReceivableNotaxCurrent   ;
    private  BigDecimal localmnyReceivableCurrent   ;
    private  BigDecimal localmnyReceivableTaxCurrent   ;
    /**
     * Separate from progress; nothing in this class derives one from the other or checks that the
     * two agree. It sits between the Current and Total runs, and equals and toString handle it at
     * that same position. No setter is declared for it.
     */
    private  BigDecimal currentProcess   ;
    /**
     * Start of the Total run ending at localmnyReceivableTaxTotal, mirroring the Current run
     * above: send and invoice quantities, then invoice, collection, revenue and receivable amounts
     * in Notax, plain and Tax form for orimny and localmny. Unlike the Current run, it includes
     * orimny collection figures. These fields also lack setters and begin as null.
     */
    private  BigDecimal sendQuantityTotal   ;
    private  BigDecimal invoiceQuantityTotal   ;
    private  BigDecimal orimnyInvoiceNotaxTotal   ;
    private  BigDecimal orimnyInvoiceTotal   ;
    private  BigDecimal orimnyInvoiceTaxTotal   ;
    private  BigDecimal localmnyInvoiceNotaxTotal   ;
    private  BigDecimal localmnyInvoiceTotal   ;
    private  BigDecimal localmnyInvoiceTaxTotal   ;
    private  BigDecimal orimnyCollectionNotaxTotal   ;
    private  BigDecimal orimnyCollectionTotal   ;
    private  BigDecimal orimnyCollectionTaxTotal   ;
    private  BigDecimal localmnyCollectionNotaxTotal   ;
    private  BigDecimal localmnyCollectionTotal   ;
    private  BigDecimal localmnyCollectionTaxTotal   ;
    private  BigDecimal orimnyRevenueNotaxTotal   ;
    private  BigDecimal orimnyRevenueTotal   ;
    private  BigDecimal orimnyRevenueTaxTotal   ;
    private  BigDecimal localmnyRevenueNotaxTotal   ;
    private  BigDecimal localmnyRevenueTotal   ;
    private  BigDecimal localmnyRevenueTaxTotal   ;
    private  BigDecimal orimnyReceivableNotaxTotal   ;
    private  BigDecimal orimnyReceivableTotal   ;
    private  BigDecimal orimnyReceivableTaxTotal   ;
    private  BigDecimal localmnyReceivableNotaxTotal   ;
    private  BigDecimal localmnyReceivableTotal   ;
    private  BigDecimal localmnyReceivableTaxTotal   ;
    /**
     * Second primitive flag; equals compares it right after blnCheck, before any object field,
     * even though it is declared here at the end of the Total run. It defaults to false, its
     * getter is isBlnStartFlag, and toString prints it between localmnyReceivableTaxTotal and
     * orimnyDeferrevenueCurrent.
     */
    private  boolean blnStartFlag   ;
    /**
     * These five deferrevenue fields are the last ones without setters. The deferrevenue group has
     * twelve members split across two stretches: these five, and seven more from
     * orimnyDeferrevenueTaxCurrent down that do have setters. Only those later seven can be
     * assigned through this class's own methods.
     */
    private  BigDecimal orimnyDeferrevenueCurrent   ;
    private  BigDecimal orimnyDeferrevenueTotal   ;
    private  BigDecimal orimnyDeferrevenueNotaxTotal   ;
    private  BigDecimal orimnyDeferrevenueTaxTotal   ;
    private  BigDecimal localmnyDeferrevenueTaxTotal   ;
    /**
     * First field with a hand-written setter; every field from here to
     * orimnyRevenueTaxCurrentSaved has one, and the setters are declared below in the same order
     * as these fields. The trailing comment text on these lines has no effect on JSON names, which
     * Jackson takes from the setter, getter and field names.
     */
    private  BigDecimal orimnyDeferrevenueTaxCurrent   ;//	递延收益当期-税额	orimnyDeferrevenueTaxCurrent
    private  BigDecimal orimnyDeferrevenueNotaxCurrent   ;//	递延收益当期-不含税
    private  BigDecimal localmnyDeferrevenueNotaxCurrent   ;//	本位币递延收益当期-不含税	localmnyDeferrevenueNotaxCurrent
    private  BigDecimal localmnyDeferrevenueCurrent   ;//	本位币当期递延收益	localmnyDeferrevenueCurrent
    private  BigDecimal localmnyDeferrevenueTotal   ;//	本位币累计递延收益	localmnyDeferrevenueTotal
    private  BigDecimal localmnyDeferrevenueTaxCurrent   ;//	本位币递延收益当期-税额	localmnyDeferrevenueTaxCurrent
    private  BigDecimal localmnyDeferrevenueNotaxTotal   ;//	本位币累计递延收益-不含税	localmnyDeferrevenueNotaxTotal
    /**
     * Settlement fields follow a fixed pattern: settlementQuantityCurrent, the orimny then
     * localmny Current amounts in Notax, plain and Tax order, then the same seven positions for
     * Total. equals and toString keep this order, so within this group a mismatch on the Current
     * side is detected before any on the Total side.
     */
    private  BigDecimal settlementQuantityCurrent   ;//	结算数量当期	settlementQuantityCurrent
    private  BigDecimal orimnySettlementNotaxCurrent   ;//	原始币种当期结算-不含税	orimnySettlementNotaxCurrent
    private  BigDecimal orimnySettlementCurrent   ;//	原始币种当期结算-含税	orimnySettlementCurrent
    private  BigDecimal orimnySettlementTaxCurrent   ;//	原始币种当期结算-税额	orimnySettlementTaxCurrent
    private  BigDecimal localmnySettlementNotaxCurrent   ;//	本位币当期结算-不含税	localmnySettlementNotaxCurrent
    private  BigDecimal localmnySettlementCurrent   ;//	本位币当期结算-含税	localmnySettlementCurrent
    private  BigDecimal localmnySettlementTaxCurrent   ;//	本位币当期结算-税额	localmnySettlementTaxCurrent
    private  BigDecimal settlementQuantityTotal   ;//	结算数量累计	settlementQuantityTotal
    private  BigDecimal orimnySettlementNotaxTotal   ;//	原始币种累计结算-不含税	orimnySettlementNotaxTotal
    private  BigDecimal orimnySettlementTotal   ;//	原始币种累计结算-含税	orimnySettlementTotal
    private  BigDecimal orimnySettlementTaxTotal   ;//	原始币种累计结算-税额	orimnySettlementTaxTotal
    private  BigDecimal localmnySettlementNotaxTotal   ;//	本位币累计结算-不含税	localmnySettlementNotaxTotal
    private  BigDecimal localmnySettlementTotal   ;//	本位币累计结算-含税	localmnySettlementTotal
    private  BigDecimal localmnySettlementTaxTotal   ;//	本位币累计结算-税额	localmnySettlementTaxTotal
    /**
     * The twelve schedule fields are not grouped: Current and Total, Notax, plain and Tax, orimny
     * and localmny appear interleaved, and there is no schedule quantity field. The setters,
     * equals and toString all follow this same interleaved order, so finding a given schedule
     * field means searching by its full name rather than by position.
     */
    private  BigDecimal localmnyScheduleNotaxCurrent   ;//	本位币当期排程-不含税	localmnyScheduleNotaxCurrent
    private  BigDecimal localmnyScheduleTaxTotal   ;//	本位币累计排程-税额	localmnyScheduleTaxTotal
    private  BigDecimal orimnyScheduleNotaxCurrent   ;//	原始币种当期排程-不含税	orimnyScheduleNotaxCurrent
    private  BigDecimal localmnyScheduleTaxCurrent   ;//	本位币当期排程-税额	localmnyScheduleTaxCurrent
    private  BigDecimal localmnyScheduleNotaxTotal   ;//	本位币累计排程-不含税	localmnyScheduleNotaxTotal
    private  BigDecimal localmnyScheduleCurrent   ;//	本位币当期排程-含税	localmnyScheduleCurrent
    private  BigDecimal orimnyScheduleCurrent   ;//	原始币种当期排程-含税	orimnyScheduleCurrent
    private  BigDecimal localmnyScheduleTotal   ;//	本位币累计排程-含税	localmnyScheduleTotal
    private  BigDecimal orimnyScheduleNotaxTotal   ;//	原始币种累计排程-不含税	orimnyScheduleNotaxTotal
    private  BigDecimal orimnyScheduleTaxCurrent   ;//	原始币种当期排程-税额	orimnyScheduleTaxCurrent
    private  BigDecimal orimnyScheduleTotal   ;//	原始币种累计排程-含税	orimnyScheduleTotal
    private  BigDecimal orimnyScheduleTaxTotal   ;//	原始币种累计排程-税额	orimnyScheduleTaxTotal
    /**
     * From here to the end of the fields, Saved variants such as orimnySettlementCurrentSaved are
     * mixed with sign amounts, sign and settlement quantities, and the orimny Current collection
     * amounts, in no grouped order. Nothing in this class copies a value into its Saved
     * counterpart or compares the two; each is an independent field with its own setter.
     */
    private  BigDecimal orimnySettlementCurrentSaved   ;//	原始币种当期结算-含税	orimnySettlementCurrentSaved
    private  BigDecimal localmnyCollectionTotalSaved   ;//	本位币累计回款	localmnyCollectionTotalSaved
    private  BigDecimal localmnySettlementTotalSaved   ;//	本位币累计结算	localmnySettlementTotalSaved
    private  BigDecimal localmnyCollectionCurrentSaved   ;//	本位币当期回款	localmnyCollectionCurrentSaved
    private  BigDecimal localmnySignTotal   ;//	本位币累计签约-含税	localmnySignTotal
    private  BigDecimal localmnyRevenueTaxCurrentSaved   ;//	本位币当期收入-税额	localmnyRevenueTaxCurrentSaved
    private  BigDecimal localmnyRevenueCurrentSaved   ;//	本位币当期收入	localmnyRevenueCurrentSaved
    private  BigDecimal orimnySignTotal   ;//	原始币种累计签约-含税	orimnySignTotal
    private  BigDecimal orimnyCollectionTotalSaved   ;//	原始币种累计回款-含税	orimnyCollectionTotalSaved
    private  BigDecimal orimnyRevenueTaxTotalSaved   ;//	原始币种累计收入-税额	orimnyRevenueTaxTotalSaved
    private  BigDecimal localmnyRevenueTaxTotalSaved   ;//	本位币累计收入-税额	localmnyRevenueTaxTotalSaved
    private  BigDecimal localmnySignNotaxCurrent   ;//	本位币当期签约-不含税	localmnySignNotaxCurrent
    /**
     * Sign quantities come as four fields, signQuantityCurrent, signQuantityCurrentSaved,
     * signQuantityTotal and signQuantityTotalSaved, spread across this stretch. Like the other
     * quantities they are BigDecimal, so fractional values are allowed, and equals treats 2 and
     * 2.0 as different.
     */
    private  BigDecimal signQuantityCurrent   ;//	签约数量	signQuantityCurrent
    private  BigDecimal localmnyRevenueNotaxCurrentSaved   ;//	本位币当期收入-不含税	localmnyRevenueNotaxCurrentSaved
    private  BigDecimal signQuantityCurrentSaved   ;//	签约数量_当期	signQuantityCurrentSaved
    private  BigDecimal orimnySignTaxCurrent   ;//	原始币种当期签约-税额	orimnySignTaxCurrent
    private  BigDecimal settlementQuantityCurrentSaved   ;//	结算数量	settlementQuantityCurrentSaved
    private  BigDecimal orimnyCollectionTaxCurrent   ;//	原始币种当期回款-税额	orimnyCollectionTaxCurrent
    private  BigDecimal orimnySettlementTotalSaved   ;//	原始币种累计结算-含税	orimnySettlementTotalSaved
    private  BigDecimal orimnySignTotalSaved   ;//	原始币种累计签约-含税	orimnySignTotalSaved
    private  BigDecimal orimnyCollectionCurrentSaved   ;//	原始币种-当期回款-含税	orimnyCollectionCurrentSaved
    private  BigDecimal signQuantityTotal   ;//	签约数量_截至当期	signQuantityTotal
    private  BigDecimal orimnySignNotaxTotal   ;//	原始币种累计签约-不含税	orimnySignNotaxTotal
    private  BigDecimal localmnySignCurrent   ;//	本位币当期签约-含税	localmnySignCurrent
    private  BigDecimal orimnyRevenueTotalSaved   ;//	原始币种累计收入-含税	orimnyRevenueTotalSaved
    private  BigDecimal localmnySignTaxTotal   ;//	本位币累计签约-税额	localmnySignTaxTotal
    private  BigDecimal orimnyCollectionCurrent   ;//	原始币种当期回款-含税	orimnyCollectionCurrent
    private  BigDecimal localmnyRevenueNotaxTotalSaved   ;//	本位币累计收入-不含税	localmnyRevenueNotaxTotalSaved
    private  BigDecimal localmnySignTotalSaved   ;//	本位币累计签约	localmnySignTotalSaved
    private  BigDecimal orimnySignCurrentSaved   ;//	原始币种当期签约-含税	orimnySignCurrentSaved
    private  BigDecimal localmnySignTaxCurrent   ;//	本位币当期签约-税额	localmnySignTaxCurrent
    private  BigDecimal orimnySignTaxTotal   ;//	原始币种累计签约-税额	orimnySignTaxTotal
    private  BigDecimal orimnyRevenueNotaxTotalSaved   ;//	原始币种累计收入-不含税	orimnyRevenueNotaxTotalSaved
    private  BigDecimal localmnySignCurrentSaved   ;//	本位币当期签约-含税	localmnySignCurrentSaved
    private  BigDecimal orimnySignNotaxCurrent   ;//	原始币种当期签约-不含税	orimnySignNotaxCurrent
    private  BigDecimal localmnySignNotaxTotal   ;//	本位币累计签约-不含税	localmnySignNotaxTotal
    private  BigDecimal settlementQuantityTotalSaved   ;//	结算数量_累计	settlementQuantityTotalSaved
    private  BigDecimal localmnySettlementCurrentSaved   ;//	本位币当期结算	localmnySettlementCurrentSaved
    private  BigDecimal orimnySignCurrent   ;//	原始币种-当期签约-含税	orimnySignCurrent
    private  BigDecimal localmnyRevenueTotalSaved   ;//	本位币累计收入	localmnyRevenueTotalSaved
    private  BigDecimal orimnyCollectionNotaxCurrent   ;//	原始币种当期回款-不含税	orimnyCollectionNotaxCurrent
    private  BigDecimal signQuantityTotalSaved   ;//	签约数量_截至当期	signQuantityTotalSaved
    private  BigDecimal orimnyRevenueCurrentSaved   ;//	原始币种当期收入-含税	orimnyRevenueCurrentSaved
    private  BigDecimal localmnySignNotaxCurrentSaved   ;//	本位币当期签约-不含税	localmnySignNotaxCurrentSaved
    private  BigDecimal orimnyRevenueNotaxCurrentSaved   ;//	原始币种当期收入-不含税	orimnyRevenueNotaxCurrentSaved
    private  BigDecimal orimnyRevenueTaxCurrentSaved   ;//	原始币种当期收入-税额	orimnyRevenueTaxCurrentSaved

    /**
     * Each setter below stores the given reference unchanged: no null check, rounding, rescaling
     * or range test, and passing null clears the field. Since BigDecimal is immutable, sharing the
     * caller's instance cannot let that caller alter the stored figure later. None of these fields
     * is hashed, so calling these setters never changes hashCode, though it can change the result
     * of equals.
     */
    public  void setOrimnyDeferrevenueTaxCurrent(final BigDecimal orimnyDeferrevenueTaxCurrent) {
        this.orimnyDeferrevenueTaxCurrent = orimnyDeferrevenueTaxCurrent;
    }
    public  void setOrimnyDeferrevenueNotaxCurrent(final BigDecimal orimnyDeferrevenueNotaxCurrent) {
        this.orimnyDeferrevenueNotaxCurrent = orimnyDeferrevenueNotaxCurrent;
    }
    public  void setLocalmnyDeferrevenueNotaxCurrent(final BigDecimal localmnyDeferrevenueNotaxCurrent) {
        this.localmnyDeferrevenueNotaxCurrent = localmnyDeferrevenueNotaxCurrent;
    }
    public  void setLocalmnyDeferrevenueCurrent(final BigDecimal localmnyDeferrevenueCurrent) {
        this.localmnyDeferrevenueCurrent = localmnyDeferrevenueCurrent;
    }
    public  void setLocalmnyDeferrevenueTotal(final BigDecimal localmnyDeferrevenueTotal) {
        this.localmnyDeferrevenueTotal = localmnyDeferrevenueTotal;
    }
    public  void setLocalmnyDeferrevenueTaxCurrent(final BigDecimal localmnyDeferrevenueTaxCurrent) {
        this.localmnyDeferrevenueTaxCurrent = localmnyDeferrevenueTaxCurrent;
    }
    public  void setLocalmnyDeferrevenueNotaxTotal(final BigDecimal localmnyDeferrevenueNotaxTotal) {
        this.localmnyDeferrevenueNotaxTotal = localmnyDeferrevenueNotaxTotal;
    }
    /**
     * The settlement setters touch no other field, so Current and Total values, and Notax, plain
     * and Tax values, can be set independently; this class enforces no relation among them.
     */
    public  void setSettlementQuantityCurrent(final BigDecimal settlementQuantityCurrent) {
        this.settlementQuantityCurrent = settlementQuantityCurrent;
    }
    public  void setOrimnySettlementNotaxCurrent(final BigDecimal orimnySettlementNotaxCurrent) {
        this.orimnySettlementNotaxCurrent = orimnySettlementNotaxCurrent;
    }
    public  void setOrimnySettlementCurrent(final BigDecimal orimnySettlementCurrent) {
        this.orimnySettlementCurrent = orimnySettlementCurrent;
    }
    public  void setOrimnySettlementTaxCurrent(final BigDecimal orimnySettlementTaxCurrent) {
        this.orimnySettlementTaxCurrent = orimnySettlementTaxCurrent;
    }
    public  void setLocalmnySettlementNotaxCurrent(final BigDecimal localmnySettlementNotaxCurrent) {
        this.localmnySettlementNotaxCurrent = localmnySettlementNotaxCurrent;
    }
    public  void setLocalmnySettlementCurrent(final BigDecimal localmnySettlementCurrent) {
        this.localmnySettlementCurrent = localmnySettlementCurrent;
    }
    public  void setLocalmnySettlementTaxCurrent(final BigDecimal localmnySettlementTaxCurrent) {
        this.localmnySettlementTaxCurrent = localmnySettlementTaxCurrent;
    }
    public  void setSettlementQuantityTotal(final BigDecimal settlementQuantityTotal) {
        this.settlementQuantityTotal = settlementQuantityTotal;
    }
    public  void setOrimnySettlementNotaxTotal(final BigDecimal orimnySettlementNotaxTotal) {
        this.orimnySettlementNotaxTotal = orimnySettlementNotaxTotal;
    }
    public  void setOrimnySettlementTotal(final BigDecimal orimnySettlementTotal) {
        this.orimnySettlementTotal = orimnySettlementTotal;
    }
    public  void setOrimnySettlementTaxTotal(final BigDecimal orimnySettlementTaxTotal) {
        this.orimnySettlementTaxTotal = orimnySettlementTaxTotal;
    }
    public  void setLocalmnySettlementNotaxTotal(final BigDecimal localmnySettlementNotaxTotal) {
        this.localmnySettlementNotaxTotal = localmnySettlementNotaxTotal;
    }
    public  void setLocalmnySettlementTotal(final BigDecimal localmnySettlementTotal) {
        this.localmnySettlementTotal = localmnySettlementTotal;
    }
    public  void setLocalmnySettlementTaxTotal(final BigDecimal localmnySettlementTaxTotal) {
        this.localmnySettlementTaxTotal = localmnySettlementTaxTotal;
    }
    /**
     * Schedule setters appear in the same interleaved order as their fields rather than grouped by
     * Current and Total; each still affects only the field of the same name.
     */
    public  void setLocalmnyScheduleNotaxCurrent(final BigDecimal localmnyScheduleNotaxCurrent) {
        this.localmnyScheduleNotaxCurrent = localmnyScheduleNotaxCurrent;
    }
    public  void setLocalmnyScheduleTaxTotal(final BigDecimal localmnyScheduleTaxTotal) {
        this.localmnyScheduleTaxTotal = localmnyScheduleTaxTotal;
    }
    public  void setOrimnyScheduleNotaxCurrent(final BigDecimal orimnyScheduleNotaxCurrent) {
        this.orimnyScheduleNotaxCurrent = orimnyScheduleNotaxCurrent;
    }
    public  void setLocalmnyScheduleTaxCurrent(final BigDecimal localmnyScheduleTaxCurrent) {
        this.localmnyScheduleTaxCurrent = localmnyScheduleTaxCurrent;
    }
    public  void setLocalmnyScheduleNotaxTotal(final BigDecimal localmnyScheduleNotaxTotal) {
        this.localmnyScheduleNotaxTotal = localmnyScheduleNotaxTotal;
    }
    public  void setLocalmnyScheduleCurrent(final BigDecimal localmnyScheduleCurrent) {
        this.localmnyScheduleCurrent = localmnyScheduleCurrent;
    }
    public  void setOrimnyScheduleCurrent(final BigDecimal orimnyScheduleCurrent) {
        this.orimnyScheduleCurrent = orimnyScheduleCurrent;
    }
    public  void setLocalmnyScheduleTotal(final BigDecimal localmnyScheduleTotal) {
        this.localmnyScheduleTotal = localmnyScheduleTotal;
    }
    public  void setOrimnyScheduleNotaxTotal(final BigDecimal orimnyScheduleNotaxTotal) {
        this.orimnyScheduleNotaxTotal = orimnyScheduleNotaxTotal;
    }
    public  void setOrimnyScheduleTaxCurrent(final BigDecimal orimnyScheduleTaxCurrent) {
        this.orimnyScheduleTaxCurrent = orimnyScheduleTaxCurrent;
    }
    public  void setOrimnyScheduleTotal(final BigDecimal orimnyScheduleTotal) {
        this.orimnyScheduleTotal = orimnyScheduleTotal;
    }
    public  void setOrimnyScheduleTaxTotal(final BigDecimal orimnyScheduleTaxTotal) {
        this.orimnyScheduleTaxTotal = orimnyScheduleTaxTotal;
    }
    /**
     * Setters for the Saved, sign and remaining collection figures; setting a field such as
     * orimnySettlementCurrent does not touch orimnySettlementCurrentSaved or the reverse, so
     * callers decide which of each pair to fill.
     */
    public  void setOrimnySettlementCurrentSaved(final BigDecimal orimnySettlementCurrentSaved) {
        this.orimnySettlementCurrentSaved = orimnySettlementCurrentSaved;
    }
    public  void setLocalmnyCollectionTotalSaved(final BigDecimal localmnyCollectionTotalSaved) {
        this.localmnyCollectionTotalSaved = localmnyCollectionTotalSaved;
    }
    public  void setLocalmnySettlementTotalSaved(final BigDecimal localmnySettlementTotalSaved) {
        this.localmnySettlementTotalSaved = localmnySettlementTotalSaved;
    }
    public  void setLocalmnyCollectionCurrentSaved(final BigDecimal localmnyCollectionCurrentSaved) {
        this.localmnyCollectionCurrentSaved = localmnyCollectionCurrentSaved;
    }
    public  void setLocalmnySignTotal(final BigDecimal localmnySignTotal) {
        this.localmnySignTotal = localmnySignTotal;
    }
    public  void setLocalmnyRevenueTaxCurrentSaved(final BigDecimal localmnyRevenueTaxCurrentSaved) {
        this.localmnyRevenueTaxCurrentSaved = localmnyRevenueTaxCurrentSaved;
    }
    public  void setLocalmnyRevenueCurrentSaved(final BigDecimal localmnyRevenueCurrentSaved) {
        this.localmnyRevenueCurrentSaved = localmnyRevenueCurrentSaved;
    }
    public  void setOrimnySignTotal(final BigDecimal orimnySignTotal) {
        this.orimnySignTotal = orimnySignTotal;
    }
    public  void setOrimnyCollectionTotalSaved(final BigDecimal orimnyCollectionTotalSaved) {
        this.orimnyCollectionTotalSaved = orimnyCollectionTotalSaved;
    }
    public  void setOrimnyRevenueTaxTotalSaved(final BigDecimal orimnyRevenueTaxTotalSaved) {
        this.orimnyRevenueTaxTotalSaved = orimnyRevenueTaxTotalSaved;
    }
    public  void setLocalmnyRevenueTaxTotalSaved(final BigDecimal localmnyRevenueTaxTotalSaved) {
        this.localmnyRevenueTaxTotalSaved = localmnyRevenueTaxTotalSaved;
    }
    public  void setLocalmnySignNotaxCurrent(final BigDecimal localmnySignNotaxCurrent) {
        this.localmnySignNotaxCurrent = localmnySignNotaxCurrent;
    }
    /**
     * Quantities are stored exactly as given, so negative, zero or fractional values pass through
     * unchanged; nothing in this class validates them.
     */
    public  void setSignQuantityCurrent(final BigDecimal signQuantityCurrent) {
        this.signQuantityCurrent = signQuantityCurrent;
    }
    public  void setLocalmnyRevenueNotaxCurrentSaved(final BigDecimal localmnyRevenueNotaxCurrentSaved) {
        this.localmnyRevenueNotaxCurrentSaved = localmnyRevenueNotaxCurrentSaved;
    }
    public  void setSignQuantityCurrentSaved(final BigDecimal signQuantityCurrentSaved) {
        this.signQuantityCurrentSaved = signQuantityCurrentSaved;
    }
    public  void setOrimnySignTaxCurrent(final BigDecimal orimnySignTaxCurrent) {
        this.orimnySignTaxCurrent = orimnySignTaxCurrent;
    }
    public  void setSettlementQuantityCurrentSaved(final BigDecimal settlementQuantityCurrentSaved) {
        this.settlementQuantityCurrentSaved = settlementQuantityCurrentSaved;
    }
    public  void setOrimnyCollectionTaxCurrent(final BigDecimal orimnyCollectionTaxCurrent) {
        this.orimnyCollectionTaxCurrent = orimnyCollectionTaxCurrent;
    }
    public  void setOrimnySettlementTotalSaved(final BigDecimal orimnySettlementTotalSaved) {
        this.orimnySettlementTotalSaved = orimnySettlementTotalSaved;
    }
    public  void setOrimnySignTotalSaved(final BigDecimal orimnySignTotalSaved) {
        this.orimnySignTotalSaved = orimnySignTotalSaved;
    }
    public  void setOrimnyCollectionCurrentSaved(final BigDecimal orimnyCollectionCurrentSaved) {
        this.orimnyCollectionCurrentSaved = orimnyCollectionCurrentSaved;
    }
    public  void setSignQuantityTotal(final BigDecimal signQuantityTotal) {
        this.signQuantityTotal = signQuantityTotal;
    }
    public  void setOrimnySignNotaxTotal(final BigDecimal orimnySignNotaxTotal) {
        this.orimnySignNotaxTotal = orimnySignNotaxTotal;
    }
    public  void setLocalmnySignCurrent(final BigDecimal localmnySignCurrent) {
        this.localmnySignCurrent = localmnySignCurrent;
    }
    public  void setOrimnyRevenueTotalSaved(final BigDecimal orimnyRevenueTotalSaved) {
        this.orimnyRevenueTotalSaved = orimnyRevenueTotalSaved;
    }
    public  void setLocalmnySignTaxTotal(final BigDecimal localmnySignTaxTotal) {
        this.localmnySignTaxTotal = localmnySignTaxTotal;
    }
    public  void setOrimnyCollectionCurrent(final BigDecimal orimnyCollectionCurrent) {
        this.orimnyCollectionCurrent = orimnyCollectionCurrent;
    }
    public  void setLocalmnyRevenueNotaxTotalSaved(final BigDecimal localmnyRevenueNotaxTotalSaved) {
        this.localmnyRevenueNotaxTotalSaved = localmnyRevenueNotaxTotalSaved;
    }
    public  void setLocalmnySignTotalSaved(final BigDecimal localmnySignTotalSaved) {
        this.localmnySignTotalSaved = localmnySignTotalSaved;
    }
    public  void setOrimnySignCurrentSaved(final BigDecimal orimnySignCurrentSaved) {
        this.orimnySignCurrentSaved = orimnySignCurrentSaved;
    }
    public  void setLocalmnySignTaxCurrent(final BigDecimal localmnySignTaxCurrent) {
        this.localmnySignTaxCurrent = localmnySignTaxCurrent;
    }
    public  void setOrimnySignTaxTotal(final BigDecimal orimnySignTaxTotal) {
        this.orimnySignTaxTotal = orimnySignTaxTotal;
    }
    public  void setOrimnyRevenueNotaxTotalSaved(final BigDecimal orimnyRevenueNotaxTotalSaved) {
        this.orimnyRevenueNotaxTotalSaved = orimnyRevenueNotaxTotalSaved;
    }
    public  void setLocalmnySignCurrentSaved(final BigDecimal localmnySignCurrentSaved) {
        this.localmnySignCurrentSaved = localmnySignCurrentSaved;
    }
    public  void setOrimnySignNotaxCurrent(final BigDecimal orimnySignNotaxCurrent) {
        this.orimnySignNotaxCurrent = orimnySignNotaxCurrent;
    }
    public  void setLocalmnySignNotaxTotal(final BigDecimal localmnySignNotaxTotal) {
        this.localmnySignNotaxTotal = localmnySignNotaxTotal;
    }
    public  void setSettlementQuantityTotalSaved(final BigDecimal settlementQuantityTotalSaved) {
        this.settlementQuantityTotalSaved = settlementQuantityTotalSaved;
    }
    public  void setLocalmnySettlementCurrentSaved(final BigDecimal localmnySettlementCurrentSaved) {
        this.localmnySettlementCurrentSaved = localmnySettlementCurrentSaved;
    }
    public  void setOrimnySignCurrent(final BigDecimal orimnySignCurrent) {
        this.orimnySignCurrent = orimnySignCurrent;
    }
    public  void setLocalmnyRevenueTotalSaved(final BigDecimal localmnyRevenueTotalSaved) {
        this.localmnyRevenueTotalSaved = localmnyRevenueTotalSaved;
    }
    public  void setOrimnyCollectionNotaxCurrent(final BigDecimal orimnyCollectionNotaxCurrent) {
        this.orimnyCollectionNotaxCurrent = orimnyCollectionNotaxCurrent;
    }
    public  void setSignQuantityTotalSaved(final BigDecimal signQuantityTotalSaved) {
        this.signQuantityTotalSaved = signQuantityTotalSaved;
    }
    public  void setOrimnyRevenueCurrentSaved(final BigDecimal orimnyRevenueCurrentSaved) {
        this.orimnyRevenueCurrentSaved = orimnyRevenueCurrentSaved;
    }
    public  void setLocalmnySignNotaxCurrentSaved(final BigDecimal localmnySignNotaxCurrentSaved) {
        this.localmnySignNotaxCurrentSaved = localmnySignNotaxCurrentSaved;
    }
    public  void setOrimnyRevenueNotaxCurrentSaved(final BigDecimal orimnyRevenueNotaxCurrentSaved) {
        this.orimnyRevenueNotaxCurrentSaved = orimnyRevenueNotaxCurrentSaved;
    }
    /**
     * Last of the amount setters; after it only setStatus remains, which is the one setter here
     * whose field takes part in hashCode.
     */
    public  void setOrimnyRevenueTaxCurrentSaved(final BigDecimal orimnyRevenueTaxCurrentSaved) {
        this.orimnyRevenueTaxCurrentSaved = orimnyRevenueTaxCurrentSaved;
    }
    /**
     * Carries the same JSON name as the status field, so a JSON property named _status is routed
     * here during Jackson deserialization. Because status feeds hashCode, calling this while the
     * instance is stored in a HashSet or as a HashMap key moves it to a different hash, and later
     * lookups for that same instance can miss it.
     */
    @JsonProperty("_status")
    public  void setStatus(final String status) {
        // Assigns the given text directly with no trimming or case change, so two statuses that
        // differ only by spaces or letter case make rows unequal and usually hash differently.
        this.status = status;
    }

    /**
     * Declared after its setter, which Java permits; equals still checks status last and toString
     * prints it last. Jackson merges annotations from a property's field, getter and setter, so
     * reading and writing JSON through the generated getStatus also uses the name _status rather
     * than status.
     */
    @JsonProperty("_status")
    private String status;


    /**
     * Returns true only when o is this same object, or when o is a RclPeriodExecuteSituation whose
     * canEqual accepts this one and every field matches; the booleans are compared first, then
     * each object field in turn, returning false at the first mismatch.
     */
    @Override
    public boolean equals(final Object o) {
        // Identity shortcut: an instance is equal to itself without comparing any field, which
        // also covers instances whose fields are all null.
        if (o == this) return true;
        // instanceof is false for null, so equals(null) returns false here without a separate null
        // test; it also rejects any unrelated type before the cast below.
        if (!(o instanceof RclPeriodExecuteSituation)) return false;
        RclPeriodExecuteSituation other = (RclPeriodExecuteSituation) o;
        // Asks the other object, not this one, whether it accepts the comparison. A subclass that
        // overrides canEqual to accept only its own type makes this return false when a base
        // instance is compared with it, so a.equals(b) and b.equals(a) give the same answer.
        if (!other.canEqual(this)) return false;
        // The two primitive flags are compared first because they need no null handling; a
        // difference in either ends the method before any getter on an object field is called.
        if (this.isBlnCheck() != other.isBlnCheck()) return false;
        if (this.isBlnStartFlag() != other.isBlnStartFlag()) return false;
        // Each remaining field uses the same null-safe test: both null counts as a match, exactly
        // one null is a mismatch, and otherwise the value's own equals decides. For the String ids
        // that means exact, case-sensitive text; for example ABC and abc are different material
        // type ids.
        Object this$materialTypeId = this.getMaterialTypeId();
        Object other$materialTypeId = other.getMaterialTypeId();
        if (this$materialTypeId == null ? other$materialTypeId != null : !this$materialTypeId.equals(other$materialTypeId)) return false;
        Object this$materialId = this.getMaterialId();
        Object other$materialId = other.getMaterialId();
        if (this$materialId == null ? other$materialId != null : !this$materialId.equals(other$materialId)) return false;
        Object this$periodId = this.getPeriodId();
        Object other$periodId = other.getPeriodId();
        if (this$periodId == null ? other$periodId != null : !this$periodId.equals(other$periodId)) return false;
        // rowNo is checked out of declaration order, after periodId; the order only affects which
        // mismatch ends the method first. BigDecimal.equals also compares scale, so rowNo 3 and
        // 3.00 fail this test although compareTo would treat them as equal.
        Object this$rowNo = this.getRowNo();
        Object other$rowNo = other.getRowNo();
        if (this$rowNo == null ? other$rowNo != null : !this$rowNo.equals(other$rowNo)) return false;
        Object this$projectId = this.getProjectId();
        Object other$projectId = other.getProjectId();
        if (this$projectId == null ? other$projectId != null : !this$projectId.equals(other$projectId)) return false;
        Object this$progress = this.getProgress();
        Object other$progress = other.getProgress();
        if (this$progress == null ? other$progress != null : !this$progress.equals(other$progress)) return false;
        // From sendQuantityCurrent on, fields are compared in declaration order. Every amount
        // comparison is scale-sensitive: with orimnyInvoiceCurrent of 100 on one row and 100.00 on
        // the other, equals returns false while hashCode, which ignores this field, stays the same
        // for both.
        Object this$sendQuantityCurrent = this.getSendQuantityCurrent();
        Object other$sendQuantityCurrent = other.getSendQuantityCurrent();
        if (this$sendQuantityCurrent == null ? other$sendQuantityCurrent != null : !this$sendQuantityCurrent.equals(other$sendQuantityCurrent)) return false;
        Object this$invoiceQuantityCurrent = this.getInvoiceQuantityCurrent();
        Object other$invoiceQuantityCurrent = other.getInvoiceQuantityCurrent();
        if (this$invoiceQuantityCurrent == null ? other$invoiceQuantityCurrent != null : !this$invoiceQuantityCurrent.equals(other$invoiceQuantityCurrent)) return false;
        Object this$orimnyInvoiceNotaxCurrent = this.getOrimnyInvoiceNotaxCurrent();
        Object other$orimnyInvoiceNotaxCurrent = other.getOrimnyInvoiceNotaxCurrent();
        if (this$orimnyInvoiceNotaxCurrent == null ? other$orimnyInvoiceNotaxCurrent != null : !this$orimnyInvoiceNotaxCurrent.equals(other$orimnyInvoiceNotaxCurrent)) return false;
        Object this$orimnyInvoiceCurrent = this.getOrimnyInvoiceCurrent();
        Object other$orimnyInvoiceCurrent = other.getOrimnyInvoiceCurrent();
        if (this$orimnyInvoiceCurrent == null ? other$orimnyInvoiceCurrent != null : !this$orimnyInvoiceCurrent.equals(other$orimnyInvoiceCurrent)) return false;
        Object this$orimnyInvoiceTaxCurrent = this.getOrimnyInvoiceTaxCurrent();
        Object other$orimnyInvoiceTaxCurrent = other.getOrimnyInvoiceTaxCurrent();
        if (this$orimnyInvoiceTaxCurrent == null ? other$orimnyInvoiceTaxCurrent != null : !this$orimnyInvoiceTaxCurrent.equals(other$orimnyInvoiceTaxCurrent)) return false;
        Object this$localmnyInvoiceNotaxCurrent = this.getLocalmnyInvoiceNotaxCurrent();
        Object other$localmnyInvoiceNotaxCurrent = other.getLocalmnyInvoiceNotaxCurrent();
        if (this$localmnyInvoiceNotaxCurrent == null ? other$localmnyInvoiceNotaxCurrent != null : !this$localmnyInvoiceNotaxCurrent.equals(other$localmnyInvoiceNotaxCurrent)) return false;
        Object this$localmnyInvoiceCurrent = this.getLocalmnyInvoiceCurrent();
        Object other$localmnyInvoiceCurrent = other.getLocalmnyInvoiceCurrent();
        if (this$localmnyInvoiceCurrent == null ? other$localmnyInvoiceCurrent != null : !this$localmnyInvoiceCurrent.equals(other$localmnyInvoiceCurrent)) return false;
        Object this$localmnyInvoiceTaxCurrent = this.getLocalmnyInvoiceTaxCurrent();
        Object other$localmnyInvoiceTaxCurrent = other.getLocalmnyInvoiceTaxCurrent();
        if (this$localmnyInvoiceTaxCurrent == null ? other$localmnyInvoiceTaxCurrent != null : !this$localmnyInvoiceTaxCurrent.equals(other$localmnyInvoiceTaxCurrent)) return false;
        // Only localmny collection Current amounts are checked in this stretch; the orimny Current
        // collection amounts are compared much later, at their declaration positions among the
        // Saved and sign fields.
        Object this$localmnyCollectionNotaxCurrent = this.getLocalmnyCollectionNotaxCurrent();
        Object other$localmnyCollectionNotaxCurrent = other.getLocalmnyCollectionNotaxCurrent();
        if (this$localmnyCollectionNotaxCurrent == null ? other$localmnyCollectionNotaxCurrent != null : !this$localmnyCollectionNotaxCurrent.equals(other$localmnyCollectionNotaxCurrent)) return false;
        Object this$localmnyCollectionCurrent = this.getLocalmnyCollectionCurrent();
        Object other$localmnyCollectionCurrent = other.getLocalmnyCollectionCurrent();
        if (this$localmnyCollectionCurrent == null ? other$localmnyCollectionCurrent != null : !this$localmnyCollectionCurrent.equals(other$localmnyCollectionCurrent)) return false;
        Object this$localmnyCollectionTaxCurrent = this.getLocalmnyCollectionTaxCurrent();
        Object other$localmnyCollectionTaxCurrent = other.getLocalmnyCollectionTaxCurrent();
        if (this$localmnyCollectionTaxCurrent == null ? other$localmnyCollectionTaxCurrent != null : !this$localmnyCollectionTaxCurrent.equals(other$localmnyCollectionTaxCurrent)) return false;
        Object this$orimnyRevenueNotaxCurrent = this.getOrimnyRevenueNotaxCurrent();
        Object other$orimnyRevenueNotaxCurrent = other.getOrimnyRevenueNotaxCurrent();
        if (this$orimnyRevenueNotaxCurrent == null ? other$orimnyRevenueNotaxCurrent != null : !this$orimnyRevenueNotaxCurrent.equals(other$orimnyRevenueNotaxCurrent)) return false;
        Object this$orimnyRevenueCurrent = this.getOrimnyRevenueCurrent();
        Object other$orimnyRevenueCurrent = other.getOrimnyRevenueCurrent();
        if (this$orimnyRevenueCurrent == null ? other$orimnyRevenueCurrent != null : !this$orimnyRevenueCurrent.equals(other$orimnyRevenueCurrent)) return false;
        Object this$orimnyRevenueTaxCurrent = this.getOrimnyRevenueTaxCurrent();
        Object other$orimnyRevenueTaxCurrent = other.getOrimnyRevenueTaxCurrent();
        if (this$orimnyRevenueTaxCurrent == null ? other$orimnyRevenueTaxCurrent != null : !this$orimnyRevenueTaxCurrent.equals(other$orimnyRevenueTaxCurrent)) return false;
        Object this$localmnyRevenueNotaxCurrent = this.getLocalmnyRevenueNotaxCurrent();
        Object other$localmnyRevenueNotaxCurrent = other.getLocalmnyRevenueNotaxCurrent();
        if (this$localmnyRevenueNotaxCurrent == null ? other$localmnyRevenueNotaxCurrent != null : !this$localmnyRevenueNotaxCurrent.equals(other$localmnyRevenueNotaxCurrent)) return false;
        Object this$localmnyRevenueCurrent = this.getLocalmnyRevenueCurrent();
        Object other$localmnyRevenueCurrent = other.getLocalmnyRevenueCurrent();
        if (this$localmnyRevenueCurrent == null ? other$localmnyRevenueCurrent != null : !this$localmnyRevenueCurrent.equals(other$localmnyRevenueCurrent)) return false;
        Object this$localmnyRevenueTaxCurrent = this.getLocalmnyRevenueTaxCurrent();
        Object other$localmnyRevenueTaxCurrent = other.getLocalmnyRevenueTaxCurrent();
        if (this$localmnyRevenueTaxCurrent == null ? other$localmnyRevenueTaxCurrent != null : !this$localmnyRevenueTaxCurrent.equals(other$localmnyRevenueTaxCurrent)) return false;
        Object this$orimnyReceivableNotaxCurrent = this.getOrimnyReceivableNotaxCurrent();
        Object other$orimnyReceivableNotaxCurrent = other.getOrimnyReceivableNotaxCurrent();
        if (this$orimnyReceivableNotaxCurrent == null ? other$orimnyReceivableNotaxCurrent != null : !this$orimnyReceivableNotaxCurrent.equals(other$orimnyReceivableNotaxCurrent)) return false;
        Object this$orimnyReceivableCurrent = this.getOrimnyReceivableCurrent();
        Object other$orimnyReceivableCurrent = other.getOrimnyReceivableCurrent();
        if (this$orimnyReceivableCurrent == null ? other$orimnyReceivableCurrent != null : !this$orimnyReceivableCurrent.equals(other$orimnyReceivableCurrent)) return false;
        Object this$orimnyReceivableTaxCurrent = this.getOrimnyReceivableTaxCurrent();
        Object other$orimnyReceivableTaxCurrent = other.getOrimnyReceivableTaxCurrent();
        if (this$orimnyReceivableTaxCurrent == null ? other$orimnyReceivableTaxCurrent != null : !this$orimnyReceivableTaxCurrent.equals(other$orimnyReceivableTaxCurrent)) return false;
        Object this$localmnyReceivableNotaxCurrent = this.getLocalmnyReceivableNotaxCurrent();
        Object other$localmnyReceivableNotaxCurrent = other.getLocalmnyReceivableNotaxCurrent();
        if (this$localmnyReceivableNotaxCurrent == null ? other$localmnyReceivableNotaxCurrent != null : !this$localmnyReceivableNotaxCurrent.equals(other$localmnyReceivableNotaxCurrent)) return false;
        Object this$localmnyReceivableCurrent = this.getLocalmnyReceivableCurrent();
        Object other$localmnyReceivableCurrent = other.getLocalmnyReceivableCurrent();
        if (this$localmnyReceivableCurrent == null ? other$localmnyReceivableCurrent != null : !this$localmnyReceivableCurrent.equals(other$localmnyReceivableCurrent)) return false;
        Object this$localmnyReceivableTaxCurrent = this.getLocalmnyReceivableTaxCurrent();
        Object other$localmnyReceivableTaxCurrent = other.getLocalmnyReceivableTaxCurrent();
        if (this$localmnyReceivableTaxCurrent == null ? other$localmnyReceivableTaxCurrent != null : !this$localmnyReceivableTaxCurrent.equals(other$localmnyReceivableTaxCurrent)) return false;
        // currentProcess is compared between the Current and Total runs, matching its declaration;
        // progress was already compared near the start, and the two are checked independently of
        // each other.
        Object this$currentProcess = this.getCurrentProcess();
        Object other$currentProcess = other.getCurrentProcess();
        if (this$currentProcess == null ? other$currentProcess != null : !this$currentProcess.equals(other$currentProcess)) return false;
        // Total run comparisons begin here and go in declaration order through
        // localmnyReceivableTaxTotal; blnStartFlag, declared at the end of that run, is not
        // repeated here because it was compared at the top.
        Object this$sendQuantityTotal = this.getSendQuantityTotal();
        Object other$sendQuantityTotal = other.getSendQuantityTotal();
        if (this$sendQuantityTotal == null ? other$sendQuantityTotal != null : !this$sendQuantityTotal.equals(other$sendQuantityTotal)) return false;
        Object this$invoiceQuantityTotal = this.getInvoiceQuantityTotal();
        Object other$invoiceQuantityTotal = other.getInvoiceQuantityTotal();
        if (this$invoiceQuantityTotal == null ? other$invoiceQuantityTotal != null : !this$invoiceQuantityTotal.equals(other$invoiceQuantityTotal)) return false;
        Object this$orimnyInvoiceNotaxTotal = this.getOrimnyInvoiceNotaxTotal();
        Object other$orimnyInvoiceNotaxTotal = other.getOrimnyInvoiceNotaxTotal();
        if (this$orimnyInvoiceNotaxTotal == null ? other$orimnyInvoiceNotaxTotal != null : !this$orimnyInvoiceNotaxTotal.equals(other$orimnyInvoiceNotaxTotal)) return false;
        Object this$orimnyInvoiceTotal = this.getOrimnyInvoiceTotal();
        Object other$orimnyInvoiceTotal = other.getOrimnyInvoiceTotal();
        if (this$orimnyInvoiceTotal == null ? other$orimnyInvoiceTotal != null : !this$orimnyInvoiceTotal.equals(other$orimnyInvoiceTotal)) return false;
        Object this$orimnyInvoiceTaxTotal = this.getOrimnyInvoiceTaxTotal();
        Object other$orimnyInvoiceTaxTotal = other.getOrimnyInvoiceTaxTotal();
        if (this$orimnyInvoiceTaxTotal == null ? other$orimnyInvoiceTaxTotal != null : !this$orimnyInvoiceTaxTotal.equals(other$orimnyInvoiceTaxTotal)) return false;
        Object this$localmnyInvoiceNotaxTotal = this.getLocalmnyInvoiceNotaxTotal();
        Object other$localmnyInvoiceNotaxTotal = other.getLocalmnyInvoiceNotaxTotal();
        if (this$localmnyInvoiceNotaxTotal == null ? other$localmnyInvoiceNotaxTotal != null : !this$localmnyInvoiceNotaxTotal.equals(other$localmnyInvoiceNotaxTotal)) return false;
        Object this$localmnyInvoiceTotal = this.getLocalmnyInvoiceTotal();
        Object other$localmnyInvoiceTotal = other.getLocalmnyInvoiceTotal();
        if (this$localmnyInvoiceTotal == null ? other$localmnyInvoiceTotal != null : !this$localmnyInvoiceTotal.equals(other$localmnyInvoiceTotal)) return false;
        Object this$localmnyInvoiceTaxTotal = this.getLocalmnyInvoiceTaxTotal();
        Object other$localmnyInvoiceTaxTotal = other.getLocalmnyInvoiceTaxTotal();
        if (this$localmnyInvoiceTaxTotal == null ? other$localmnyInvoiceTaxTotal != null : !this$localmnyInvoiceTaxTotal.equals(other$localmnyInvoiceTaxTotal)) return false;
        Object this$orimnyCollectionNotaxTotal = this.getOrimnyCollectionNotaxTotal();
        Object other$orimnyCollectionNotaxTotal = other.getOrimnyCollectionNotaxTotal();
        if (this$orimnyCollectionNotaxTotal == null ? other$orimnyCollectionNotaxTotal != null : !this$orimnyCollectionNotaxTotal.equals(other$orimnyCollectionNotaxTotal)) return false;
        Object this$orimnyCollectionTotal = this.getOrimnyCollectionTotal();
        Object other$orimnyCollectionTotal = other.getOrimnyCollectionTotal();
        if (this$orimnyCollectionTotal == null ? other$orimnyCollectionTotal != null : !this$orimnyCollectionTotal.equals(other$orimnyCollectionTotal)) return false;
        Object this$orimnyCollectionTaxTotal = this.getOrimnyCollectionTaxTotal();
        Object other$orimnyCollectionTaxTotal = other.getOrimnyCollectionTaxTotal();
        if (this$orimnyCollectionTaxTotal == null ? other$orimnyCollectionTaxTotal != null : !this$orimnyCollectionTaxTotal.equals(other$orimnyCollectionTaxTotal)) return false;
        Object this$localmnyCollectionNotaxTotal = this.getLocalmnyCollectionNotaxTotal();
        Object other$localmnyCollectionNotaxTotal = other.getLocalmnyCollectionNotaxTotal();
        if (this$localmnyCollectionNotaxTotal == null ? other$localmnyCollectionNotaxTotal != null : !this$localmnyCollectionNotaxTotal.equals(other$localmnyCollectionNotaxTotal)) return false;
        Object this$localmnyCollectionTotal = this.getLocalmnyCollectionTotal();
        Object other$localmnyCollectionTotal = other.getLocalmnyCollectionTotal();
        if (this$localmnyCollectionTotal == null ? other$localmnyCollectionTotal != null : !this$localmnyCollectionTotal.equals(other$localmnyCollectionTotal)) return false;
        Object this$localmnyCollectionTaxTotal = this.getLocalmnyCollectionTaxTotal();
        Object other$localmnyCollectionTaxTotal = other.getLocalmnyCollectionTaxTotal();
        if (this$localmnyCollectionTaxTotal == null ? other$localmnyCollectionTaxTotal != null : !this$localmnyCollectionTaxTotal.equals(other$localmnyCollectionTaxTotal)) return false;
        Object this$orimnyRevenueNotaxTotal = this.getOrimnyRevenueNotaxTotal();
        Object other$orimnyRevenueNotaxTotal = other.getOrimnyRevenueNotaxTotal();
        if (this$orimnyRevenueNotaxTotal == null ? other$orimnyRevenueNotaxTotal != null : !this$orimnyRevenueNotaxTotal.equals(other$orimnyRevenueNotaxTotal)) return false;
        Object this$orimnyRevenueTotal = this.getOrimnyRevenueTotal();
        Object other$orimnyRevenueTotal = other.getOrimnyRevenueTotal();
        if (this$orimnyRevenueTotal == null ? other$orimnyRevenueTotal != null : !this$orimnyRevenueTotal.equals(other$orimnyRevenueTotal)) return false;
        Object this$orimnyRevenueTaxTotal = this.getOrimnyRevenueTaxTotal();
        Object other$orimnyRevenueTaxTotal = other.getOrimnyRevenueTaxTotal();
        if (this$orimnyRevenueTaxTotal == null ? other$orimnyRevenueTaxTotal != null : !this$orimnyRevenueTaxTotal.equals(other$orimnyRevenueTaxTotal)) return false;
        Object this$localmnyRevenueNotaxTotal = this.getLocalmnyRevenueNotaxTotal();
        Object other$localmnyRevenueNotaxTotal = other.getLocalmnyRevenueNotaxTotal();
        if (this$localmnyRevenueNotaxTotal == null ? other$localmnyRevenueNotaxTotal != null : !this$localmnyRevenueNotaxTotal.equals(other$localmnyRevenueNotaxTotal)) return false;
        Object this$localmnyRevenueTotal = this.getLocalmnyRevenueTotal();
        Object other$localmnyRevenueTotal = other.getLocalmnyRevenueTotal();
        if (this$localmnyRevenueTotal == null ? other$localmnyRevenueTotal != null : !this$localmnyRevenueTotal.equals(other$localmnyRevenueTotal)) return false;
        Object this$localmnyRevenueTaxTotal = this.getLocalmnyRevenueTaxTotal();
        Object other$localmnyRevenueTaxTotal = other.getLocalmnyRevenueTaxTotal();
        if (this$localmnyRevenueTaxTotal == null ? other$localmnyRevenueTaxTotal != null : !this$localmnyRevenueTaxTotal.equals(other$localmnyRevenueTaxTotal)) return false;
        Object this$orimnyReceivableNotaxTotal = this.getOrimnyReceivableNotaxTotal();
        Object other$orimnyReceivableNotaxTotal = other.getOrimnyReceivableNotaxTotal();
        if (this$orimnyReceivableNotaxTotal == null ? other$orimnyReceivableNotaxTotal != null : !this$orimnyReceivableNotaxTotal.equals(other$orimnyReceivableNotaxTotal)) return false;
        Object this$orimnyReceivableTotal = this.getOrimnyReceivableTotal();
        Object other$orimnyReceivableTotal = other.getOrimnyReceivableTotal();
        if (this$orimnyReceivableTotal == null ? other$orimnyReceivableTotal != null : !this$orimnyReceivableTotal.equals(other$orimnyReceivableTotal)) return false;
        Object this$orimnyReceivableTaxTotal = this.getOrimnyReceivableTaxTotal();
        Object other$orimnyReceivableTaxTotal = other.getOrimnyReceivableTaxTotal();
        if (this$orimnyReceivableTaxTotal == null ? other$orimnyReceivableTaxTotal != null : !this$orimnyReceivableTaxTotal.equals(other$orimnyReceivableTaxTotal)) return false;
        Object this$localmnyReceivableNotaxTotal = this.getLocalmnyReceivableNotaxTotal();
        Object other$localmnyReceivableNotaxTotal = other.getLocalmnyReceivableNotaxTotal();
        if (this$localmnyReceivableNotaxTotal == null ? other$localmnyReceivableNotaxTotal != null : !this$localmnyReceivableNotaxTotal.equals(other$localmnyReceivableNotaxTotal)) return false;
        Object this$localmnyReceivableTotal = this.getLocalmnyReceivableTotal();
        Object other$localmnyReceivableTotal = other.getLocalmnyReceivableTotal();
        if (this$localmnyReceivableTotal == null ? other$localmnyReceivableTotal != null : !this$localmnyReceivableTotal.equals(other$localmnyReceivableTotal)) return false;
        Object this$localmnyReceivableTaxTotal = this.getLocalmnyReceivableTaxTotal();
        Object other$localmnyReceivableTaxTotal = other.getLocalmnyReceivableTaxTotal();
        if (this$localmnyReceivableTaxTotal == null ? other$localmnyReceivableTaxTotal != null : !this$localmnyReceivableTaxTotal.equals(other$localmnyReceivableTaxTotal)) return false;
        // Deferrevenue comparisons follow declaration order, so the five fields without setters
        // are checked first and the seven with setters next, even though all twelve belong to the
        // same group.
        Object this$orimnyDeferrevenueCurrent = this.getOrimnyDeferrevenueCurrent();
        Object other$orimnyDeferrevenueCurrent = other.getOrimnyDeferrevenueCurrent();
        if (this$orimnyDeferrevenueCurrent == null ? other$orimnyDeferrevenueCurrent != null : !this$orimnyDeferrevenueCurrent.equals(other$orimnyDeferrevenueCurrent)) return false;
        Object this$orimnyDeferrevenueTotal = this.getOrimnyDeferrevenueTotal();
        Object other$orimnyDeferrevenueTotal = other.getOrimnyDeferrevenueTotal();
        if (this$orimnyDeferrevenueTotal == null ? other$orimnyDeferrevenueTotal != null : !this$orimnyDeferrevenueTotal.equals(other$orimnyDeferrevenueTotal)) return false;
        Object this$orimnyDeferrevenueNotaxTotal = this.getOrimnyDeferrevenueNotaxTotal();
        Object other$orimnyDeferrevenueNotaxTotal = other.getOrimnyDeferrevenueNotaxTotal();
        if (this$orimnyDeferrevenueNotaxTotal == null ? other$orimnyDeferrevenueNotaxTotal != null : !this$orimnyDeferrevenueNotaxTotal.equals(other$orimnyDeferrevenueNotaxTotal)) return false;
        Object this$orimnyDeferrevenueTaxTotal = this.getOrimnyDeferrevenueTaxTotal();
        Object other$orimnyDeferrevenueTaxTotal = other.getOrimnyDeferrevenueTaxTotal();
        if (this$orimnyDeferrevenueTaxTotal == null ? other$orimnyDeferrevenueTaxTotal != null : !this$orimnyDeferrevenueTaxTotal.equals(other$orimnyDeferrevenueTaxTotal)) return false;
        Object this$localmnyDeferrevenueTaxTotal = this.getLocalmnyDeferrevenueTaxTotal();
        Object other$localmnyDeferrevenueTaxTotal = other.getLocalmnyDeferrevenueTaxTotal();
        if (this$localmnyDeferrevenueTaxTotal == null ? other$localmnyDeferrevenueTaxTotal != null : !this$localmnyDeferrevenueTaxTotal.equals(other$localmnyDeferrevenueTaxTotal)) return false;
        Object this$orimnyDeferrevenueTaxCurrent = this.getOrimnyDeferrevenueTaxCurrent();
        Object other$orimnyDeferrevenueTaxCurrent = other.getOrimnyDeferrevenueTaxCurrent();
        if (this$orimnyDeferrevenueTaxCurrent == null ? other$orimnyDeferrevenueTaxCurrent != null : !this$orimnyDeferrevenueTaxCurrent.equals(other$orimnyDeferrevenueTaxCurrent)) return false;
        Object this$orimnyDeferrevenueNotaxCurrent = this.getOrimnyDeferrevenueNotaxCurrent();
        Object other$orimnyDeferrevenueNotaxCurrent = other.getOrimnyDeferrevenueNotaxCurrent();
        if (this$orimnyDeferrevenueNotaxCurrent == null ? other$orimnyDeferrevenueNotaxCurrent != null : !this$orimnyDeferrevenueNotaxCurrent.equals(other$orimnyDeferrevenueNotaxCurrent)) return false;
        Object this$localmnyDeferrevenueNotaxCurrent = this.getLocalmnyDeferrevenueNotaxCurrent();
        Object other$localmnyDeferrevenueNotaxCurrent = other.getLocalmnyDeferrevenueNotaxCurrent();
        if (this$localmnyDeferrevenueNotaxCurrent == null ? other$localmnyDeferrevenueNotaxCurrent != null : !this$localmnyDeferrevenueNotaxCurrent.equals(other$localmnyDeferrevenueNotaxCurrent)) return false;
        Object this$localmnyDeferrevenueCurrent = this.getLocalmnyDeferrevenueCurrent();
        Object other$localmnyDeferrevenueCurrent = other.getLocalmnyDeferrevenueCurrent();
        if (this$localmnyDeferrevenueCurrent == null ? other$localmnyDeferrevenueCurrent != null : !this$localmnyDeferrevenueCurrent.equals(other$localmnyDeferrevenueCurrent)) return false;
        Object this$localmnyDeferrevenueTotal = this.getLocalmnyDeferrevenueTotal();
        Object other$localmnyDeferrevenueTotal = other.getLocalmnyDeferrevenueTotal();
        if (this$localmnyDeferrevenueTotal == null ? other$localmnyDeferrevenueTotal != null : !this$localmnyDeferrevenueTotal.equals(other$localmnyDeferrevenueTotal)) return false;
        Object this$localmnyDeferrevenueTaxCurrent = this.getLocalmnyDeferrevenueTaxCurrent();
        Object other$localmnyDeferrevenueTaxCurrent = other.getLocalmnyDeferrevenueTaxCurrent();
        if (this$localmnyDeferrevenueTaxCurrent == null ? other$localmnyDeferrevenueTaxCurrent != null : !this$localmnyDeferrevenueTaxCurrent.equals(other$localmnyDeferrevenueTaxCurrent)) return false;
        Object this$localmnyDeferrevenueNotaxTotal = this.getLocalmnyDeferrevenueNotaxTotal();
        Object other$localmnyDeferrevenueNotaxTotal = other.getLocalmnyDeferrevenueNotaxTotal();
        if (this$localmnyDeferrevenueNotaxTotal == null ? other$localmnyDeferrevenueNotaxTotal != null : !this$localmnyDeferrevenueNotaxTotal.equals(other$localmnyDeferrevenueNotaxTotal)) return false;
        // Settlement comparisons run Current before Total and quantity before amounts, the same
        // order as the fields and their setters.
        Object this$settlementQuantityCurrent = this.getSettlementQuantityCurrent();
        Object other$settlementQuantityCurrent = other.getSettlementQuantityCurrent();
        if (this$settlementQuantityCurrent == null ? other$settlementQuantityCurrent != null : !this$settlementQuantityCurrent.equals(other$settlementQuantityCurrent)) return false;
        Object this$orimnySettlementNotaxCurrent = this.getOrimnySettlementNotaxCurrent();
        Object other$orimnySettlementNotaxCurrent = other.getOrimnySettlementNotaxCurrent();
        if (this$orimnySettlementNotaxCurrent == null ? other$orimnySettlementNotaxCurrent != null : !this$orimnySettlementNotaxCurrent.equals(other$orimnySettlementNotaxCurrent)) return false;
        Object this$orimnySettlementCurrent = this.getOrimnySettlementCurrent();
        Object other$orimnySettlementCurrent = other.getOrimnySettlementCurrent();
        if (this$orimnySettlementCurrent == null ? other$orimnySettlementCurrent != null : !this$orimnySettlementCurrent.equals(other$orimnySettlementCurrent)) return false;
        Object this$orimnySettlementTaxCurrent = this.getOrimnySettlementTaxCurrent();
        Object other$orimnySettlementTaxCurrent = other.getOrimnySettlementTaxCurrent();
        if (this$orimnySettlementTaxCurrent == null ? other$orimnySettlementTaxCurrent != null : !this$orimnySettlementTaxCurrent.equals(other$orimnySettlementTaxCurrent)) return false;
        Object this$localmnySettlementNotaxCurrent = this.getLocalmnySettlementNotaxCurrent();
        Object other$localmnySettlementNotaxCurrent = other.getLocalmnySettlementNotaxCurrent();
        if (this$localmnySettlementNotaxCurrent == null ? other$localmnySettlementNotaxCurrent != null : !this$localmnySettlementNotaxCurrent.equals(other$localmnySettlementNotaxCurrent)) return false;
        Object this$localmnySettlementCurrent = this.getLocalmnySettlementCurrent();
        Object other$localmnySettlementCurrent = other.getLocalmnySettlementCurrent();
        if (this$localmnySettlementCurrent == null ? other$localmnySettlementCurrent != null : !this$localmnySettlementCurrent.equals(other$localmnySettlementCurrent)) return false;
        Object this$localmnySettlementTaxCurrent = this.getLocalmnySettlementTaxCurrent();
        Object other$localmnySettlementTaxCurrent = other.getLocalmnySettlementTaxCurrent();
        if (this$localmnySettlementTaxCurrent == null ? other$localmnySettlementTaxCurrent != null : !this$localmnySettlementTaxCurrent.equals(other$localmnySettlementTaxCurrent)) return false;
        Object this$settlementQuantityTotal = this.getSettlementQuantityTotal();
        Object other$settlementQuantityTotal = other.getSettlementQuantityTotal();
        if (this$settlementQuantityTotal == null ? other$settlementQuantityTotal != null : !this$settlementQuantityTotal.equals(other$settlementQuantityTotal)) return false;
        Object this$orimnySettlementNotaxTotal = this.getOrimnySettlementNotaxTotal();
        Object other$orimnySettlementNotaxTotal = other.getOrimnySettlementNotaxTotal();
        if (this$orimnySettlementNotaxTotal == null ? other$orimnySettlementNotaxTotal != null : !this$orimnySettlementNotaxTotal.equals(other$orimnySettlementNotaxTotal)) return false;
        Object this$orimnySettlementTotal = this.getOrimnySettlementTotal();
        Object other$orimnySettlementTotal = other.getOrimnySettlementTotal();
        if (this$orimnySettlementTotal == null ? other$orimnySettlementTotal != null : !this$orimnySettlementTotal.equals(other$orimnySettlementTotal)) return false;
        Object this$orimnySettlementTaxTotal = this.getOrimnySettlementTaxTotal();
        Object other$orimnySettlementTaxTotal = other.getOrimnySettlementTaxTotal();
        if (this$orimnySettlementTaxTotal == null ? other$orimnySettlementTaxTotal != null : !this$orimnySettlementTaxTotal.equals(other$orimnySettlementTaxTotal)) return false;
        Object this$localmnySettlementNotaxTotal = this.getLocalmnySettlementNotaxTotal();
        Object other$localmnySettlementNotaxTotal = other.getLocalmnySettlementNotaxTotal();
        if (this$localmnySettlementNotaxTotal == null ? other$localmnySettlementNotaxTotal != null : !this$localmnySettlementNotaxTotal.equals(other$localmnySettlementNotaxTotal)) return false;
        Object this$localmnySettlementTotal = this.getLocalmnySettlementTotal();
        Object other$localmnySettlementTotal = other.getLocalmnySettlementTotal();
        if (this$localmnySettlementTotal == null ? other$localmnySettlementTotal != null : !this$localmnySettlementTotal.equals(other$localmnySettlementTotal)) return false;
        Object this$localmnySettlementTaxTotal = this.getLocalmnySettlementTaxTotal();
        Object other$localmnySettlementTaxTotal = other.getLocalmnySettlementTaxTotal();
        if (this$localmnySettlementTaxTotal == null ? other$localmnySettlementTaxTotal != null : !this$localmnySettlementTaxTotal.equals(other$localmnySettlementTaxTotal)) return false;
        // Schedule fields are compared in their interleaved declaration order; a mismatch in any
        // one of the twelve returns false wherever it falls.
        Object this$localmnyScheduleNotaxCurrent = this.getLocalmnyScheduleNotaxCurrent();
        Object other$localmnyScheduleNotaxCurrent = other.getLocalmnyScheduleNotaxCurrent();
        if (this$localmnyScheduleNotaxCurrent == null ? other$localmnyScheduleNotaxCurrent != null : !this$localmnyScheduleNotaxCurrent.equals(other$localmnyScheduleNotaxCurrent)) return false;
        Object this$localmnyScheduleTaxTotal = this.getLocalmnyScheduleTaxTotal();
        Object other$localmnyScheduleTaxTotal = other.getLocalmnyScheduleTaxTotal();
        if (this$localmnyScheduleTaxTotal == null ? other$localmnyScheduleTaxTotal != null : !this$localmnyScheduleTaxTotal.equals(other$localmnyScheduleTaxTotal)) return false;
        Object this$orimnyScheduleNotaxCurrent = this.getOrimnyScheduleNotaxCurrent();
        Object other$orimnyScheduleNotaxCurrent = other.getOrimnyScheduleNotaxCurrent();
        if (this$orimnyScheduleNotaxCurrent == null ? other$orimnyScheduleNotaxCurrent != null : !this$orimnyScheduleNotaxCurrent.equals(other$orimnyScheduleNotaxCurrent)) return false;
        Object this$localmnyScheduleTaxCurrent = this.getLocalmnyScheduleTaxCurrent();
        Object other$localmnyScheduleTaxCurrent = other.getLocalmnyScheduleTaxCurrent();
        if (this$localmnyScheduleTaxCurrent == null ? other$localmnyScheduleTaxCurrent != null : !this$localmnyScheduleTaxCurrent.equals(other$localmnyScheduleTaxCurrent)) return false;
        Object this$localmnyScheduleNotaxTotal = this.getLocalmnyScheduleNotaxTotal();
        Object other$localmnyScheduleNotaxTotal = other.getLocalmnyScheduleNotaxTotal();
        if (this$localmnyScheduleNotaxTotal == null ? other$localmnyScheduleNotaxTotal != null : !this$localmnyScheduleNotaxTotal.equals(other$localmnyScheduleNotaxTotal)) return false;
        Object this$localmnyScheduleCurrent = this.getLocalmnyScheduleCurrent();
        Object other$localmnyScheduleCurrent = other.getLocalmnyScheduleCurrent();
        if (this$localmnyScheduleCurrent == null ? other$localmnyScheduleCurrent != null : !this$localmnyScheduleCurrent.equals(other$localmnyScheduleCurrent)) return false;
        Object this$orimnyScheduleCurrent = this.getOrimnyScheduleCurrent();
        Object other$orimnyScheduleCurrent = other.getOrimnyScheduleCurrent();
        if (this$orimnyScheduleCurrent == null ? other$orimnyScheduleCurrent != null : !this$orimnyScheduleCurrent.equals(other$orimnyScheduleCurrent)) return false;
        Object this$localmnyScheduleTotal = this.getLocalmnyScheduleTotal();
        Object other$localmnyScheduleTotal = other.getLocalmnyScheduleTotal();
        if (this$localmnyScheduleTotal == null ? other$localmnyScheduleTotal != null : !this$localmnyScheduleTotal.equals(other$localmnyScheduleTotal)) return false;
        Object this$orimnyScheduleNotaxTotal = this.getOrimnyScheduleNotaxTotal();
        Object other$orimnyScheduleNotaxTotal = other.getOrimnyScheduleNotaxTotal();
        if (this$orimnyScheduleNotaxTotal == null ? other$orimnyScheduleNotaxTotal != null : !this$orimnyScheduleNotaxTotal.equals(other$orimnyScheduleNotaxTotal)) return false;
        Object this$orimnyScheduleTaxCurrent = this.getOrimnyScheduleTaxCurrent();
        Object other$orimnyScheduleTaxCurrent = other.getOrimnyScheduleTaxCurrent();
        if (this$orimnyScheduleTaxCurrent == null ? other$orimnyScheduleTaxCurrent != null : !this$orimnyScheduleTaxCurrent.equals(other$orimnyScheduleTaxCurrent)) return false;
        Object this$orimnyScheduleTotal = this.getOrimnyScheduleTotal();
        Object other$orimnyScheduleTotal = other.getOrimnyScheduleTotal();
        if (this$orimnyScheduleTotal == null ? other$orimnyScheduleTotal != null : !this$orimnyScheduleTotal.equals(other$orimnyScheduleTotal)) return false;
        Object this$orimnyScheduleTaxTotal = this.getOrimnyScheduleTaxTotal();
        Object other$orimnyScheduleTaxTotal = other.getOrimnyScheduleTaxTotal();
        if (this$orimnyScheduleTaxTotal == null ? other$orimnyScheduleTaxTotal != null : !this$orimnyScheduleTaxTotal.equals(other$orimnyScheduleTaxTotal)) return false;
        // The remaining forty-six comparisons cover the Saved, sign and late collection fields in
        // declaration order. With every earlier field equal, two rows that differ only in a Saved
        // value, for instance localmnySignTotalSaved, are still unequal.
        Object this$orimnySettlementCurrentSaved = this.getOrimnySettlementCurrentSaved();
        Object other$orimnySettlementCurrentSaved = other.getOrimnySettlementCurrentSaved();
        if (this$orimnySettlementCurrentSaved == null ? other$orimnySettlementCurrentSaved != null : !this$orimnySettlementCurrentSaved.equals(other$orimnySettlementCurrentSaved)) return false;
        Object this$localmnyCollectionTotalSaved = this.getLocalmnyCollectionTotalSaved();
        Object other$localmnyCollectionTotalSaved = other.getLocalmnyCollectionTotalSaved();
        if (this$localmnyCollectionTotalSaved == null ? other$localmnyCollectionTotalSaved != null : !this$localmnyCollectionTotalSaved.equals(other$localmnyCollectionTotalSaved)) return false;
        Object this$localmnySettlementTotalSaved = this.getLocalmnySettlementTotalSaved();
        Object other$localmnySettlementTotalSaved = other.getLocalmnySettlementTotalSaved();
        if (this$localmnySettlementTotalSaved == null ? other$localmnySettlementTotalSaved != null : !this$localmnySettlementTotalSaved.equals(other$localmnySettlementTotalSaved)) return false;
        Object this$localmnyCollectionCurrentSaved = this.getLocalmnyCollectionCurrentSaved();
        Object other$localmnyCollectionCurrentSaved = other.getLocalmnyCollectionCurrentSaved();
        if (this$localmnyCollectionCurrentSaved == null ? other$localmnyCollectionCurrentSaved != null : !this$localmnyCollectionCurrentSaved.equals(other$localmnyCollectionCurrentSaved)) return false;
        Object this$localmnySignTotal = this.getLocalmnySignTotal();
        Object other$localmnySignTotal = other.getLocalmnySignTotal();
        if (this$localmnySignTotal == null ? other$localmnySignTotal != null : !this$localmnySignTotal.equals(other$localmnySignTotal)) return false;
        Object this$localmnyRevenueTaxCurrentSaved = this.getLocalmnyRevenueTaxCurrentSaved();
        Object other$localmnyRevenueTaxCurrentSaved = other.getLocalmnyRevenueTaxCurrentSaved();
        if (this$localmnyRevenueTaxCurrentSaved == null ? other$localmnyRevenueTaxCurrentSaved != null : !this$localmnyRevenueTaxCurrentSaved.equals(other$localmnyRevenueTaxCurrentSaved)) return false;
        Object this$localmnyRevenueCurrentSaved = this.getLocalmnyRevenueCurrentSaved();
        Object other$localmnyRevenueCurrentSaved = other.getLocalmnyRevenueCurrentSaved();
        if (this$localmnyRevenueCurrentSaved == null ? other$localmnyRevenueCurrentSaved != null : !this$localmnyRevenueCurrentSaved.equals(other$localmnyRevenueCurrentSaved)) return false;
        Object this$orimnySignTotal = this.getOrimnySignTotal();
        Object other$orimnySignTotal = other.getOrimnySignTotal();
        if (this$orimnySignTotal == null ? other$orimnySignTotal != null : !this$orimnySignTotal.equals(other$orimnySignTotal)) return false;
        Object this$orimnyCollectionTotalSaved = this.getOrimnyCollectionTotalSaved();
        Object other$orimnyCollectionTotalSaved = other.getOrimnyCollectionTotalSaved();
        if (this$orimnyCollectionTotalSaved == null ? other$orimnyCollectionTotalSaved != null : !this$orimnyCollectionTotalSaved.equals(other$orimnyCollectionTotalSaved)) return false;
        Object this$orimnyRevenueTaxTotalSaved = this.getOrimnyRevenueTaxTotalSaved();
        Object other$orimnyRevenueTaxTotalSaved = other.getOrimnyRevenueTaxTotalSaved();
        if (this$orimnyRevenueTaxTotalSaved == null ? other$orimnyRevenueTaxTotalSaved != null : !this$orimnyRevenueTaxTotalSaved.equals(other$orimnyRevenueTaxTotalSaved)) return false;
        Object this$localmnyRevenueTaxTotalSaved = this.getLocalmnyRevenueTaxTotalSaved();
        Object other$localmnyRevenueTaxTotalSaved = other.getLocalmnyRevenueTaxTotalSaved();
        if (this$localmnyRevenueTaxTotalSaved == null ? other$localmnyRevenueTaxTotalSaved != null : !this$localmnyRevenueTaxTotalSaved.equals(other$localmnyRevenueTaxTotalSaved)) return false;
        Object this$localmnySignNotaxCurrent = this.getLocalmnySignNotaxCurrent();
        Object other$localmnySignNotaxCurrent = other.getLocalmnySignNotaxCurrent();
        if (this$localmnySignNotaxCurrent == null ? other$localmnySignNotaxCurrent != null : !this$localmnySignNotaxCurrent.equals(other$localmnySignNotaxCurrent)) return false;
        Object this$signQuantityCurrent = this.getSignQuantityCurrent();
        Object other$signQuantityCurrent = other.getSignQuantityCurrent();
        if (this$signQuantityCurrent == null ? other$signQuantityCurrent != null : !this$signQuantityCurrent.equals(other$signQuantityCurrent)) return false;
        Object this$localmnyRevenueNotaxCurrentSaved = this.getLocalmnyRevenueNotaxCurrentSaved();
        Object other$localmnyRevenueNotaxCurrentSaved = other.getLocalmnyRevenueNotaxCurrentSaved();
        if (this$localmnyRevenueNotaxCurrentSaved == null ? other$localmnyRevenueNotaxCurrentSaved != null : !this$localmnyRevenueNotaxCurrentSaved.equals(other$localmnyRevenueNotaxCurrentSaved)) return false;
        Object this$signQuantityCurrentSaved = this.getSignQuantityCurrentSaved();
        Object other$signQuantityCurrentSaved = other.getSignQuantityCurrentSaved();
        if (this$signQuantityCurrentSaved == null ? other$signQuantityCurrentSaved != null : !this$signQuantityCurrentSaved.equals(other$signQuantityCurrentSaved)) return false;
        Object this$orimnySignTaxCurrent = this.getOrimnySignTaxCurrent();
        Object other$orimnySignTaxCurrent = other.getOrimnySignTaxCurrent();
        if (this$orimnySignTaxCurrent == null ? other$orimnySignTaxCurrent != null : !this$orimnySignTaxCurrent.equals(other$orimnySignTaxCurrent)) return false;
        Object this$settlementQuantityCurrentSaved = this.getSettlementQuantityCurrentSaved();
        Object other$settlementQuantityCurrentSaved = other.getSettlementQuantityCurrentSaved();
        if (this$settlementQuantityCurrentSaved == null ? other$settlementQuantityCurrentSaved != null : !this$settlementQuantityCurrentSaved.equals(other$settlementQuantityCurrentSaved)) return false;
        Object this$orimnyCollectionTaxCurrent = this.getOrimnyCollectionTaxCurrent();
        Object other$orimnyCollectionTaxCurrent = other.getOrimnyCollectionTaxCurrent();
        if (this$orimnyCollectionTaxCurrent == null ? other$orimnyCollectionTaxCurrent != null : !this$orimnyCollectionTaxCurrent.equals(other$orimnyCollectionTaxCurrent)) return false;
        Object this$orimnySettlementTotalSaved = this.getOrimnySettlementTotalSaved();
        Object other$orimnySettlementTotalSaved = other.getOrimnySettlementTotalSaved();
        if (this$orimnySettlementTotalSaved == null ? other$orimnySettlementTotalSaved != null : !this$orimnySettlementTotalSaved.equals(other$orimnySettlementTotalSaved)) return false;
        Object this$orimnySignTotalSaved = this.getOrimnySignTotalSaved();
        Object other$orimnySignTotalSaved = other.getOrimnySignTotalSaved();
        if (this$orimnySignTotalSaved == null ? other$orimnySignTotalSaved != null : !this$orimnySignTotalSaved.equals(other$orimnySignTotalSaved)) return false;
        Object this$orimnyCollectionCurrentSaved = this.getOrimnyCollectionCurrentSaved();
        Object other$orimnyCollectionCurrentSaved = other.getOrimnyCollectionCurrentSaved();
        if (this$orimnyCollectionCurrentSaved == null ? other$orimnyCollectionCurrentSaved != null : !this$orimnyCollectionCurrentSaved.equals(other$orimnyCollectionCurrentSaved)) return false;
        Object this$signQuantityTotal = this.getSignQuantityTotal();
        Object other$signQuantityTotal = other.getSignQuantityTotal();
        if (this$signQuantityTotal == null ? other$signQuantityTotal != null : !this$signQuantityTotal.equals(other$signQuantityTotal)) return false;
        Object this$orimnySignNotaxTotal = this.getOrimnySignNotaxTotal();
        Object other$orimnySignNotaxTotal = other.getOrimnySignNotaxTotal();
        if (this$orimnySignNotaxTotal == null ? other$orimnySignNotaxTotal != null : !this$orimnySignNotaxTotal.equals(other$orimnySignNotaxTotal)) return false;
        Object this$localmnySignCurrent = this.getLocalmnySignCurrent();
        Object other$localmnySignCurrent = other.getLocalmnySignCurrent();
        if (this$localmnySignCurrent == null ? other$localmnySignCurrent != null : !this$localmnySignCurrent.equals(other$localmnySignCurrent)) return false;
        Object this$orimnyRevenueTotalSaved = this.getOrimnyRevenueTotalSaved();
        Object other$orimnyRevenueTotalSaved = other.getOrimnyRevenueTotalSaved();
        if (this$orimnyRevenueTotalSaved == null ? other$orimnyRevenueTotalSaved != null : !this$orimnyRevenueTotalSaved.equals(other$orimnyRevenueTotalSaved)) return false;
        Object this$localmnySignTaxTotal = this.getLocalmnySignTaxTotal();
        Object other$localmnySignTaxTotal = other.getLocalmnySignTaxTotal();
        if (this$localmnySignTaxTotal == null ? other$localmnySignTaxTotal != null : !this$localmnySignTaxTotal.equals(other$localmnySignTaxTotal)) return false;
        Object this$orimnyCollectionCurrent = this.getOrimnyCollectionCurrent();
        Object other$orimnyCollectionCurrent = other.getOrimnyCollectionCurrent();
        if (this$orimnyCollectionCurrent == null ? other$orimnyCollectionCurrent != null : !this$orimnyCollectionCurrent.equals(other$orimnyCollectionCurrent)) return false;
        Object this$localmnyRevenueNotaxTotalSaved = this.getLocalmnyRevenueNotaxTotalSaved();
        Object other$localmnyRevenueNotaxTotalSaved = other.getLocalmnyRevenueNotaxTotalSaved();
        if (this$localmnyRevenueNotaxTotalSaved == null ? other$localmnyRevenueNotaxTotalSaved != null : !this$localmnyRevenueNotaxTotalSaved.equals(other$localmnyRevenueNotaxTotalSaved)) return false;
        Object this$localmnySignTotalSaved = this.getLocalmnySignTotalSaved();
        Object other$localmnySignTotalSaved = other.getLocalmnySignTotalSaved();
        if (this$localmnySignTotalSaved == null ? other$localmnySignTotalSaved != null : !this$localmnySignTotalSaved.equals(other$localmnySignTotalSaved)) return false;
        Object this$orimnySignCurrentSaved = this.getOrimnySignCurrentSaved();
        Object other$orimnySignCurrentSaved = other.getOrimnySignCurrentSaved();
        if (this$orimnySignCurrentSaved == null ? other$orimnySignCurrentSaved != null : !this$orimnySignCurrentSaved.equals(other$orimnySignCurrentSaved)) return false;
        Object this$localmnySignTaxCurrent = this.getLocalmnySignTaxCurrent();
        Object other$localmnySignTaxCurrent = other.getLocalmnySignTaxCurrent();
        if (this$localmnySignTaxCurrent == null ? other$localmnySignTaxCurrent != null : !this$localmnySignTaxCurrent.equals(other$localmnySignTaxCurrent)) return false;
        Object this$orimnySignTaxTotal = this.getOrimnySignTaxTotal();
        Object other$orimnySignTaxTotal = other.getOrimnySignTaxTotal();
        if (this$orimnySignTaxTotal == null ? other$orimnySignTaxTotal != null : !this$orimnySignTaxTotal.equals(other$orimnySignTaxTotal)) return false;
        Object this$orimnyRevenueNotaxTotalSaved = this.getOrimnyRevenueNotaxTotalSaved();
        Object other$orimnyRevenueNotaxTotalSaved = other.getOrimnyRevenueNotaxTotalSaved();
        if (this$orimnyRevenueNotaxTotalSaved == null ? other$orimnyRevenueNotaxTotalSaved != null : !this$orimnyRevenueNotaxTotalSaved.equals(other$orimnyRevenueNotaxTotalSaved)) return false;
        Object this$localmnySignCurrentSaved = this.getLocalmnySignCurrentSaved();
        Object other$localmnySignCurrentSaved = other.getLocalmnySignCurrentSaved();
        if (this$localmnySignCurrentSaved == null ? other$localmnySignCurrentSaved != null : !this$localmnySignCurrentSaved.equals(other$localmnySignCurrentSaved)) return false;
        Object this$orimnySignNotaxCurrent = this.getOrimnySignNotaxCurrent();
        Object other$orimnySignNotaxCurrent = other.getOrimnySignNotaxCurrent();
        if (this$orimnySignNotaxCurrent == null ? other$orimnySignNotaxCurrent != null : !this$orimnySignNotaxCurrent.equals(other$orimnySignNotaxCurrent)) return false;
        Object this$localmnySignNotaxTotal = this.getLocalmnySignNotaxTotal();
        Object other$localmnySignNotaxTotal = other.getLocalmnySignNotaxTotal();
        if (this$localmnySignNotaxTotal == null ? other$localmnySignNotaxTotal != null : !this$localmnySignNotaxTotal.equals(other$localmnySignNotaxTotal)) return false;
        Object this$settlementQuantityTotalSaved = this.getSettlementQuantityTotalSaved();
        Object other$settlementQuantityTotalSaved = other.getSettlementQuantityTotalSaved();
        if (this$settlementQuantityTotalSaved == null ? other$settlementQuantityTotalSaved != null : !this$settlementQuantityTotalSaved.equals(other$settlementQuantityTotalSaved)) return false;
        Object this$localmnySettlementCurrentSaved = this.getLocalmnySettlementCurrentSaved();
        Object other$localmnySettlementCurrentSaved = other.getLocalmnySettlementCurrentSaved();
        if (this$localmnySettlementCurrentSaved == null ? other$localmnySettlementCurrentSaved != null : !this$localmnySettlementCurrentSaved.equals(other$localmnySettlementCurrentSaved)) return false;
        Object this$orimnySignCurrent = this.getOrimnySignCurrent();
        Object other$orimnySignCurrent = other.getOrimnySignCurrent();
        if (this$orimnySignCurrent == null ? other$orimnySignCurrent != null : !this$orimnySignCurrent.equals(other$orimnySignCurrent)) return false;
        Object this$localmnyRevenueTotalSaved = this.getLocalmnyRevenueTotalSaved();
        Object other$localmnyRevenueTotalSaved = other.getLocalmnyRevenueTotalSaved();
        if (this$localmnyRevenueTotalSaved == null ? other$localmnyRevenueTotalSaved != null : !this$localmnyRevenueTotalSaved.equals(other$localmnyRevenueTotalSaved)) return false;
        Object this$orimnyCollectionNotaxCurrent = this.getOrimnyCollectionNotaxCurrent();
        Object other$orimnyCollectionNotaxCurrent = other.getOrimnyCollectionNotaxCurrent();
        if (this$orimnyCollectionNotaxCurrent == null ? other$orimnyCollectionNotaxCurrent != null : !this$orimnyCollectionNotaxCurrent.equals(other$orimnyCollectionNotaxCurrent)) return false;
        Object this$signQuantityTotalSaved = this.getSignQuantityTotalSaved();
        Object other$signQuantityTotalSaved = other.getSignQuantityTotalSaved();
        if (this$signQuantityTotalSaved == null ? other$signQuantityTotalSaved != null : !this$signQuantityTotalSaved.equals(other$signQuantityTotalSaved)) return false;
        Object this$orimnyRevenueCurrentSaved = this.getOrimnyRevenueCurrentSaved();
        Object other$orimnyRevenueCurrentSaved = other.getOrimnyRevenueCurrentSaved();
        if (this$orimnyRevenueCurrentSaved == null ? other$orimnyRevenueCurrentSaved != null : !this$orimnyRevenueCurrentSaved.equals(other$orimnyRevenueCurrentSaved)) return false;
        Object this$localmnySignNotaxCurrentSaved = this.getLocalmnySignNotaxCurrentSaved();
        Object other$localmnySignNotaxCurrentSaved = other.getLocalmnySignNotaxCurrentSaved();
        if (this$localmnySignNotaxCurrentSaved == null ? other$localmnySignNotaxCurrentSaved != null : !this$localmnySignNotaxCurrentSaved.equals(other$localmnySignNotaxCurrentSaved)) return false;
        Object this$orimnyRevenueNotaxCurrentSaved = this.getOrimnyRevenueNotaxCurrentSaved();
        Object other$orimnyRevenueNotaxCurrentSaved = other.getOrimnyRevenueNotaxCurrentSaved();
        if (this$orimnyRevenueNotaxCurrentSaved == null ? other$orimnyRevenueNotaxCurrentSaved != null : !this$orimnyRevenueNotaxCurrentSaved.equals(other$orimnyRevenueNotaxCurrentSaved)) return false;
        Object this$orimnyRevenueTaxCurrentSaved = this.getOrimnyRevenueTaxCurrentSaved();
        Object other$orimnyRevenueTaxCurrentSaved = other.getOrimnyRevenueTaxCurrentSaved();
        if (this$orimnyRevenueTaxCurrentSaved == null ? other$orimnyRevenueTaxCurrentSaved != null : !this$orimnyRevenueTaxCurrentSaved.equals(other$orimnyRevenueTaxCurrentSaved)) return false;
        // status is compared last with the same null-safe rule; it is the only field that both has
        // a setter and is hashed.
        Object this$status = this.getStatus();
        Object other$status = other.getStatus();
        if (this$status == null ? other$status != null : !this$status.equals(other$status)) return false;
        // Reached only when both flags and every object field matched; hashCode then agrees for
        // the two objects, since its five inputs were among the fields compared.
        return true;
    }

    /**
     * Hashes only rowNo, materialId, projectId, periodId and status. Since equals requires these
     * five to match, equal objects always get equal hashes, while rows that differ only in
     * amounts, flags or materialTypeId collide and are separated by equals. Of the five, only
     * status can be changed through this class's setters.
     */
    @Override
    public int hashCode() {
        // Objects.hash places the five values in an array and combines their hashes, using 0 for
        // any null, so a fresh instance with all five null still hashes without error. Example:
        // two rows with the same rowNo, materialId, projectId, periodId and status but different
        // orimnyRevenueTotal values get the same hash and fall into one bucket, where equals then
        // tells them apart.
        return Objects.hash(getRowNo(), getMaterialId(), getProjectId(), getPeriodId(), getStatus());
    }

    /**
     * Called by equals on the other object rather than on this one. A subclass that adds compared
     * fields should override both equals and this method, so that a plain instance and a subclass
     * instance are never reported equal in one direction only.
     */
    protected boolean canEqual(final Object other) {
        // Accepts any instance of this class or of a subclass; with this version alone, a subclass
        // instance and a base instance whose fields all match compare as equal in both directions.
        return other instanceof RclPeriodExecuteSituation;
    }


    /**
     * Builds a single string listing every field as name=value, in declaration order except that
     * status comes last, wrapped in the class name and parentheses.
     */
    @Override
    public String toString() {
        // Concatenation turns each getter result into text, so null figures print as the word null
        // and the booleans print as true or false. BigDecimal values print through
        // BigDecimal.toString, which keeps the scale, so 5.00 prints as 5.00, and can switch to
        // exponent form for some values, such as 1E+3. With more than a hundred fields, the result
        // for one row is a very long single line.
        return "RclPeriodExecuteSituation(rowNo=" + this.getRowNo() + ", materialTypeId=" + this.getMaterialTypeId() + ", materialId=" + this.getMaterialId() + ", projectId=" + this.getProjectId() + ", periodId=" + this.getPeriodId() + ", progress=" + this.getProgress() + ", blnCheck=" + this.isBlnCheck() + 
			", sendQuantityCurrent=" + this.getSendQuantityCurrent() + ", invoiceQuantityCurrent=" + this.getInvoiceQuantityCurrent() + ", orimnyInvoiceNotaxCurrent=" + this.getOrimnyInvoiceNotaxCurrent() + ", orimnyInvoiceCurrent=" + this.getOrimnyInvoiceCurrent() + ", orimnyInvoiceTaxCurrent=" + this.getOrimnyInvoiceTaxCurrent() + ", localmnyInvoiceNotaxCurrent=" + this.getLocalmnyInvoiceNotaxCurrent() + ", localmnyInvoiceCurrent=" + this.getLocalmnyInvoiceCurrent() + ", localmnyInvoiceTaxCurrent=" + this.getLocalmnyInvoiceTaxCurrent() + ", localmnyCollectionNotaxCurrent=" + this.getLocalmnyCollectionNotaxCurrent() + ", localmnyCollectionCurrent=" + this.getLocalmnyCollectionCurrent() + ", localmnyCollectionTaxCurrent=" + this.getLocalmnyCollectionTaxCurrent() + ", orimnyRevenueNotaxCurrent=" + this.getOrimnyRevenueNotaxCurrent() + ", orimnyRevenueCurrent=" + this.getOrimnyRevenueCurrent() + ", orimnyRevenueTaxCurrent=" + this.getOrimnyRevenueTaxCurrent() + ", localmnyRevenueNotaxCurrent=" + this.getLocalmnyRevenueNotaxCurrent() + ", localmnyRevenueCurrent=" + this.getLocalmnyRevenueCurrent() + ", localmnyRevenueTaxCurrent=" + this.getLocalmnyRevenueTaxCurrent() + ", orimnyReceivableNotaxCurrent=" + this.getOrimnyReceivableNotaxCurrent() + ", orimnyReceivableCurrent=" + this.getOrimnyReceivableCurrent() + ", orimnyReceivableTaxCurrent=" + this.getOrimnyReceivableTaxCurrent() + ", localmnyReceivableNotaxCurrent=" + this.getLocalmnyReceivableNotaxCurrent() + 
			", localmnyReceivableCurrent=" + this.getLocalmnyReceivableCurrent() + ", localmnyReceivableTaxCurrent=" + this.getLocalmnyReceivableTaxCurrent() + ", currentProcess=" + this.getCurrentProcess() + ", sendQuantityTotal=" + this.getSendQuantityTotal() + ", invoiceQuantityTotal=" + this.getInvoiceQuantityTotal() + ", orimnyInvoiceNotaxTotal=" + this.getOrimnyInvoiceNotaxTotal() + ", orimnyInvoiceTotal=" + this.getOrimnyInvoiceTotal() + ", orimnyInvoiceTaxTotal=" + this.getOrimnyInvoiceTaxTotal() + ", localmnyInvoiceNotaxTotal=" + this.getLocalmnyInvoiceNotaxTotal() + ", localmnyInvoiceTotal=" + this.getLocalmnyInvoiceTotal() + ", localmnyInvoiceTaxTotal=" + this.getLocalmnyInvoiceTaxTotal() + ", orimnyCollectionNotaxTotal=" + this.getOrimnyCollectionNotaxTotal() + ", orimnyCollectionTotal=" + this.getOrimnyCollectionTotal() + ", orimnyCollectionTaxTotal=" + this.getOrimnyCollectionTaxTotal() + ", localmnyCollectionNotaxTotal=" + this.getLocalmnyCollectionNotaxTotal() + ", localmnyCollectionTotal=" + this.getLocalmnyCollectionTotal() + ", localmnyCollectionTaxTotal=" + this.getLocalmnyCollectionTaxTotal() + ", orimnyRevenueNotaxTotal=" + this.getOrimnyRevenueNotaxTotal() + 
			", orimnyRevenueTotal=" + this.getOrimnyRevenueTotal() + ", orimnyRevenueTaxTotal=" + this.getOrimnyRevenueTaxTotal() + ", localmnyRevenueNotaxTotal=" + this.getLocalmnyRevenueNotaxTotal() + ", localmnyRevenueTotal=" + this.getLocalmnyRevenueTotal() + ", localmnyRevenueTaxTotal=" + this.getLocalmnyRevenueTaxTotal() + ", orimnyReceivableNotaxTotal=" + this.getOrimnyReceivableNotaxTotal() + ", orimnyReceivableTotal=" + this.getOrimnyReceivableTotal() + ", orimnyReceivableTaxTotal=" + this.getOrimnyReceivableTaxTotal() + ", localmnyReceivableNotaxTotal=" + this.getLocalmnyReceivableNotaxTotal() + ", localmnyReceivableTotal=" + this.getLocalmnyReceivableTotal() + ", localmnyReceivableTaxTotal=" + this.getLocalmnyReceivableTaxTotal() + ", blnStartFlag=" + this.isBlnStartFlag() + 
			", orimnyDeferrevenueCurrent=" + this.getOrimnyDeferrevenueCurrent() + ", orimnyDeferrevenueTotal=" + this.getOrimnyDeferrevenueTotal() + ", orimnyDeferrevenueNotaxTotal=" + this.getOrimnyDeferrevenueNotaxTotal() + ", orimnyDeferrevenueTaxTotal=" + this.getOrimnyDeferrevenueTaxTotal() + ", localmnyDeferrevenueTaxTotal=" + this.getLocalmnyDeferrevenueTaxTotal() + ", orimnyDeferrevenueTaxCurrent=" + this.getOrimnyDeferrevenueTaxCurrent() + ", orimnyDeferrevenueNotaxCurrent=" + this.getOrimnyDeferrevenueNotaxCurrent() + ", localmnyDeferrevenueNotaxCurrent=" + this.getLocalmnyDeferrevenueNotaxCurrent() + ", localmnyDeferrevenueCurrent=" + this.getLocalmnyDeferrevenueCurrent() + ", localmnyDeferrevenueTotal=" + this.getLocalmnyDeferrevenueTotal() + ", localmnyDeferrevenueTaxCurrent=" + this.getLocalmnyDeferrevenueTaxCurrent() + ", localmnyDeferrevenueNotaxTotal=" + this.getLocalmnyDeferrevenueNotaxTotal() + 
			", settlementQuantityCurrent=" + this.getSettlementQuantityCurrent() + ", orimnySettlementNotaxCurrent=" + this.getOrimnySettlementNotaxCurrent() + ", orimnySettlementCurrent=" + this.getOrimnySettlementCurrent() + ", orimnySettlementTaxCurrent=" + this.getOrimnySettlementTaxCurrent() + ", localmnySettlementNotaxCurrent=" + this.getLocalmnySettlementNotaxCurrent() + ", localmnySettlementCurrent=" + this.getLocalmnySettlementCurrent() + ", localmnySettlementTaxCurrent=" + this.getLocalmnySettlementTaxCurrent() + ", settlementQuantityTotal=" + this.getSettlementQuantityTotal() + ", orimnySettlementNotaxTotal=" + this.getOrimnySettlementNotaxTotal() + ", orimnySettlementTotal=" + this.getOrimnySettlementTotal() + ", orimnySettlementTaxTotal=" + this.getOrimnySettlementTaxTotal() + ", localmnySettlementNotaxTotal=" + this.getLocalmnySettlementNotaxTotal() + ", localmnySettlementTotal=" + this.getLocalmnySettlementTotal() + ", localmnySettlementTaxTotal=" + this.getLocalmnySettlementTaxTotal() + 
			", localmnyScheduleNotaxCurrent=" + this.getLocalmnyScheduleNotaxCurrent() + ", localmnyScheduleTaxTotal=" + this.getLocalmnyScheduleTaxTotal() + ", orimnyScheduleNotaxCurrent=" + this.getOrimnyScheduleNotaxCurrent() + ", localmnyScheduleTaxCurrent=" + this.getLocalmnyScheduleTaxCurrent() + ", localmnyScheduleNotaxTotal=" + this.getLocalmnyScheduleNotaxTotal() + ", localmnyScheduleCurrent=" + this.getLocalmnyScheduleCurrent() + ", orimnyScheduleCurrent=" + this.getOrimnyScheduleCurrent() + ", localmnyScheduleTotal=" + this.getLocalmnyScheduleTotal() + ", orimnyScheduleNotaxTotal=" + this.getOrimnyScheduleNotaxTotal() + ", orimnyScheduleTaxCurrent=" + this.getOrimnyScheduleTaxCurrent() + ", orimnyScheduleTotal=" + this.getOrimnyScheduleTotal() + ", orimnyScheduleTaxTotal=" + this.getOrimnyScheduleTaxTotal() + 
			", orimnySettlementCurrentSaved=" + this.getOrimnySettlementCurrentSaved() + ", localmnyCollectionTotalSaved=" + this.getLocalmnyCollectionTotalSaved() + ", localmnySettlementTotalSaved=" + this.getLocalmnySettlementTotalSaved() + ", localmnyCollectionCurrentSaved=" + this.getLocalmnyCollectionCurrentSaved() + ", localmnySignTotal=" + this.getLocalmnySignTotal() + ", localmnyRevenueTaxCurrentSaved=" + this.getLocalmnyRevenueTaxCurrentSaved() + ", localmnyRevenueCurrentSaved=" + this.getLocalmnyRevenueCurrentSaved() + ", orimnySignTotal=" + this.getOrimnySignTotal() + ", orimnyCollectionTotalSaved=" + this.getOrimnyCollectionTotalSaved() + ", orimnyRevenueTaxTotalSaved=" + this.getOrimnyRevenueTaxTotalSaved() + ", localmnyRevenueTaxTotalSaved=" + this.getLocalmnyRevenueTaxTotalSaved() + ", localmnySignNotaxCurrent=" + this.getLocalmnySignNotaxCurrent() + 
			", signQuantityCurrent=" + this.getSignQuantityCurrent() + ", localmnyRevenueNotaxCurrentSaved=" + this.getLocalmnyRevenueNotaxCurrentSaved() + ", signQuantityCurrentSaved=" + this.getSignQuantityCurrentSaved() + ", orimnySignTaxCurrent=" + this.getOrimnySignTaxCurrent() + ", settlementQuantityCurrentSaved=" + this.getSettlementQuantityCurrentSaved() + ", orimnyCollectionTaxCurrent=" + this.getOrimnyCollectionTaxCurrent() + ", orimnySettlementTotalSaved=" + this.getOrimnySettlementTotalSaved() + ", orimnySignTotalSaved=" + this.getOrimnySignTotalSaved() + ", orimnyCollectionCurrentSaved=" + this.getOrimnyCollectionCurrentSaved() + ", signQuantityTotal=" + this.getSignQuantityTotal() + ", orimnySignNotaxTotal=" + this.getOrimnySignNotaxTotal() + ", localmnySignCurrent=" + this.getLocalmnySignCurrent() + 
			", orimnyRevenueTotalSaved=" + this.getOrimnyRevenueTotalSaved() + ", localmnySignTaxTotal=" + this.getLocalmnySignTaxTotal() + ", orimnyCollectionCurrent=" + this.getOrimnyCollectionCurrent() + ", localmnyRevenueNotaxTotalSaved=" + this.getLocalmnyRevenueNotaxTotalSaved() + ", localmnySignTotalSaved=" + this.getLocalmnySignTotalSaved() + ", orimnySignCurrentSaved=" + this.getOrimnySignCurrentSaved() + ", localmnySignTaxCurrent=" + this.getLocalmnySignTaxCurrent() + ", orimnySignTaxTotal=" + this.getOrimnySignTaxTotal() + ", orimnyRevenueNotaxTotalSaved=" + this.getOrimnyRevenueNotaxTotalSaved() + ", localmnySignCurrentSaved=" + this.getLocalmnySignCurrentSaved() + ", orimnySignNotaxCurrent=" + this.getOrimnySignNotaxCurrent() + ", localmnySignNotaxTotal=" + this.getLocalmnySignNotaxTotal() + 
			", settlementQuantityTotalSaved=" + this.getSettlementQuantityTotalSaved() + ", localmnySettlementCurrentSaved=" + this.getLocalmnySettlementCurrentSaved() + ", orimnySignCurrent=" + this.getOrimnySignCurrent() + ", localmnyRevenueTotalSaved=" + this.getLocalmnyRevenueTotalSaved() + ", orimnyCollectionNotaxCurrent=" + this.getOrimnyCollectionNotaxCurrent() + ", signQuantityTotalSaved=" + this.getSignQuantityTotalSaved() + ", orimnyRevenueCurrentSaved=" + this.getOrimnyRevenueCurrentSaved() + ", localmnySignNotaxCurrentSaved=" + this.getLocalmnySignNotaxCurrentSaved() + ", orimnyRevenueNotaxCurrentSaved=" + this.getOrimnyRevenueNotaxCurrentSaved() + ", orimnyRevenueTaxCurrentSaved=" + this.getOrimnyRevenueTaxCurrentSaved() + ", status=" + this.getStatus() + ")";
    }
}
