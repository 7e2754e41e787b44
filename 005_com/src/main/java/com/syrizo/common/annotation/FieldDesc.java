/*
 * Runtime-retained field annotation for export: desc is the column header, and dateFormat is the
 * date pattern, defaulting to year-month-day with 24-hour time.
 */
package com.syrizo.common.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * 导出列：desc 为表头，dateFormat 为日期列的格式（PojoExportExcel.doPrint 按它导出）
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface FieldDesc {

    String desc();

    String dateFormat() default "yyyy-MM-dd HH:mm:ss";
}
