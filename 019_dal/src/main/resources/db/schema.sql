CREATE TABLE IF NOT EXISTS wework_corp (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    num varchar(64),
    corp_name varchar(255),
    is_auth int,
    is_deleted int,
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
    update_time datetime
);

CREATE TABLE IF NOT EXISTS corp_external_contact_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    token varchar(64),
    aes_key varchar(64),
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS corp_agent_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    agent_id int,
    token varchar(64),
    aes_key varchar(64),
    create_time datetime,
    update_time datetime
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
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS qyapi_suite_token (
    id bigint not null auto_increment primary key,
    suite_id varchar(64),
    token varchar(64),
    aes_key varchar(64),
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS qyapi_provider_token (
    id bigint not null auto_increment primary key,
    corp_id varchar(64),
    token varchar(64),
    aes_key varchar(64),
    create_time datetime,
    update_time datetime
);

CREATE TABLE IF NOT EXISTS agent_token (
    id bigint not null auto_increment primary key,
    biz_id bigint,
    corp_id varchar(64),
    agent_id int,
    token varchar(64),
    aes_key varchar(64),
    create_time datetime,
    update_time datetime
);
