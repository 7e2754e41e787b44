/*
 * Lombok @Data model that Jackson fills from a JSON organization record. Each @JsonProperty maps a
 * snake_case key onto a camelCase field. Scalar keys land in int or String fields, and the nested
 * pivot object is bound as a NetSchoolPivot.
 */
package com.syrizo.scrm.system.dto.response;

import com.fasterxml.jackson.annotation.JsonProperty;

import lombok.Data;

@Data
public class NetSchoolOrganization {
    /**
     * Numeric fields are primitive int, so a key missing from the JSON leaves 0 rather than null,
     * and callers cannot tell absent from zero.
     */
    @JsonProperty("id")
    private int id;

    @JsonProperty("parent_id")
    private int parentId;

    @JsonProperty("org_name")
    private String orgName;

    @JsonProperty("org_type")
    private int orgType;

    @JsonProperty("contact")
    private String contact;

    @JsonProperty("contact_number")
    private String contactNumber;

    @JsonProperty("org_rule")
    private String orgRule;

    @JsonProperty("floor_num")
    private int floorNum;

    @JsonProperty("direct_num")
    private int directNum;

    @JsonProperty("total_num")
    private int totalNum;

    @JsonProperty("school_num")
    private int schoolNum;

    @JsonProperty("province_id")
    private int provinceId;

    @JsonProperty("city_id")
    private int cityId;

    @JsonProperty("district_id")
    private int districtId;

    @JsonProperty("address")
    private String address;

    @JsonProperty("estab_time")
    private int estabTime;

    @JsonProperty("status")
    private int status;

    @JsonProperty("created_at")
    private int createdAt;

    @JsonProperty("updated_at")
    private int updatedAt;

    /**
     * Held as a String, so a JSON null stays null, unlike the int created_at and updated_at.
     */
    @JsonProperty("deleted_at")
    private String deletedAt;

    @JsonProperty("web_logo")
    private String webLogo;

    @JsonProperty("web_ico")
    private String webIco;

    @JsonProperty("web_slogan")
    private String webSlogan;

    @JsonProperty("web_title")
    private String webTitle;

    @JsonProperty("web_tel")
    private String webTel;

    @JsonProperty("manager_logo")
    private String managerLogo;


    /**
     * The nested JSON object is deserialized into NetSchoolPivot and stays null when the key is
     * absent.
     */
    @JsonProperty("pivot")
    private NetSchoolPivot pivot;

    @JsonProperty("rule_name")
    private String ruleName;
}
