/*
 * Maps the net school's course-list reply. code and msg wrap a page that holds total and the
 * course items, each with id, title, cover image and two prices.
 */
package com.syrizo.scrm.system.dto.response;

import java.util.List;

import lombok.Data;

/**
 * 网校课程列表接口的返回; 价格单位为元
 */
@Data
public class CourseResponse {

    private int code;

    private String msg;

    private CourseData data;

    @Data
    public static class CourseData {
        private Integer total;

        private List<Course> list;

        @Data
        public static class Course {
            private Long id;

            private String title;

            private String coverImg;

            /**
             * This is a Long, so it cannot carry fractions of a yuan.
             */
            private Long price;

            /** 划线价 */
            private Long underlinedPrice;
        }
    }
}
