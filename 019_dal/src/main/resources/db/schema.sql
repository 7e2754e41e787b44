CREATE TABLE IF NOT EXISTS wework_corp (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    num varchar(64),
    corp_name varchar(255),
    is_auth int,
    is_deleted int,
    auth_corp_id varchar(255),
    corp_full_name varchar(255),
    corp_type varchar(255),
    corp_square_logo_url text,
    corp_user_max int,
    corp_agent_max int,
    subject_type int,
    verified_end_time datetime,
    corp_wxqrcode text,
    corp_scale varchar(255),
    corp_industry varchar(255),
    corp_sub_industry varchar(255),
    location varchar(255),
    is_new_dkf int,
    auth_time datetime,
    deauth_time datetime,
    license_status int,
    license_trail_start_time datetime,
    license_trail_end_time datetime,
    license_check_time datetime,
    auto_active_license int,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS corp_contact_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    token varchar(64),
    aes_key varchar(64),
    create_time datetime,
    update_time datetime,
    secret varchar(255),
    access_token text,
    expire_time datetime,
    err_code int,
    err_msg varchar(255),
    err_biz_msg varchar(255),
    err_time datetime
);

CREATE TABLE IF NOT EXISTS corp_external_contact_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    token varchar(64),
    aes_key varchar(64),
    create_time datetime,
    update_time datetime,
    secret varchar(255),
    access_token text,
    expire_time datetime,
    err_code int,
    err_msg varchar(255),
    err_biz_msg varchar(255),
    err_time datetime
);

CREATE TABLE IF NOT EXISTS corp_agent_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    agent_id int,
    token varchar(64),
    aes_key varchar(64),
    create_time datetime,
    update_time datetime,
    appid varchar(64),
    secret varchar(255),
    access_token text,
    expire_time datetime,
    jsapi_ticket text,
    jsapi_ticket_expire_time datetime,
    agent_ticket text,
    agent_ticket_expire_time datetime,
    err_code int,
    err_msg varchar(255),
    err_biz_msg varchar(255),
    err_time datetime
);

CREATE TABLE IF NOT EXISTS corp_customized_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    num varchar(64),
    suite_id varchar(64),
    agent_id int,
    token varchar(64),
    aes_key varchar(64),
    auth_corp_id varchar(255),
    permanent_code varchar(255),
    access_token text,
    expire_time datetime,
    jsapi_ticket text,
    jsapi_ticket_expire_time datetime,
    agent_ticket text,
    agent_ticket_expire_time datetime,
    state varchar(255),
    dev_status int,
    is_auth int,
    auth_time datetime,
    deauth_time datetime,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS qyapi_suite_token (
    id bigint not null auto_increment primary key,
    suite_id varchar(64),
    token varchar(64),
    aes_key varchar(64),
    create_time datetime,
    update_time datetime,
    suite_secret varchar(255),
    suite_ticket varchar(255),
    suite_ticket_update_time datetime,
    access_token text,
    access_token_expire_time datetime
);

CREATE TABLE IF NOT EXISTS qyapi_provider_token (
    id bigint not null auto_increment primary key,
    corp_id varchar(64),
    token varchar(64),
    aes_key varchar(64),
    create_time datetime,
    update_time datetime,
    provider_secret varchar(255),
    access_token text,
    expire_time datetime
);

CREATE TABLE IF NOT EXISTS agent_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    agent_id int,
    token varchar(64),
    aes_key varchar(64),
    create_time datetime,
    update_time datetime,
    secret varchar(255),
    access_token text,
    expire_time datetime,
    jsapi_ticket text,
    jsapi_ticket_expire_time datetime,
    agent_ticket text,
    agent_ticket_expire_time datetime,
    proxy_address varchar(255),
    proxy_port int,
    proxy_type varchar(16),
    err_code int,
    err_msg varchar(255),
    err_biz_msg varchar(255),
    err_time datetime
);

CREATE TABLE IF NOT EXISTS app_bindings (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    num varchar(255),
    app_id bigint,
    app_code varchar(255),
    app_name varchar(255),
    app_desc varchar(255),
    app_icon varchar(255),
    app_third_id varchar(255),
    config_type int,
    config_json text,
    is_open int,
    binded int,
    binding_user_name varchar(255),
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS business_customer (
    id bigint auto_increment primary key,
    num varchar(255),
    corp_id varchar(255),
    auth_corp_id varchar(255),
    name varchar(255),
    avatar text,
    type int,
    status int,
    sync_status int,
    apply_wework_user_id varchar(255),
    apply_channel int,
    num_count int,
    pkg_ids text,
    init_pkg_ids text,
    expire_date datetime,
    open_net_school int,
    money decimal(18,2),
    conv_count int,
    follower int,
    is_deleted int default 0,
    create_time datetime,
    update_time datetime,
    origin_id bigint,
    update_by varchar(255)
);

CREATE TABLE IF NOT EXISTS call_record (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    user_id bigint,
    user_name varchar(255),
    user_phone varchar(255),
    node_id bigint,
    org_name varchar(255),
    user_type int,
    customer_name varchar(255),
    customer_phone varchar(255),
    middle_phone varchar(255),
    type int,
    status int,
    canceled int,
    api_type int,
    api_call_id varchar(255),
    is_openapi int,
    call_task_detail_id bigint,
    ringing_duration int,
    call_duration int,
    bill_call_duration int,
    voice_url varchar(255),
    start_time datetime,
    end_time datetime,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_file (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    msg_id varchar(255),
    msg_time datetime,
    type varchar(64),
    media_data text,
    md5 varchar(255),
    file_name varchar(255),
    file_ext varchar(255),
    file_size bigint,
    duration int,
    file_url text,
    transcode_file_url text,
    status int,
    is_deleted int,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_contact_log (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    contact_id varchar(255),
    name varchar(255),
    avatar text,
    corp_name varchar(255),
    corp_full_name varchar(255),
    type int,
    gender int,
    remark varchar(255),
    add_way int,
    oper_user_id varchar(255),
    wework_tag_ids text,
    state varchar(255),
    plan_id bigint,
    plan_group_id bigint,
    channel_id bigint,
    marketing_radar_id bigint,
    add_time datetime,
    is_deleted int,
    deleted_time datetime,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS wework_contact_stage (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    contact_id varchar(255),
    stage_id bigint,
    final_stage_id bigint,
    stage_reason_id bigint,
    remark varchar(255),
    status int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS follow_record (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    user_id bigint,
    wework_user_num varchar(255),
    wework_contact_id varchar(255),
    type int,
    content text,
    params text,
    create_by bigint,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS common_group (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    type varchar(255),
    pid bigint,
    name varchar(255),
    seq int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS common_group_rel (
    id bigint auto_increment primary key,
    biz_id bigint,
    group_num varchar(255),
    fk_key varchar(255),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_channel (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    channel_id bigint,
    url text,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_channel_report (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    channel_id varchar(255),
    app_id varchar(255),
    open_id varchar(255),
    union_id varchar(255),
    contact_id varchar(255),
    uniq_id varchar(255),
    customer_num varchar(255),
    nick_name varchar(255),
    head_url text,
    sex int,
    country varchar(255),
    province varchar(255),
    city varchar(255),
    ip varchar(255),
    report_time datetime,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_plan (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    name varchar(255),
    type int,
    template_type int,
    bg_img text,
    customize_reply text,
    status int,
    is_enabled int,
    is_draft int,
    qrcode_type int,
    live_code_type int,
    on_line_type int,
    limit_add_friend int,
    stats_type int,
    init_numbers int,
    customer_service_code varchar(255),
    end_time datetime,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS oauth_short_url (
    id bigint auto_increment primary key,
    short_url varchar(255),
    origin_url text,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS sop_task_detail (
    id bigint auto_increment primary key,
    biz_id bigint,
    sop_id bigint,
    sop_num varchar(255),
    sop_name varchar(255),
    stage_seq bigint,
    stage_name varchar(255),
    sop_content_id bigint,
    sop_task_template_id bigint,
    sop_task_template_times_id bigint,
    sop_task_template_times_task_id bigint,
    user_id bigint,
    user_id_extra bigint,
    customer_type int,
    customer_id varchar(255),
    customer_num varchar(255),
    name varchar(255),
    remark_name varchar(255),
    task_type int,
    task_content text,
    fk_id bigint,
    fk_id2 bigint,
    tmp_step bigint,
    is_vip int,
    run_time datetime,
    run_status int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS meeting (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    title varchar(255),
    type int,
    status int,
    room_id varchar(255),
    teacher_code varchar(255),
    admin_code varchar(255),
    student_code varchar(255),
    start_time datetime,
    end_time datetime,
    duration int,
    meeting_url text,
    origin_meeting_url text,
    playback_url text,
    meeting_info text,
    params text,
    is_private int,
    invite_info_type int,
    invite_content text,
    enable_invite_customer int,
    live_delivery_switch int,
    live_delivery_auth_mode int,
    live_delivery_template int,
    order_sms_template text,
    order_sms_sign varchar(255),
    report_type int,
    report_is_send int,
    remind_content text,
    keyword_notify_switch int,
    keyword_notify_template text,
    deadline_vois_switch int,
    deadline_vois_id bigint,
    deadline_gp_task_switch int,
    deadline_gp_task_num varchar(255),
    group_send_num varchar(255),
    is_push_live int,
    template_type int,
    schedule_id varchar(255),
    cal_id varchar(255),
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS meeting_join_quit_log (
    id bigint auto_increment primary key,
    num varchar(255),
    corp_id varchar(255),
    meeting_id bigint,
    room_id varchar(255),
    bjy_number varchar(255),
    bjy_name varchar(255),
    bjy_avatar text,
    bjy_mobile varchar(255),
    contact_id varchar(255),
    wework_user_num varchar(255),
    channel_id bigint,
    source int,
    join_time datetime,
    quit_time datetime,
    duration int
);

CREATE TABLE IF NOT EXISTS meeting_setting (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    domin_site varchar(255),
    bjy_id varchar(255),
    bjy_key varchar(255),
    bjy_json text,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS param_encry (
    id bigint auto_increment primary key,
    num varchar(255),
    type int,
    params text,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS official_account_fans (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    app_id varchar(255),
    open_id varchar(255),
    union_id varchar(255),
    unique_id varchar(255),
    nickname varchar(255),
    is_in_blacklist int,
    customer_num varchar(255)
);

CREATE TABLE IF NOT EXISTS official_account_fans_tag (
    id bigint auto_increment primary key,
    official_account_fans_id varchar(255),
    official_account_tag_id varchar(255)
);

CREATE TABLE IF NOT EXISTS operate_log (
    id bigint auto_increment primary key,
    module varchar(255),
    page varchar(255),
    type tinyint,
    comment text,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS pay_config (
    id bigint auto_increment primary key,
    biz_id bigint,
    pay_type varchar(255),
    app_id varchar(255),
    open int
);

CREATE TABLE IF NOT EXISTS role (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    name varchar(255),
    remark varchar(255),
    type int,
    org_type int,
    is_system int,
    net_school_role_id int,
    is_deleted int,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS user (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    name varchar(255),
    avatar text,
    mobile varchar(255),
    email varchar(255),
    identifier varchar(255),
    wework_user_id varchar(255),
    wework_user_num varchar(255),
    wework_user_name varchar(255),
    node_id bigint,
    direct_leader varchar(255),
    scrm_token varchar(255),
    net_school_user_id bigint,
    license_status int,
    enabled int,
    is_open int,
    is_system int,
    last_login_date datetime,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    net_school_token varchar(1024)
);

CREATE TABLE IF NOT EXISTS user_role (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    user_id bigint,
    role_id bigint,
    manage_node_id bigint,
    latest_use_time datetime,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS person_quick_reply_org (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    user_id bigint,
    group_name varchar(255),
    `order` int,
    is_default int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_radar (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    group_num varchar(255),
    title varchar(255),
    type int,
    url text,
    content text,
    file_name varchar(255),
    file_size bigint,
    source varchar(255),
    link_title varchar(255),
    link_desc varchar(255),
    link_avatar text,
    share_type int,
    is_show_card int,
    is_click_tag int,
    is_send_click_msg int,
    create_name varchar(255),
    createby varchar(255),
    updateby varchar(255),
    is_deleted int,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_radar_access_log (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    marketing_radar_num varchar(255),
    marketing_radar_share_num varchar(255),
    wework_user_num varchar(255),
    contact_id varchar(255),
    open_id varchar(255),
    uniq_id varchar(255),
    customer_num varchar(255),
    visitor_nick_name varchar(255),
    visitor_avatar text,
    visit_begin_time datetime,
    visit_end_time datetime,
    stay_time bigint default 0,
    finish_percent int default 0,
    friendship_type int default 0,
    is_communication int default 0,
    send_remind int default 0,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_radar_share_detail (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    marketing_radar_num varchar(255),
    share_user_id bigint,
    share_wework_user_num varchar(255),
    share_url text,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS region_info (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    name varchar(255),
    region varchar(255),
    longitude varchar(255),
    latitude varchar(255),
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS sms_task_detail (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    sms_task_id bigint,
    name varchar(255),
    phone varchar(255),
    status int,
    bjy_task_id varchar(255),
    bjy_result text,
    partner_id varchar(255),
    total int,
    sms_count int,
    sms_success_count int,
    sms_fail_count int,
    add_wework_user_ids text,
    add_wework_status int,
    customer_acquisition_share_record_id bigint,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    corp_id varchar(255),
    open_wework_acquisition_link int
);

CREATE TABLE IF NOT EXISTS customer_stage (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    stage_name varchar(255),
    stage_value varchar(100),
    type int,
    `order` int,
    unable_mod int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS customer_stage_reason (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    stage_id bigint,
    reason varchar(255),
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS notice (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    node_id bigint,
    receive_user_id bigint,
    type int,
    message text,
    param text,
    customer_num varchar(255),
    fk_num varchar(255),
    notice_time datetime,
    have_deal int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS organization (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    pid bigint,
    name varchar(255),
    org_type int,
    origin int,
    wework_department_id int,
    region_info_id bigint,
    net_school_id bigint,
    pay_group_key varchar(255),
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    UNIQUE KEY uk_corp_department (corp_id, wework_department_id)
);

CREATE TABLE IF NOT EXISTS setting (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    type bigint,
    param_name varchar(255),
    param_value text,
    description text,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    status int
);

CREATE TABLE IF NOT EXISTS package (
    id bigint auto_increment primary key,
    name varchar(255),
    is_app_pkg int,
    system_id bigint
);

CREATE TABLE IF NOT EXISTS vip_wework_alias_info (
    id bigint auto_increment primary key,
    wework_id varchar(255),
    alias varchar(255),
    nickname varchar(255),
    avatar varchar(255)
);

CREATE TABLE IF NOT EXISTS vip_wework_authorize_account (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    wework_user_num varchar(255),
    online int
);

CREATE TABLE IF NOT EXISTS vip_wework_contact (
    id bigint auto_increment primary key
);

CREATE TABLE IF NOT EXISTS vip_wework_file (
    id bigint auto_increment primary key,
    unique_id varchar(255),
    file_name varchar(255),
    file_url text,
    content_type varchar(255),
    video_cover text,
    transcode_file_url text
);

CREATE TABLE IF NOT EXISTS vip_wework_report_chat_room (
    id bigint auto_increment primary key
);

CREATE TABLE IF NOT EXISTS wework_chat_room (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    wework_room_id varchar(255),
    owner varchar(255),
    name varchar(255),
    notice text,
    status int,
    is_dismiss int,
    build_room_time datetime,
    create_time datetime,
    update_time datetime,
    wework_digit_id varchar(255),
    UNIQUE KEY uk_corp_room (corp_id, wework_room_id)
);

CREATE TABLE IF NOT EXISTS wework_contact (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    contact_id varchar(255),
    unionid varchar(255),
    name varchar(255),
    avatar text,
    gender int,
    type int,
    position varchar(255),
    corp_name varchar(255),
    corp_full_name varchar(255),
    external_profile text,
    mobile varchar(255),
    channel_num varchar(255),
    customer_num varchar(255),
    wework_user_count int,
    is_deleted int,
    create_time datetime,
    update_time datetime,
    wework_digit_id varchar(255),
    UNIQUE KEY uk_corp_contact (corp_id, contact_id)
);

CREATE TABLE IF NOT EXISTS wework_contact_mobile (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    wework_user_id varchar(255),
    contact_id varchar(255),
    remark_mobile varchar(255),
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_contact_relation (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    wework_user_id varchar(255),
    contact_id varchar(255),
    union_id varchar(255),
    remark varchar(255),
    description text,
    remark_corp_name varchar(255),
    region varchar(255),
    tag_count int,
    mobile_count int,
    oper_user_id varchar(255),
    add_way int,
    add_time datetime,
    is_zombie_fans int default 0,
    zombie_fans_time datetime,
    is_deleted int,
    deleted_time datetime,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    UNIQUE KEY uk_corp_user_contact (corp_id, wework_user_id, contact_id)
);

CREATE TABLE IF NOT EXISTS wework_department (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    department_id int,
    parent_id int,
    name varchar(255),
    name_en varchar(255),
    `order` int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    UNIQUE KEY uk_corp_department (corp_id, department_id)
);

CREATE TABLE IF NOT EXISTS wework_department_user (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_id varchar(255),
    department_id int,
    `order` int,
    is_leader_in_dept int,
    is_deleted int,
    create_time datetime,
    update_time datetime,
    UNIQUE KEY uk_corp_user_department (corp_id, wework_user_id, department_id)
);

CREATE TABLE IF NOT EXISTS wework_user (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    wework_user_id varchar(255),
    open_user_id varchar(255),
    auth_user_id varchar(255),
    wework_digit_id varchar(255),
    name varchar(255),
    alias varchar(255),
    mobile varchar(255),
    email varchar(255),
    telephone varchar(255),
    address varchar(255),
    gender int,
    position varchar(255),
    main_department int,
    avatar text,
    thumb_avatar text,
    qr_code text,
    vcode varchar(255),
    enable_qrcode int default 1,
    external_position varchar(255),
    ext_attr text,
    external_profile text,
    status int,
    sync_status int,
    license_status int,
    wework_role_type int,
    is_agent_auth int,
    agent_auth_time datetime,
    agent_deauth_time datetime,
    is_suite_auth int,
    suite_auth_time datetime,
    suite_deauth_time datetime,
    is_deleted int,
    create_time datetime,
    update_time datetime,
    UNIQUE KEY uk_corp_user (corp_id, wework_user_id),
    UNIQUE KEY uk_corp_auth_user (corp_id, auth_user_id)
);

CREATE TABLE IF NOT EXISTS wework_tag (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    group_id varchar(64),
    tag_id varchar(64),
    name varchar(255),
    `order` bigint,
    add_time datetime,
    is_sys_create int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_tag_group (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    group_id varchar(64),
    group_name varchar(255),
    `order` bigint,
    add_time datetime,
    is_sys_create int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_contact_tag (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    wework_user_id varchar(64),
    contact_id varchar(64),
    type int,
    tag_id varchar(64),
    tag_name varchar(255),
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS attach_tag_task (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    add_tags varchar(255),
    rm_tags varchar(255),
    status int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS attach_tag_sub_task (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    task_id bigint,
    wework_user_num varchar(64),
    contact_id varchar(64),
    status int,
    error_msg varchar(255),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_user_tag (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    wework_user_id varchar(64),
    tag_id varchar(64)
);

CREATE TABLE IF NOT EXISTS dynamic_form (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    name varchar(255),
    form_type int,
    form_avatar_switch int,
    form_avatar varchar(255),
    form_desc_switch int,
    form_desc text,
    form_submit_switch int,
    form_submit text,
    form_struct text,
    form text,
    status int,
    use_crm int default 0,
    crm_config text,
    crm_field_list text,
    leads_sync_switch int,
    field_update_switch int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS dynamic_form_group (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    group_name varchar(255),
    group_type int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS dynamic_form_release (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    dynamic_form_num varchar(64),
    group_num varchar(64),
    valid_type int,
    deadline datetime,
    send_remind int,
    write_follow int,
    attach_tag int,
    submit_limit int,
    skip int,
    skip_type int,
    skip_url varchar(255),
    skip_desc varchar(255),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS dynamic_form_share (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    dynamic_form_num varchar(64),
    user_id bigint,
    wework_user_num varchar(64),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS dynamic_form_tag (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    dynamic_form_num varchar(64),
    attach_moment int,
    tag_id varchar(64),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS add_friend_config (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    wework_user_num varchar(64),
    qr_config_id varchar(64),
    qrcode_state varchar(255),
    qrcode_url varchar(512),
    skip_verify_is_enabled int,
    skip_verify_is_limited int,
    skip_verify_limit int,
    skip_verify_type int,
    skip_verify_start_time varchar(255),
    skip_verify_end_time varchar(255),
    skip_verify_current_enabled int,
    remark_is_enabled int,
    remark_is_specified int,
    remark_use_other int,
    remark_format varchar(255),
    attach_tag_is_enabled int,
    attach_tag_is_specified int,
    attach_tag_use_other int,
    welcome_is_enabled int,
    welcome_is_specified int,
    welcome_use_other int,
    welcome_json text,
    error_code int,
    error_msg varchar(512),
    is_sync int,
    last_sync_time datetime,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS add_friend_config_tag (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    wework_user_num varchar(64),
    tag_id varchar(64),
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS tel_add_friend_task (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    task_name varchar(255),
    task_type int,
    add_type int,
    channel_nums varchar(1024),
    tag_ids varchar(1024),
    friend_remark varchar(255),
    welcome_json text,
    file_url varchar(512),
    import_count int,
    is_distinct int,
    is_visible int,
    deadline datetime,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS tel_add_friend_task_detail (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    task_num varchar(64),
    task_type int,
    wework_user_num varchar(64),
    tel varchar(255),
    contact_id varchar(64),
    status int,
    friend_remark varchar(255),
    tag_ids varchar(1024),
    plan_channel_num varchar(64),
    request_id varchar(64),
    user_digit_id varchar(64),
    apply_time datetime,
    add_success_time datetime,
    is_sync int,
    send_status int,
    remark varchar(255),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS tel_task_detail_room (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    task_detail_id bigint,
    room_id varchar(64),
    create_by bigint,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS channel_master_config (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    channel_id bigint,
    config text,
    qrcode varchar(512)
);

CREATE TABLE IF NOT EXISTS user_relation (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    primary_user_id bigint,
    user_id bigint
);

CREATE TABLE IF NOT EXISTS dynamic_form_submit (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    dynamic_form_num varchar(64),
    dynamic_form_access_log_num varchar(64),
    form_key varchar(255),
    create_time datetime,
    form_value text
);

CREATE TABLE IF NOT EXISTS dynamic_form_access_log (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    dynamic_form_num varchar(64),
    dynamic_form_share_num varchar(64),
    open_id varchar(64),
    contact_id varchar(64),
    cookie varchar(255),
    uniq_id varchar(64),
    nickname varchar(255),
    avatar varchar(512),
    ip varchar(255),
    city varchar(255),
    submit int,
    create_time datetime,
    update_time datetime,
    access_tag_ids varchar(1024),
    submit_tag_ids varchar(1024),
    customer_num varchar(64),
    crm_alloc varchar(255)
);

CREATE TABLE IF NOT EXISTS channel (
    id bigint not null auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    name varchar(255),
    description varchar(1024),
    group_num varchar(64),
    is_enabled int,
    level int,
    pay_group_key varchar(255),
    is_deleted int
);

CREATE TABLE IF NOT EXISTS permission (
    id bigint auto_increment primary key,
    system_id bigint,
    code varchar(255),
    name varchar(255),
    module_name varchar(255),
    path varchar(255),
    request_method varchar(16),
    create_by bigint,
    update_by bigint
);

CREATE TABLE IF NOT EXISTS corp_suite_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    suite_id varchar(64),
    auth_corp_id varchar(255),
    agent_id int,
    permanent_code varchar(255),
    access_token text,
    expire_time datetime,
    err_code int,
    err_msg varchar(255),
    err_biz_msg varchar(255),
    err_time datetime,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS corp_mini_program_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    secret varchar(255),
    access_token text,
    expire_time datetime,
    err_code int,
    err_msg varchar(255),
    err_biz_msg varchar(255),
    err_time datetime,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS corp_external_pay_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    secret varchar(255),
    access_token text,
    expire_time datetime,
    err_code int,
    err_msg varchar(255),
    err_biz_msg varchar(255),
    err_time datetime,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS corp_approve_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    secret varchar(255),
    access_token text,
    expire_time datetime,
    token varchar(64),
    aes_key varchar(64),
    proxy_address varchar(255),
    proxy_port int,
    proxy_type varchar(16),
    err_code int,
    err_msg varchar(255),
    err_biz_msg varchar(255),
    err_time datetime,
    update_by bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_chat_secret (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    secret varchar(255),
    access_token text,
    expire_time datetime,
    err_code int,
    err_msg varchar(255),
    err_biz_msg varchar(255),
    err_time datetime,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_user_last_follow (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    wework_user_num varchar(64),
    contact_id varchar(64),
    type int,
    last_follow_time datetime,
    follow_record_id bigint,
    create_by bigint,
    create_time datetime,
    unique key uk_user_contact (corp_id, wework_user_num, contact_id)
);

CREATE TABLE IF NOT EXISTS area (
    code varchar(32) primary key,
    name varchar(255),
    parent_code varchar(32)
);

CREATE TABLE IF NOT EXISTS dimission_wework_user (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    wait_allocate_customer_count int default 0,
    wait_allocate_room_count int default 0,
    allocated_customer_count int default 0,
    allocated_room_count int default 0,
    dimission_time datetime,
    is_pulled int default 0,
    is_deleted int default 0,
    create_by bigint,
    update_by bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS dimission_wework_user_customer (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    wework_contact_id varchar(255),
    takeover_user_num varchar(255),
    status int default -1,
    allocate_time datetime,
    update_by bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS dimission_wework_user_room (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    wework_room_id varchar(255),
    takeover_user_num varchar(255),
    status int default 0,
    allocate_time datetime,
    update_by bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS dimission_allocate_record (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    target_type int,
    target_id varchar(255),
    takeover_user_num varchar(255),
    status int,
    error_code varchar(255),
    error_msg varchar(1024),
    create_by bigint,
    create_time datetime,
    allocate_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS in_job_allocate_record (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    wework_contact_id varchar(255),
    takeover_user_num varchar(255),
    transfer_success_msg varchar(1024),
    status int,
    error_code varchar(255),
    error_msg varchar(1024),
    create_by bigint,
    update_by bigint,
    create_time datetime,
    update_time datetime,
    allocate_time datetime
);

CREATE TABLE IF NOT EXISTS wework_room_join_quit_log (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    wework_room_id varchar(255),
    owner_id varchar(255),
    mem_change_num int,
    join_time datetime,
    join_scene int,
    quit_time datetime,
    quit_scene int,
    is_deleted int,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS export_task (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(255),
    task_type int,
    status int,
    file_path varchar(1024),
    error_msg varchar(1024),
    create_by bigint,
    create_time datetime,
    update_time datetime,
    is_deleted int
);

CREATE TABLE IF NOT EXISTS pay_order (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    order_num varchar(255),
    total_amount bigint,
    pay_amount bigint,
    pay_status int,
    create_time datetime,
    update_time datetime,
    refund_status int DEFAULT NULL,
    pay_refund_amount bigint DEFAULT NULL,
    offline_refund_amount bigint DEFAULT NULL,
    create_by bigint DEFAULT NULL,
    update_by bigint DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS pay_record (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    order_num varchar(255),
    amount bigint,
    status int,
    create_time datetime,
    update_time datetime,
    pay_channel_type int DEFAULT NULL,
    pay_info text,
    pay_trade_num varchar(255) DEFAULT NULL,
    trade_seq varchar(255) DEFAULT NULL,
    request_id varchar(255) DEFAULT NULL,
    total_amount bigint DEFAULT NULL,
    remark varchar(512) DEFAULT NULL,
    create_by bigint DEFAULT NULL,
    update_by bigint DEFAULT NULL
);

CREATE TABLE IF NOT EXISTS shop_spu (
    id bigint auto_increment primary key,
    biz_id bigint,
    product_id varchar(255),
    out_product_id varchar(255),
    title varchar(255),
    source int,
    net_school_id bigint,
    net_school_goods_type int,
    spu_body text,
    course_format varchar(255),
    live_platform varchar(255),
    is_deleted int,
    create_time datetime,
    num varchar(64),
    shop_id varchar(64),
    yy_product_id bigint,
    is_net_school_goods int,
    net_school_sign_type_id bigint,
    net_school_sign_type_name varchar(255),
    net_school_region_id bigint,
    exam_type bigint,
    specific_exam bigint,
    real_service_period int,
    free_service_period int,
    create_by bigint,
    update_by bigint,
    update_time datetime,
    app_id varchar(64),
    status int,
    edit_status int
);

CREATE TABLE IF NOT EXISTS applet_marketing_material (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    title varchar(255),
    create_time datetime,
    area_code varchar(64),
    first_category_id varchar(64),
    second_category_id varchar(64),
    pic_url varchar(1024),
    init_number bigint DEFAULT 0,
    view_count bigint DEFAULT 0,
    auth_config int,
    qrcode_config int,
    group_config int,
    status int,
    status_change_time datetime,
    create_by bigint,
    update_time datetime,
    update_by bigint
);

CREATE TABLE IF NOT EXISTS applet_spread_channel (
    id bigint auto_increment primary key,
    biz_id bigint,
    material_id bigint,
    channel_id varchar(64),
    qrcode_url varchar(1024),
    create_time datetime,
    num varchar(64),
    alloc_rule_id varchar(64),
    alloc_rule_cache_id varchar(64),
    is_deleted int DEFAULT 0,
    create_by bigint,
    update_time datetime,
    update_by bigint
);

CREATE TABLE IF NOT EXISTS applet_spread_channel_staff (
    id bigint auto_increment primary key,
    biz_id bigint,
    material_id bigint,
    spread_channel_id bigint,
    staff_type int,
    user_id varchar(255),
    qrcode_url varchar(1024),
    create_time datetime,
    num varchar(64),
    belong_dept_id varchar(64),
    is_deleted int DEFAULT 0,
    create_by bigint,
    update_time datetime,
    update_by bigint
);

CREATE TABLE IF NOT EXISTS official_account (
    id bigint auto_increment primary key,
    biz_id bigint,
    app_id varchar(255),
    nick_name varchar(255),
    head_img text,
    user_name varchar(255),
    is_deleted int,
    create_time datetime,
    update_time datetime,
    corp_id varchar(255),
    service_type int,
    verify_type int
);

CREATE TABLE IF NOT EXISTS applet_info (
    id bigint auto_increment primary key,
    biz_id bigint,
    app_id varchar(255),
    store_name varchar(255),
    user_name varchar(255),
    is_deleted int,
    create_time datetime,
    update_time datetime,
    auth_status int,
    verify_type int,
    num varchar(64),
    access_token varchar(512),
    refresh_token varchar(512),
    token_expire_time datetime,
    principal_name varchar(255),
    principal_code varchar(255),
    qrcode_url varchar(1024),
    shop_available int,
    create_by bigint,
    logo varchar(1024),
    business_type int,
    corp_id varchar(255)
);

CREATE TABLE IF NOT EXISTS wework_user_role (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    wework_role_type int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_user_role_manage_user (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    manage_wework_user_num varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_notify (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    notify_type int,
    notify_time varchar(255),
    user_ids text,
    dep_ids text,
    notify_switch int,
    status int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_notify_week_detail (
    id bigint auto_increment primary key,
    biz_id bigint,
    notify_id bigint,
    weekday int,
    status int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_notify_log (
    id bigint auto_increment primary key,
    biz_id bigint,
    notify_id bigint,
    notify_type int,
    notify_day datetime,
    notify_time varchar(255),
    notify_receiver text,
    notify_param text,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_license_active_info (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    auth_user_id varchar(255),
    type int,
    status int,
    active_code varchar(255),
    active_time datetime,
    expire_time datetime,
    from_active_code varchar(255),
    to_active_code varchar(255),
    from_corp_id varchar(255),
    to_corp_id varchar(255),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_user_statistics_record (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    year int,
    month int,
    week int,
    statistic_time datetime,
    wework_user_id varchar(64),
    add_apply_count int default 0,
    add_contact_count int default 0,
    zombie_fans_count int default 0,
    chat_count int default 0,
    message_count int default 0,
    reply_percentage float default 0,
    avg_reply_time int default 0,
    time_out_reply_count int default 0,
    red_packet_count int default 0,
    red_packet_total_amount bigint default 0,
    trigger_word_count int default 0,
    trigger_behavior_count int default 0,
    create_time datetime,
    update_time datetime,
    unique key uk_wework_user_statistics_record (biz_id, wework_user_id, statistic_time)
);

CREATE TABLE IF NOT EXISTS chat_room_data_statistic_record (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    year int,
    month int,
    week int,
    statistic_date datetime,
    wework_user_id varchar(64),
    total int default 0,
    new_count int default 0,
    has_msg_count int default 0,
    member_total int default 0,
    new_member_count int default 0,
    member_has_msg_count int default 0,
    msg_total int default 0,
    red_packet_count int default 0,
    red_packet_total_amount bigint default 0,
    create_time datetime,
    update_time datetime,
    unique key uk_chat_room_data_statistic_record (biz_id, wework_user_id, statistic_date)
);

CREATE TABLE IF NOT EXISTS contact_distinct_statistic_record (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    year int,
    month int,
    week int,
    statistic_date datetime,
    total int default 0,
    new_total int default 0,
    del_total int default 0,
    create_time datetime,
    update_time datetime,
    unique key uk_contact_distinct_statistic_record (biz_id, statistic_date)
);

CREATE TABLE IF NOT EXISTS wework_contact_change_log (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    statistic_date varchar(10),
    add_num int default 0,
    del_num int default 0,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS wework_contact_num_log (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    statistic_date varchar(10),
    contact_num int default 0,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS wework_room_num_log (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    statistic_date varchar(10),
    room_num int default 0,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS quality_check_log (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    msg_id varchar(255),
    send_wework_user_id varchar(255),
    type int,
    trigger_behavior int,
    msg_time datetime,
    create_time datetime,
    is_revoke int default 0,
    revoke_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_user_chat_config (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_id varchar(255),
    open_chat_config int,
    open_time datetime,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_conversation (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_id varchar(255),
    talker_id varchar(255),
    talker_type int,
    external_type int,
    msg_id varchar(255),
    msg_type varchar(255),
    digest text,
    digest_user varchar(255),
    last_msg_time datetime,
    is_top int default 0,
    is_send int,
    is_deleted int default 0,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS agent_decrypt_wework_user_id (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    encrypt_user_id varchar(255),
    decrypt_user_id varchar(255),
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS agent_decrypt_wework_contact_id (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    encrypt_contact_id varchar(255),
    decrypt_contact_id varchar(255),
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_chat_room_relation (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    wework_room_id varchar(255),
    member_id varchar(255),
    name varchar(255),
    group_nickname varchar(255),
    type int,
    join_scene int,
    join_time datetime,
    invitor varchar(255),
    is_owner int,
    is_admin int,
    is_deleted int default 0,
    create_time datetime,
    update_time datetime,
    quit_scene int,
    UNIQUE KEY uk_corp_room_member (corp_id, wework_room_id, member_id)
);

CREATE TABLE IF NOT EXISTS wework_chat_room_remark (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    name varchar(255),
    use_count bigint,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_chat_room_remark_relation (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_room_id varchar(255),
    chat_room_remark_id bigint,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_tab_setting (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    tab_name varchar(255),
    tab_seq int,
    tab_type int,
    status int,
    url varchar(1024),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_tab_use (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    tab_num varchar(255),
    tab_seq int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS tab_url_params_config (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    config_type int,
    url varchar(1024),
    config_json text,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS biz_api_config (
    id bigint auto_increment primary key,
    biz_id bigint,
    secret varchar(255),
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS qy_qrcode_task (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    wework_user_num varchar(255),
    qrcode_count int,
    auto_pass int,
    welcome_json text,
    tag_ids text,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS qy_qrcode_sub_task (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    task_id bigint,
    state varchar(255),
    qrcode_url varchar(1024),
    qr_config_id varchar(255),
    is_sync int,
    welcome_json text,
    tag_ids text,
    add_friend_remark varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS material_manage (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    material_id bigint,
    fk_id bigint,
    fk_type int,
    file_url varchar(1024),
    file_name varchar(255),
    type varchar(32),
    start_time datetime,
    end_time datetime,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_upload_material (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    file_url varchar(1024),
    file_name varchar(255),
    type varchar(32),
    media_id varchar(255),
    url varchar(1024),
    period_type int,
    expire_time datetime,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS qy_remind (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    biz_type int,
    remind_type int,
    content text,
    status int,
    fk_id bigint,
    fk_id_str varchar(255),
    fk_create_by bigint,
    meeting_type int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS qy_remind_detail (
    id bigint auto_increment primary key,
    remind_id bigint,
    biz_id bigint,
    corp_id varchar(255),
    biz_type int,
    fk_id bigint,
    fk_id_str varchar(255),
    meeting_type int,
    wework_user_num varchar(255),
    sendtime datetime,
    is_send tinyint(1),
    extra_param text,
    extra_type int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS sop_remind (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    main_num varchar(255),
    remind_type int,
    remind_content text,
    remind_time datetime,
    user_id bigint,
    customer_id varchar(255),
    customer_type int,
    sop_id bigint,
    sop_content_id bigint,
    sop_template_id bigint,
    send_status int,
    fail_reason text,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS meeting_customer_info (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    meeting_id bigint,
    room_id varchar(255),
    app_id varchar(255),
    open_id varchar(255),
    union_id varchar(255),
    contact_id varchar(255),
    customer_str varchar(255),
    name varchar(255),
    avatar text,
    bjy_number varchar(255),
    bjy_mobile varchar(64),
    info_id varchar(255),
    send_msg_count int,
    arrival_time datetime,
    is_deleted int default 0,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS meeting_customer_param_encry_relation (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    meeting_id bigint,
    app_id varchar(255),
    open_id varchar(255),
    union_id varchar(255),
    contact_id varchar(255),
    channel_id bigint,
    encry_num varchar(255),
    bjy_name varchar(255),
    bjy_number varchar(255),
    bjy_avatar text,
    watch_type int
);

CREATE TABLE IF NOT EXISTS sms_task (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    reason varchar(255),
    signature_id varchar(255),
    content_type int,
    content text,
    channel int,
    send_type int,
    send_time datetime,
    status int,
    total_count int,
    success_count int,
    fail_count int,
    wework_acquisition_links text,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS sms_template (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    name varchar(255),
    content text,
    signature_id varchar(255),
    bjy_template_id varchar(255),
    audit_status int,
    wework_acquisition_links text,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS sms_template_use_scope (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    sms_template_id bigint,
    fk_id bigint,
    fk_type int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS partner_info (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    partner_id varchar(255),
    partner_key varchar(255),
    secret_key varchar(255),
    partner_name varchar(255),
    email varchar(255),
    mobile varchar(255),
    url varchar(255),
    bank_type varchar(255),
    bank_name varchar(255),
    bank_account varchar(255),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_customer_acquisition_link (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    is_deleted int,
    create_time datetime,
    update_time datetime,
    customer_acquisition_id bigint,
    link_name varchar(255),
    link_id varchar(255),
    link_url varchar(1024),
    skip_verify int,
    status int,
    click_count bigint,
    create_by bigint,
    update_by bigint
);

CREATE TABLE IF NOT EXISTS wework_customer_acquisition_share_record (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    customer_acquisition_link_id bigint,
    customer_acquisition_share_plan_id bigint,
    fk_type int,
    fk_id varchar(255),
    fk_detail_id varchar(255),
    mobile varchar(255),
    wework_user_id varchar(255),
    contact_id varchar(255),
    is_deleted int,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_customer_acquisition_share_plan (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    customer_acquisition_link_id bigint,
    channel_id bigint,
    fk_type int,
    fk_id varchar(255),
    fk_detail_id varchar(255),
    add_friend_remark varchar(255),
    welcome_content text,
    tag_ids text,
    is_add_friend_config_enable int,
    wework_alloc_rule_num varchar(255),
    is_deleted int,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS conversation_archive (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    corp_name varchar(255),
    apply_name varchar(255),
    mobile varchar(64),
    apply_count bigint,
    deal_amount bigint,
    remark varchar(1024),
    status int,
    status_desc varchar(64),
    attachments text,
    real_open_count bigint,
    user_id bigint,
    creator_id bigint,
    updater_id bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS net_school_sync_log (
    id bigint auto_increment primary key,
    biz_id bigint,
    action varchar(64),
    req_body text,
    sync_time datetime,
    status int,
    error_code int,
    error_msg varchar(1024),
    fail_count int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS shop_sku (
    id bigint auto_increment primary key,
    biz_id bigint,
    product_id varchar(255),
    source int,
    is_deleted int default 0,
    create_time datetime,
    app_id varchar(64),
    sku_id varchar(64),
    out_sku_id varchar(255),
    out_product_id varchar(255),
    sku_body text,
    num varchar(64),
    status int,
    sale_price bigint,
    market_price bigint,
    stock_num bigint,
    create_by bigint,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS package_menu (
    id bigint auto_increment primary key,
    package_id bigint,
    menu_code varchar(255)
);

CREATE TABLE IF NOT EXISTS app (
    id bigint auto_increment primary key,
    num varchar(255),
    name varchar(255),
    code varchar(255),
    app_type_id varchar(255),
    mode int,
    icon varchar(1024),
    description text,
    is_release int default 0,
    pkg_id bigint,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS app_type (
    id bigint auto_increment primary key,
    num varchar(255),
    type_name varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS app_review (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    corp_name varchar(255),
    app_id bigint,
    status int,
    apply_info text,
    review_phone varchar(255),
    review_time datetime,
    review_user_name varchar(255),
    review_desc text,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS applet_level_config (
    id bigint auto_increment primary key,
    num varchar(255),
    p_num varchar(255),
    biz_id bigint,
    type int,
    name varchar(255),
    value varchar(255),
    level varchar(255),
    sort int,
    create_by bigint,
    create_time datetime,
    is_deleted int DEFAULT 0,
    update_time datetime,
    update_by bigint
);

CREATE TABLE IF NOT EXISTS call_member (
    id bigint auto_increment primary key,
    biz_id bigint,
    user_id bigint,
    phone varchar(255),
    exten varchar(255),
    double_call_exten varchar(255),
    enable int,
    validate int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS vip_wework_setting (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    add_type int,
    vip_count int,
    expansion_count int,
    open_period bigint,
    end_time datetime,
    original_price bigint,
    price bigint,
    total_pay bigint,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS sync_task (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    task_type int,
    status int,
    user_id bigint,
    storage int,
    reason text,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS flow_template_detail (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    template_type int,
    template_id varchar(255),
    template_info text,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS flow_inst_detail (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    template_id varchar(255),
    sp_no varchar(64),
    param text,
    resp text,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS role_menu (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    role_id bigint,
    menu_code varchar(255),
    create_by bigint,
    update_by bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS version_menu (
    id bigint not null auto_increment primary key,
    version_id bigint,
    menu_code varchar(255)
);

CREATE TABLE IF NOT EXISTS marketing_qrcode (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    channel_id bigint,
    plan_group_id bigint,
    plan_group_user_id bigint,
    region_info_id bigint,
    state varchar(255),
    qr_code_url text,
    qr_config_id varchar(255),
    is_sync int,
    sync_error_msg text,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_config (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    channel_num varchar(255),
    config_type int,
    config_json text,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_plan_group (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    name varchar(255),
    alloc_type int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_plan_group_user (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_group_id bigint,
    wework_user_num varchar(255),
    org_id bigint,
    weight int,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_plan_group_tag (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_group_id bigint,
    tag_id varchar(255),
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_plan_draft (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    params_json text,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_bouns_code (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    name varchar(255),
    create_by bigint,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_bouns_code_sub (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    code_id bigint,
    content text,
    status int,
    marketing_id bigint,
    marketing_type int,
    contact_id varchar(255),
    contact_name varchar(255),
    send_time datetime,
    create_by bigint,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_refresh_qrcode_task (
    id bigint auto_increment primary key,
    biz_id bigint,
    marketing_qrcode_id bigint,
    is_sync int,
    sync_error_msg text,
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_join (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_num varchar(255),
    channel_id bigint,
    contact_id varchar(255),
    p_contact_id varchar(255),
    wework_user_num varchar(255),
    level int,
    is_new_customer tinyint(1),
    add_friend_time datetime,
    bg_url text,
    bg_param text,
    bg_result_url text,
    qrcode_url text,
    qr_config_id varchar(255),
    qrcode_state varchar(255),
    add_count int default 0,
    reach_stage int,
    is_deleted int default 0,
    delete_time datetime,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_add_friend_log (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_num varchar(255),
    channel_id bigint,
    wework_user_num varchar(255),
    contact_id varchar(255),
    p_contact_id varchar(255),
    add_friend_time datetime,
    is_new_customer tinyint(1),
    is_success tinyint(1),
    is_deleted int default 0,
    delete_time datetime,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_reward (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_num varchar(255),
    channel_id bigint,
    contact_id varchar(255),
    stage int,
    invite_count int,
    reward_count int,
    reward_type int,
    content text,
    code_id bigint,
    reward_code varchar(255),
    is_reach int default 0,
    reach_time datetime,
    is_receive int default 0,
    receive_time datetime,
    is_deleted int default 0,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_reward_stage (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    stage int,
    invite_count int,
    reward_count int,
    type int,
    content text,
    exchange_code_id bigint,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_tag_rule (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    type int,
    invite_count int,
    stage int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_tag_rule_item (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    tag_rule_id bigint,
    tag_id varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_tag_rule_log (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    contact_id varchar(255),
    tag_rule_id bigint,
    is_deleted int default 0,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS customer_update_task (
    id bigint auto_increment primary key,
    biz_id bigint,
    num varchar(64),
    task_type int,
    name varchar(255),
    input_type int,
    product_line_id bigint,
    tag_handle_way int,
    remark_name_handle_way int,
    tag_ids text,
    channel_id bigint,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
);

CREATE TABLE IF NOT EXISTS customer_update_task_detail (
    id bigint auto_increment primary key,
    biz_id bigint,
    num varchar(64),
    task_id bigint,
    import_record_id bigint,
    unionid varchar(255),
    mobile varchar(64),
    customer_name varchar(255),
    group_name varchar(255),
    remark_name varchar(255),
    description text,
    stage_id bigint,
    stage_name varchar(255),
    channel_id bigint,
    channel_name varchar(255),
    communication_mobile varchar(64),
    binding_user_id bigint,
    binding_user_identifier varchar(255),
    market_user_id bigint,
    market_user_name varchar(255),
    p1 text,
    p2 text,
    p3 text,
    p4 text,
    p5 text,
    p6 text,
    p7 text,
    p8 text,
    p9 text,
    p10 text,
    p11 text,
    p12 text,
    p13 text,
    p14 text,
    p15 text,
    p16 text,
    p17 text,
    p18 text,
    p19 text,
    p20 text,
    validate_status int,
    validate_fail_reason text,
    handle_status int,
    handle_fail_reason text,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
);

CREATE TABLE IF NOT EXISTS customer_update_task_detail_tag (
    id bigint auto_increment primary key,
    biz_id bigint,
    num varchar(64),
    task_detail_id bigint,
    group_id varchar(255),
    group_name varchar(255),
    tag_id varchar(255),
    tag_name varchar(255),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
);

CREATE TABLE IF NOT EXISTS customer_update_import_record (
    id bigint auto_increment primary key,
    biz_id bigint,
    num varchar(64),
    task_id bigint,
    upload_file_url text,
    upload_file_name varchar(255),
    upload_file_size varchar(64),
    result_file_url text,
    result_file_name varchar(255),
    result_file_size varchar(64),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
);

CREATE TABLE IF NOT EXISTS region_plan_alternative_user (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_group_id bigint,
    wework_user_num varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS region_plan_auto_pass_config (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_group_id bigint,
    plan_work_cycle_id bigint,
    auto_pass int,
    auto_pass_type int,
    pass_start datetime,
    pass_end datetime,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS region_plan_cycle_user (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_group_id bigint,
    plan_work_cycle_id bigint,
    wework_user_num varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS region_plan_friends_limit (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_group_id bigint,
    wework_user_num varchar(255),
    limit_num int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS region_plan_qrcode_user (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_qrcode_id bigint,
    wework_user_num varchar(255),
    auto_pass int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS region_plan_work_cycle (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_group_id bigint,
    work_cycle varchar(255),
    work_start_time datetime,
    work_end_time datetime,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_plan_room_code (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_group_id bigint,
    plan_code_type int,
    room_id varchar(255),
    room_name varchar(255),
    room_qrcode text,
    live_code text,
    live_code_desc varchar(255),
    expire_time datetime,
    code_status int,
    max_scan_count bigint,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_plan_room_code_join_log (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    plan_id bigint,
    plan_room_code_id bigint,
    plan_code_type int,
    uniq_id varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_radar_detail (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    marketing_radar_num varchar(255),
    fk_num varchar(255),
    type int,
    create_by varchar(255),
    is_deleted int,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_radar_group (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    group_name varchar(255),
    type int,
    createby varchar(255),
    updateby varchar(255),
    is_deleted int,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS marketing_radar_qrcode (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    marketing_radar_num varchar(255),
    type int,
    state varchar(255),
    wework_user_nums text,
    config_id varchar(255),
    qrcode_url text,
    error_msg text,
    create_time datetime
);

CREATE TABLE IF NOT EXISTS lock_customer (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    state int,
    add_rule int,
    order_rule int,
    order_state int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS lock_customer_scope (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    lock_customer_id bigint,
    type int,
    wework_department_id int,
    wework_user_num varchar(255),
    is_deleted int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS setting_customer_detail (
    id bigint auto_increment primary key,
    biz_id bigint,
    setting_id bigint,
    type int,
    wework_department_id bigint,
    wework_user_num varchar(255),
    is_deleted int,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_customer_acquisition (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    link_type int,
    link_name varchar(255),
    skip_verify int,
    add_friend_remark varchar(255),
    welcome_content text,
    tag_ids text,
    is_deleted int,
    create_by bigint,
    update_by bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_customer_acquisition_click_record (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    customer_acquisition_share_record_id bigint,
    click_time datetime,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_customer_acquisition_dept (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    customer_acquisition_id bigint,
    customer_acquisition_link_id bigint,
    wework_department_id int,
    is_deleted int,
    create_by bigint,
    update_by bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_customer_acquisition_member (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    customer_acquisition_id bigint,
    customer_acquisition_link_id bigint,
    wework_user_id varchar(255),
    is_deleted int,
    create_by bigint,
    update_by bigint,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS wework_customer_acquisition_join_record (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    link_id varchar(255),
    acquisition_click_record_id bigint,
    acquisition_share_record_id bigint,
    wework_user_id varchar(255),
    external_userid varchar(255),
    state varchar(255),
    mobile varchar(64),
    chat_status int,
    add_status int,
    add_time datetime,
    del_time datetime,
    is_new int,
    is_deleted int,
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS dynamic_form_title_tag (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    dynamic_form_num varchar(64),
    title varchar(255),
    type varchar(255),
    tag_id varchar(64),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS quick_reply (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    quick_reply_group_id varchar(64),
    title varchar(255),
    keyword varchar(1024),
    content text,
    creator varchar(255),
    updater varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS quick_reply_group (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    group_name varchar(255),
    visible_type int,
    is_default int default 0,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS quick_reply_group_org (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    quick_reply_group_id bigint,
    node_id bigint,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS quick_reply_relation (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    user_id bigint,
    corp_reply_num varchar(64),
    person_reply_num varchar(64),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS person_quick_reply (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    user_id bigint,
    group_id bigint,
    title varchar(255),
    content text,
    count int default 0,
    last_time datetime,
    is_top int default 0,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS person_quick_reply_keyword_relation (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    user_id bigint,
    person_reply_id bigint,
    keyword varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS quick_tag_group (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    group_name varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS quick_tag (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    quick_tag_group_id bigint,
    wework_tag_group_id varchar(64),
    wework_tag_id varchar(64),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
);
CREATE TABLE IF NOT EXISTS shop_order (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(255),
    app_id varchar(64),
    source int,
    order_id varchar(64),
    out_order_id varchar(64),
    status int,
    open_id varchar(255),
    product_title varchar(255),
    pay_method varchar(255),
    prepay_id varchar(255),
    transaction_id varchar(255),
    prepay_time datetime,
    pay_time datetime,
    product_price bigint,
    order_price bigint,
    freight bigint,
    is_discounted tinyint(1),
    discounted_price bigint,
    change_down_price bigint,
    customer_notes text,
    merchant_notes text,
    addressinfo text,
    delivery_info text,
    coupon_code_info text,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    key idx_shop_order_order_id (order_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS shop_coupon (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    app_id varchar(64),
    coupon_id varchar(64),
    coupon_butch_no varchar(255),
    source int,
    name varchar(255),
    type int,
    status int,
    usage_scenario int,
    promote_type int,
    customize_channel varchar(255),
    discount_num int,
    discount_fee bigint,
    product_cnt int,
    product_price bigint,
    valid_type int,
    valid_day_num int,
    valid_start_time datetime,
    valid_end_time datetime,
    receive_start_time datetime,
    receive_end_time datetime,
    total_num int,
    limit_num_one_person int,
    receive_num int,
    used_num int,
    notes text,
    jump_product_id varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_goods_rel (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    meeting_id bigint,
    room_id varchar(255),
    goods_product_id varchar(255),
    bjy_goods_id varchar(255),
    goods_detail_url varchar(1024),
    status int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_coupon_rel (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    meeting_id bigint,
    room_id varchar(255),
    coupon_id varchar(255),
    coupon_batch_no varchar(255),
    status int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_customer_coupon (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    meeting_id bigint,
    room_id varchar(255),
    meeting_customer_num varchar(255),
    coupon_num varchar(255),
    coupon_code varchar(255),
    is_use int default 0,
    use_time datetime,
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_commerce_performance_record (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    meeting_id bigint,
    order_id varchar(255),
    order_time datetime,
    paid_amount bigint,
    meeting_customer_num varchar(255),
    meeting_customer_name varchar(255),
    user_id bigint,
    user_name varchar(255),
    product_ids text,
    product_titles text,
    product_info text,
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_customer_order_relation (
    id bigint auto_increment primary key,
    biz_id bigint,
    meeting_id bigint,
    meeting_customer_num varchar(255),
    meeting_customer_name varchar(255),
    order_id varchar(255),
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS applet_audit_release (id bigint NOT NULL AUTO_INCREMENT, app_id varchar(255) DEFAULT NULL, audit_delay_time datetime DEFAULT NULL, audit_fail_time datetime DEFAULT NULL, audit_reason varchar(512) DEFAULT NULL, biz_id bigint DEFAULT NULL, commit_code_reason varchar(512) DEFAULT NULL, commit_code_status int DEFAULT NULL, create_by bigint DEFAULT NULL, create_time datetime DEFAULT NULL, feedback_info text DEFAULT NULL, feedback_stuff text DEFAULT NULL, is_deleted int DEFAULT NULL, release_status int DEFAULT NULL, release_time datetime DEFAULT NULL, template_id varchar(255) DEFAULT NULL, audit_status int DEFAULT NULL, corp_id varchar(255) DEFAULT NULL, PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS applet_config (id bigint NOT NULL AUTO_INCREMENT, biz_id bigint DEFAULT NULL, create_by bigint DEFAULT NULL, create_time datetime DEFAULT NULL, is_deleted int DEFAULT NULL, num varchar(255) DEFAULT NULL, update_by bigint DEFAULT NULL, update_time datetime DEFAULT NULL, content text DEFAULT NULL, type int DEFAULT NULL, PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS applet_contact_info (id bigint NOT NULL AUTO_INCREMENT, app_id varchar(255) DEFAULT NULL, biz_id bigint DEFAULT NULL, contact_id varchar(255) DEFAULT NULL, create_by bigint DEFAULT NULL, create_time datetime DEFAULT NULL, into_group_status int DEFAULT NULL, is_deleted int DEFAULT NULL, num varchar(255) DEFAULT NULL, open_id varchar(255) DEFAULT NULL, union_id varchar(255) DEFAULT NULL, update_by bigint DEFAULT NULL, update_time datetime DEFAULT NULL, avatar varchar(255) DEFAULT NULL, customer_num varchar(255) DEFAULT NULL, nick_name varchar(255) DEFAULT NULL, phone varchar(255) DEFAULT NULL, PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS applet_marketing_material_user_info (id bigint NOT NULL AUTO_INCREMENT, add_friend_time datetime DEFAULT NULL, biz_id bigint DEFAULT NULL, create_time datetime DEFAULT NULL, is_add_friend int DEFAULT 0, is_deleted int DEFAULT NULL, material_num varchar(255) DEFAULT NULL, num varchar(255) DEFAULT NULL, open_id varchar(255) DEFAULT NULL, qrcode_state varchar(255) DEFAULT NULL, update_time datetime DEFAULT NULL, wework_qrcode varchar(255) DEFAULT NULL, wework_user_id varchar(255) DEFAULT NULL, wework_user_name varchar(255) DEFAULT NULL, channel_id varchar(255) DEFAULT NULL, spread_channel_staff_user_dept_name varchar(255) DEFAULT NULL, spread_channel_staff_user_name varchar(255) DEFAULT NULL, union_id varchar(255) DEFAULT NULL, is_scan int DEFAULT 0, is_browse int DEFAULT 0, spread_channel_staff_user_id varchar(255) DEFAULT NULL, latest_auth_status int DEFAULT NULL, PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS applet_user_history_record (id bigint NOT NULL AUTO_INCREMENT, app_id varchar(255) DEFAULT NULL, biz_id bigint DEFAULT NULL, create_time datetime DEFAULT NULL, is_deleted int DEFAULT NULL, material_num varchar(255) DEFAULT NULL, material_title varchar(255) DEFAULT NULL, num varchar(255) DEFAULT NULL, open_id varchar(255) DEFAULT NULL, type int DEFAULT NULL, visite_time datetime DEFAULT NULL, PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS applet_version (id bigint NOT NULL AUTO_INCREMENT, app_id varchar(255) DEFAULT NULL, biz_id bigint DEFAULT NULL, corp_id varchar(255) DEFAULT NULL, create_by bigint DEFAULT NULL, create_time datetime DEFAULT NULL, `desc` varchar(255) DEFAULT NULL, ext_json text DEFAULT NULL, template_id varchar(255) DEFAULT NULL, version varchar(255) DEFAULT NULL, PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS fast_register_draft (id bigint NOT NULL AUTO_INCREMENT, app_id varchar(255) DEFAULT NULL, biz_id bigint DEFAULT NULL, cat_reason varchar(512) DEFAULT NULL, cat_status int DEFAULT NULL, cats text DEFAULT NULL, commit_code_reason varchar(512) DEFAULT NULL, commit_code_status int DEFAULT NULL, corp_id varchar(255) DEFAULT NULL, create_by bigint DEFAULT NULL, create_time datetime DEFAULT NULL, desc_reason varchar(512) DEFAULT NULL, desc_status int DEFAULT NULL, domain_reason varchar(512) DEFAULT NULL, domain_status int DEFAULT NULL, head_img_reason varchar(512) DEFAULT NULL, head_img_status int DEFAULT NULL, is_deleted int DEFAULT 0, license text DEFAULT NULL, logo varchar(255) DEFAULT NULL, name_reason varchar(512) DEFAULT NULL, name_status int DEFAULT NULL, other_stuff text DEFAULT NULL, register_reason varchar(512) DEFAULT NULL, register_status int DEFAULT NULL, search_reason varchar(512) DEFAULT NULL, search_status int DEFAULT NULL, signature varchar(255) DEFAULT NULL, store_name varchar(255) DEFAULT NULL, update_by bigint DEFAULT NULL, update_time datetime DEFAULT NULL, code_type int DEFAULT NULL, legal_persona_name varchar(255) DEFAULT NULL, legal_persona_wechat varchar(255) DEFAULT NULL, principal_code varchar(255) DEFAULT NULL, principal_name varchar(255) DEFAULT NULL, name_audit_id varchar(255) DEFAULT NULL, PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS meeting_bjy_student_info (id bigint NOT NULL AUTO_INCREMENT, biz_id bigint DEFAULT NULL, room_id varchar(255) DEFAULT NULL, mobile varchar(255) DEFAULT NULL, is_deleted int DEFAULT NULL, create_time datetime DEFAULT NULL, bjy_user_id varchar(255) DEFAULT NULL, PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS applet_marketing_material_tag (
    id bigint auto_increment primary key,
    biz_id bigint,
    material_id bigint,
    tag_id varchar(255),
    is_deleted int DEFAULT 0,
    create_time datetime,
    create_by bigint,
    update_time datetime,
    update_by bigint,
    KEY idx_material (material_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS applet_marketing_material_wework_user (
    id bigint auto_increment primary key,
    biz_id bigint,
    material_id bigint,
    wework_user_num varchar(255),
    is_deleted int DEFAULT 0,
    create_time datetime,
    create_by bigint,
    update_time datetime,
    update_by bigint,
    KEY idx_material (material_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS applet_marketing_material_group (
    id bigint auto_increment primary key,
    biz_id bigint,
    material_id bigint,
    group_name varchar(255),
    sort int,
    is_deleted int DEFAULT 0,
    create_time datetime,
    create_by bigint,
    update_time datetime,
    update_by bigint,
    KEY idx_material (material_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS applet_marketing_material_file (
    id bigint auto_increment primary key,
    biz_id bigint,
    num varchar(64),
    material_id bigint,
    group_id bigint,
    file_name varchar(255),
    file_url varchar(1024),
    sort int,
    view_count bigint DEFAULT 0,
    is_deleted int DEFAULT 0,
    create_time datetime,
    create_by bigint,
    update_time datetime,
    update_by bigint,
    KEY idx_material (material_id),
    KEY idx_num (num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS applet_marketing_add_friend_config (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    material_id bigint,
    channel_id varchar(64),
    add_friend_remark varchar(255),
    welcome_content text,
    tag_ids text,
    create_time datetime,
    create_by bigint,
    update_time datetime,
    update_by bigint,
    UNIQUE KEY uk_material_channel (biz_id, material_id, channel_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS shop_order_flow (
    id bigint auto_increment primary key,
    app_id varchar(64),
    order_id varchar(64),
    order_price bigint,
    order_time datetime,
    service_fee bigint,
    discount_fee bigint,
    handling_fee bigint,
    price bigint,
    refund_fee bigint,
    refunding_type int,
    settled_time datetime,
    status int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    key idx_shop_order_flow_app_order (app_id, order_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS shop_coupon_product (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(255),
    app_id varchar(64),
    coupon_id varchar(64),
    product_id varchar(64),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    key idx_shop_coupon_product_biz_coupon (biz_id, coupon_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS shop_open_draft (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    num varchar(64),
    step int,
    api_openstore_type int,
    registered_appid varchar(64),
    super_administrator_info text,
    subject_type int,
    busi_license text,
    merchant_shortname varchar(255),
    id_card_info text,
    id_card_name varchar(255),
    id_card_number varchar(64),
    special_qualification text,
    supplementary_material text,
    supplementary_desc varchar(1024),
    name_info text,
    return_info text,
    company_address text,
    register_status int,
    merchant_info_status int,
    acct_verify_status int,
    basic_info_status int,
    pay_sign_status int,
    reject_reasons varchar(2048),
    legal_validation_url varchar(1024),
    sign_url varchar(1024),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    key idx_shop_open_draft_biz (biz_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS shop_register_log (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    register_type int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    key idx_shop_register_log_biz (biz_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS shop_order_aftersale (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    num varchar(64),
    app_id varchar(64),
    user_name varchar(255),
    aftersale_order_id varchar(64),
    original_order_id varchar(64),
    product_id varchar(64),
    sku_id varchar(64),
    sku_count int,
    product_num int,
    type int,
    reason int,
    status int,
    `desc` varchar(1024),
    cancel_time datetime,
    prove_imgs text,
    tel_number varchar(64),
    refund_amount bigint,
    reject_reason varchar(1024),
    refund_certificates text,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    key idx_shop_order_aftersale_biz (biz_id),
    key idx_shop_order_aftersale_order (aftersale_order_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS call_account (
    id bigint auto_increment primary key,
    num varchar(255),
    supplier_type int,
    way_type int,
    way_account varchar(255),
    config_json text,
    is_enabled int default 1,
    create_by varchar(255),
    create_time datetime,
    update_by varchar(255),
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS call_account_seat (
    id bigint auto_increment primary key,
    num varchar(255),
    call_account_id bigint,
    way_type int,
    seat varchar(255),
    phone varchar(255),
    city varchar(255),
    occupy_biz_id bigint,
    occupy_biz_name varchar(255),
    create_by varchar(255),
    create_time datetime,
    update_by varchar(255),
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS call_account_using (
    id bigint auto_increment primary key,
    biz_id bigint,
    biz_name varchar(255),
    call_account_id bigint,
    way_type int,
    open_seat_count int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS call_statistic (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    date varchar(10),
    user_id bigint,
    node_id bigint,
    type int,
    user_type int,
    success_count int,
    nobody_count int,
    empty_count int,
    down_count int,
    busy_count int,
    hang_count int,
    close_count int,
    not_support_count int,
    call_duration int,
    bill_call_duration int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS call_task (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    name varchar(255),
    user varchar(255),
    plan_complete_time datetime,
    open_notice int,
    source varchar(255),
    progress double,
    alloc_mode int,
    alloc_user varchar(255),
    alloc_ratio varchar(255),
    type int,
    voice_content text,
    sms_notice int,
    sms_notice_content text,
    fk_id bigint,
    fk_type int,
    send_type int,
    send_time datetime,
    status int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS call_task_detail (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    call_task_id bigint,
    user_id bigint,
    user_name varchar(255),
    name varchar(255),
    phone varchar(255),
    call_count int,
    call_success_count int,
    last_call_status int,
    last_call_time datetime,
    last_call_record_id bigint,
    api_call_id varchar(255),
    voice_task_status int,
    voice_task_execute_time datetime,
    voice_task_version int default 0,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS call_task_user (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    call_task_id bigint,
    user_id bigint,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS call_voice_material (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    name varchar(255),
    type int,
    content text,
    voice_file_name varchar(255),
    call_task_id bigint,
    is_deleted int default 0,
    create_by bigint,
    create_name varchar(255),
    create_time datetime,
    update_by bigint,
    update_name varchar(255),
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS official_account_message (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    app_id varchar(255),
    open_id varchar(255),
    msg_id bigint,
    msg_type varchar(64),
    content text,
    send_type int,
    sync_status int,
    servant_session_id bigint,
    user_id bigint,
    create_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS system_role_menu (
    id bigint auto_increment primary key,
    role_type int,
    menu_code varchar(255)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS wework_group_msg_result (
    id bigint auto_increment primary key,
    corp_id varchar(255),
    wework_user_id varchar(255),
    create_time datetime,
    update_time datetime,
    msg_id varchar(255),
    contact_id varchar(255),
    wework_room_id varchar(255),
    status int,
    send_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS wework_group_msg_task (
    id bigint auto_increment primary key,
    corp_id varchar(255),
    wework_user_id varchar(255),
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS vip_wework_contact_digit_id (id bigint NOT NULL AUTO_INCREMENT, corp_id varchar(255) DEFAULT NULL, contact_id varchar(255) DEFAULT NULL, digit_id varchar(255) DEFAULT NULL, create_time datetime DEFAULT NULL, PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS vip_friend_send_record (id bigint NOT NULL AUTO_INCREMENT, biz_id bigint DEFAULT NULL, request_id varchar(255) DEFAULT NULL, status varchar(255) DEFAULT NULL, success_time datetime DEFAULT NULL, create_time datetime DEFAULT NULL, update_time datetime DEFAULT NULL, PRIMARY KEY (id)) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS quality_check_behavior_setting (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    sender_type int,
    check_value int,
    check_desc varchar(255),
    check_status int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS quality_check_notification (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    title varchar(255),
    sender_type int,
    scope int,
    notify_type int,
    is_notify int,
    is_notify_timeout int,
    wait_time int,
    charge_num text,
    depart_master_num text,
    is_enabled int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wework_unique_file (
    id bigint auto_increment primary key,
    sha1_str varchar(64),
    url text,
    url_md5 varchar(64),
    file_format varchar(64),
    file_size int,
    duration bigint,
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wework_mixed_file (
    id bigint auto_increment primary key,
    msg_id varchar(255),
    type varchar(64),
    sdk_file_id text,
    md5_sum varchar(255),
    sha1_str varchar(64),
    file_name varchar(255),
    file_ext varchar(64),
    file_size int,
    duration int,
    file_url text,
    oss_url text,
    url_md5 varchar(64),
    status int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wework_chat_private_key (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    version int,
    private_key text,
    is_deleted int default 0,
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
CREATE TABLE IF NOT EXISTS quality_check_word_group (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    group_name varchar(255),
    sender_type int,
    visible_type int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int default 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS quality_check_words (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    group_id bigint,
    word varchar(255),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted bigint default 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS quality_check_word_group_node (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    group_id bigint,
    node_id bigint,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted bigint default 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS quality_check_notification_scope (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    notification_num varchar(255),
    org_num varchar(255),
    wework_user_num varchar(255),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int default 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS quality_check_notification_behavior (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    notification_num varchar(255),
    word_num varchar(255),
    behavior_num varchar(255),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int default 0
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_send_detail (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    meeting_id bigint,
    task_num varchar(255),
    wework_user_num varchar(255),
    contact_id varchar(255),
    send_type int,
    send_status int,
    send_time datetime,
    is_send_material int,
    send_material_time datetime,
    join_status int,
    trace_code varchar(255),
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_tag (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    num varchar(255),
    meeting_id varchar(255),
    type int,
    tag_group_id varchar(255),
    tag_group_name varchar(255),
    tag_id varchar(255),
    tag_name varchar(255),
    create_by varchar(255),
    create_by_name varchar(255),
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_share_members (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    meeting_id bigint,
    wework_user_num varchar(255),
    hidden int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_share_org (
    id bigint auto_increment primary key,
    biz_id bigint,
    meeting_id bigint,
    org_id bigint,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_report_members (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    meeting_id bigint,
    wework_user_num varchar(255),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_group_send_relation (
    id bigint auto_increment primary key,
    corp_id varchar(255),
    meeting_id bigint,
    group_send_num varchar(255),
    create_type int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_room_chat_detail (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    meeting_id bigint,
    room_id varchar(255),
    bjy_number varchar(255),
    bjy_name varchar(255),
    user_role int,
    content text,
    chat_time datetime,
    contact_id varchar(255),
    wework_user_num varchar(255),
    create_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_goods_click_log (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    meeting_id bigint,
    goods_product_id varchar(255),
    customer_str varchar(255),
    bjy_number varchar(255),
    info_id varchar(255),
    create_by bigint,
    create_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_share_channel_record (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    corp_id varchar(255),
    meeting_id bigint,
    channel_id bigint,
    wework_user_num varchar(255),
    channel_url text,
    channel_qrcode_url varchar(255),
    avatar_url varchar(255),
    fill_words varchar(255),
    is_download int,
    status int,
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_bjy (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(255),
    room_id varchar(255),
    title varchar(255),
    type int,
    max_users int,
    teacher_code varchar(255),
    admin_code varchar(255),
    student_code varchar(255),
    start_time datetime,
    end_time datetime,
    bjy_id varchar(255),
    bjy_key varchar(255),
    create_type int,
    is_long_term int,
    is_private int,
    is_push_live int,
    template_type int,
    is_override int,
    is_deleted int default 0,
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_relay (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    meeting_id bigint,
    room_id varchar(255),
    relay_room_id varchar(255),
    title varchar(255),
    is_enable int,
    is_deleted int default 0,
    start_time datetime,
    end_time datetime,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_keyword (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    group_id bigint,
    name varchar(255),
    status int,
    creator_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_keyword_group (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    name varchar(255),
    status int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS meeting_keyword_rel (
    id bigint auto_increment primary key,
    biz_id bigint,
    keyword_id bigint,
    meeting_id bigint,
    meeting_title varchar(255),
    room_id varchar(255),
    bjy_keyword_id varchar(255),
    status int,
    create_by bigint,
    create_time datetime,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    sop_name varchar(255),
    sop_type int,
    is_enable int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop_content (
    id bigint auto_increment primary key,
    biz_id bigint,
    sop_id bigint,
    stage_name varchar(255),
    stage_seq bigint,
    sop_tmp_id bigint default 0,
    frequency_type int default 0,
    remind_gap bigint,
    remind_content text,
    remind_time varchar(255),
    end_date datetime,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop_condition (
    id bigint auto_increment primary key,
    biz_id bigint,
    sop_id bigint,
    sop_content_id bigint,
    condition_op int,
    condition_type varchar(255),
    condition_content text,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop_user (
    id bigint auto_increment primary key,
    biz_id bigint,
    sop_id bigint,
    user_id bigint,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop_template (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    template_name varchar(255),
    is_enabled int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop_template_times (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    template_id bigint,
    name varchar(255),
    sort int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop_template_times_task (
    id bigint auto_increment primary key,
    num varchar(255),
    biz_id bigint,
    template_id bigint,
    template_times_id bigint,
    task_type int,
    content text,
    task_time datetime,
    remind_time datetime,
    expect_complete_time datetime,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop_final_customer (
    id bigint auto_increment primary key,
    biz_id bigint,
    sop_id bigint,
    sop_content_id bigint,
    user_id bigint,
    customer_id varchar(255),
    customer_type int,
    tmp_step bigint,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    is_deleted int
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop_stage_calculate (
    id bigint auto_increment primary key,
    biz_id bigint,
    sop_id bigint,
    sop_content_id bigint,
    stage_seq bigint,
    result_request_id varchar(255),
    main_result_request_id varchar(255),
    status int,
    snapshot_content text,
    is_static_sop_first_calculate int,
    create_time datetime,
    update_time datetime,
    is_deleted int
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop_task_scan_log (
    id bigint auto_increment primary key,
    biz_id bigint,
    sop_id bigint,
    sop_content_id bigint,
    sop_task_template_id bigint,
    sop_task_template_times_id bigint,
    sop_task_template_times_task_id bigint,
    sop_task_template_times_update_time datetime,
    run_time datetime,
    create_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop_cal_task (
    id bigint auto_increment primary key,
    biz_id bigint,
    sop_content_id bigint,
    task_status int,
    pre_request_id varchar(255),
    result_request_id varchar(255),
    last_task_detail_id bigint,
    wanted_result_type int,
    is_deleted tinyint(1),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS sop_cal_task_detail (
    id bigint auto_increment primary key,
    biz_id bigint,
    task_id bigint,
    sop_content_id bigint,
    sop_condition_id bigint,
    seq int,
    status int,
    result_request_id varchar(255),
    is_deleted tinyint(1),
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS message_group_send_task (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    num varchar(64),
    name varchar(255),
    fk_type int,
    fk_task_id bigint,
    task_type int,
    send_type int,
    query_type int,
    send_status int,
    task_status int,
    send_count int,
    arrive_num int,
    send_time datetime,
    deadline datetime,
    content text,
    params_json mediumtext,
    query_request_id varchar(64),
    auto_change_task_type int,
    timeout_gap int,
    visible int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    key idx_mgst_num (num),
    key idx_mgst_fk (fk_task_id, fk_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS message_group_send_detail (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    task_id bigint,
    task_type int,
    send_wework_num varchar(64),
    receive_id varchar(255),
    receive_type int,
    status int,
    msg_id varchar(255),
    remark varchar(512),
    contact_status int,
    send_time datetime,
    deadline datetime,
    send_complete_time datetime,
    ext_field1 varchar(1024),
    send_target text,
    user_digit_id varchar(64),
    receive_digit_id varchar(64),
    request_id varchar(64),
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    key idx_mgsd_task (task_id),
    key idx_mgsd_msg (msg_id),
    key idx_mgsd_request (request_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS message_group_send_wework (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    task_id bigint,
    send_wework_num varchar(64),
    send_status int,
    send_time datetime,
    deadline datetime,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime,
    key idx_mgsw_task (task_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS message_group_sop (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    num varchar(64),
    title varchar(255),
    receive_type int,
    send_status int,
    task_status int,
    send_count bigint,
    request_id varchar(64),
    params_json mediumtext,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS wework_tmp_store (
    id bigint auto_increment primary key,
    request_id varchar(64),
    corp_id varchar(64),
    query_type int,
    store_body longtext,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    key idx_wts_request (request_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS group_invite_task (
    id bigint auto_increment primary key,
    num varchar(64),
    biz_id bigint,
    corp_id varchar(64),
    name varchar(255),
    params_json mediumtext,
    content_json text,
    deadline datetime,
    is_advanced int,
    contact_filter int,
    plan_count int,
    is_deleted int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS group_invite_room (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    task_id bigint,
    wework_room_id varchar(255),
    qrcode varchar(1024),
    `limit` int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS group_invite_user_detail (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    task_id bigint,
    msg_id bigint,
    wework_user_num varchar(64),
    wework_room_id varchar(255),
    plan_count int,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;

CREATE TABLE IF NOT EXISTS group_invite_contact_detail (
    id bigint auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    task_id bigint,
    msg_id bigint,
    contact_id varchar(255),
    wework_user_num varchar(64),
    wework_room_id varchar(255),
    join_status int default 0,
    create_by bigint,
    create_time datetime,
    update_by bigint,
    update_time datetime
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4;
