-- Mirevo pay schema (MariaDB), created at start by Spring's datasource initialisation.

CREATE TABLE IF NOT EXISTS pay_order (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    order_header_id BIGINT DEFAULT NULL COMMENT '业务订单id',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    biz_order_num VARCHAR(64) DEFAULT NULL COMMENT '业务订单号',
    order_num VARCHAR(64) DEFAULT NULL COMMENT '支付订单号',
    out_order_num VARCHAR(64) DEFAULT NULL COMMENT '渠道订单号',
    request_id VARCHAR(64) DEFAULT NULL COMMENT '请求id',
    params TEXT COMMENT '下单参数',
    total_amount DECIMAL(16,2) DEFAULT NULL COMMENT '订单金额',
    status INT DEFAULT NULL COMMENT '订单状态',
    channel_type INT DEFAULT NULL COMMENT '支付渠道类型',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支付渠道编码',
    third_part_status VARCHAR(64) DEFAULT NULL COMMENT '渠道状态',
    payment_time DATETIME DEFAULT NULL COMMENT '支付时间',
    origin_refund_deadline DATETIME DEFAULT NULL COMMENT '原路退款截止时间',
    refunded TINYINT(1) NOT NULL DEFAULT 0 COMMENT '是否有退款',
    mch_app_config_id BIGINT DEFAULT NULL COMMENT '商户应用配置id',
    provider_mch_app_config_id BIGINT DEFAULT NULL COMMENT '服务商应用配置id',
    mch_config_id BIGINT DEFAULT NULL COMMENT '商户配置id',
    provider_mch_config_id BIGINT DEFAULT NULL COMMENT '服务商配置id',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_order_num (order_num),
    KEY idx_out_order_num (out_order_num),
    KEY idx_biz_order_num (biz_order_num),
    KEY idx_order_header_id (order_header_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='支付订单';

CREATE TABLE IF NOT EXISTS pay_order_header (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    biz_order_num VARCHAR(64) DEFAULT NULL COMMENT '业务订单号',
    biz_order_info TEXT COMMENT '业务订单信息',
    amount DECIMAL(16,2) NOT NULL DEFAULT 0 COMMENT '订单金额',
    paid_amount DECIMAL(16,2) NOT NULL DEFAULT 0 COMMENT '已支付金额',
    status INT DEFAULT NULL COMMENT '订单状态',
    complete_date DATETIME DEFAULT NULL COMMENT '完成时间',
    refunded TINYINT(1) NOT NULL DEFAULT 0 COMMENT '是否有退款',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_biz_order_num (biz_order_num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='业务订单';

CREATE TABLE IF NOT EXISTS pay_refund_header (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    biz_order_num VARCHAR(64) DEFAULT NULL COMMENT '业务订单号',
    biz_refund_num VARCHAR(64) DEFAULT NULL COMMENT '业务退款单号',
    request_id VARCHAR(64) DEFAULT NULL COMMENT '请求id',
    reason VARCHAR(512) DEFAULT NULL COMMENT '退款原因',
    total_amount DECIMAL(16,2) DEFAULT NULL COMMENT '退款金额',
    success_amount DECIMAL(16,2) NOT NULL DEFAULT 0 COMMENT '退款成功金额',
    status INT DEFAULT NULL COMMENT '退款单状态',
    source_type INT DEFAULT NULL COMMENT '来源',
    trans_channel_type INT DEFAULT NULL COMMENT '转账渠道类型',
    trans_account_info TEXT COMMENT '转账账户信息',
    convert_trans INT NOT NULL DEFAULT 0 COMMENT '是否转为转账',
    finish_date DATETIME DEFAULT NULL COMMENT '完成时间',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_biz_refund_num (biz_refund_num),
    KEY idx_biz_order_num (biz_order_num),
    KEY idx_status (status, convert_trans)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='退款单';

CREATE TABLE IF NOT EXISTS pay_app (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    num VARCHAR(64) DEFAULT NULL COMMENT '编号',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    business_name VARCHAR(128) DEFAULT NULL COMMENT '业务线名称',
    access_ips VARCHAR(1024) DEFAULT NULL COMMENT '访问ip白名单',
    secret VARCHAR(256) DEFAULT NULL COMMENT '密钥',
    public_key TEXT COMMENT 'RSA公钥',
    enable TINYINT(1) NOT NULL DEFAULT 1 COMMENT '是否启用',
    callback_type INT NOT NULL DEFAULT 1 COMMENT '回调方式',
    is_encrypt TINYINT(1) NOT NULL DEFAULT 0 COMMENT '是否加密',
    type INT NOT NULL DEFAULT 0 COMMENT '业务线类型',
    callback_order_url VARCHAR(512) DEFAULT NULL COMMENT '下单消息回调地址',
    callback_refund_url VARCHAR(512) DEFAULT NULL COMMENT '退款消息回调地址',
    callback_trans_url VARCHAR(512) DEFAULT NULL COMMENT '转账消息回调地址',
    callback_event_url VARCHAR(512) DEFAULT NULL COMMENT '审核事件回调地址',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_app_id (app_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='业务线';

CREATE TABLE IF NOT EXISTS pay_corp_app (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    corp_id VARCHAR(64) DEFAULT NULL COMMENT '企业id',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    corp_name VARCHAR(128) DEFAULT NULL COMMENT '企业名称',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_corp_app (corp_id, app_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='企业与业务线关系';

CREATE TABLE IF NOT EXISTS pay_mch_config (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    num VARCHAR(64) DEFAULT NULL COMMENT '编号',
    mch_id VARCHAR(64) DEFAULT NULL COMMENT '商户号',
    name VARCHAR(128) DEFAULT NULL COMMENT '商户名称',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支付渠道编码',
    channel_config TEXT COMMENT '渠道配置',
    type INT NOT NULL DEFAULT 0 COMMENT '商户类型',
    belong_to_app_id VARCHAR(64) DEFAULT NULL COMMENT '所属业务线id',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_num (num),
    KEY idx_mch_id (mch_id),
    KEY idx_app_mch (belong_to_app_id, mch_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='商户配置';

CREATE TABLE IF NOT EXISTS pay_mch_app_config (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支付渠道编码',
    mch_id VARCHAR(64) DEFAULT NULL COMMENT '商户号',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '渠道应用id',
    app_name VARCHAR(128) DEFAULT NULL COMMENT '应用名称',
    type INT DEFAULT NULL COMMENT '应用类型',
    config TEXT COMMENT '应用配置',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    KEY idx_mch_app (mch_id, app_id),
    KEY idx_channel_app (channel_code, app_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='商户应用配置';

CREATE TABLE IF NOT EXISTS pay_app_config (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    num VARCHAR(64) DEFAULT NULL COMMENT '编号',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支付渠道编码',
    mch_config_num VARCHAR(64) DEFAULT NULL COMMENT '商户配置编号',
    service_provider_id BIGINT NOT NULL DEFAULT 0 COMMENT '服务商配置id',
    pay_rate DECIMAL(10,4) NOT NULL DEFAULT 0 COMMENT '支付费率',
    refund_rate DECIMAL(10,4) NOT NULL DEFAULT 0 COMMENT '退款费率',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_num (num),
    KEY idx_app_channel (app_id, channel_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='业务线支付配置';

CREATE TABLE IF NOT EXISTS pay_app_channel_type (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    num VARCHAR(64) DEFAULT NULL COMMENT '编号',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支付渠道编码',
    channel_type INT DEFAULT NULL COMMENT '支付渠道类型',
    enable TINYINT(1) NOT NULL DEFAULT 1 COMMENT '是否启用',
    is_default TINYINT(1) NOT NULL DEFAULT 0 COMMENT '是否默认',
    use_service_provider TINYINT(1) NOT NULL DEFAULT 0 COMMENT '是否使用服务商',
    service_provider_id BIGINT NOT NULL DEFAULT 0 COMMENT '服务商配置id',
    mch_config_id BIGINT NOT NULL DEFAULT 0 COMMENT '商户配置id',
    mch_app_config_id BIGINT NOT NULL DEFAULT 0 COMMENT '商户应用配置id',
    provider_mch_app_config_id BIGINT NOT NULL DEFAULT 0 COMMENT '服务商应用配置id',
    pay_rate DECIMAL(10,4) NOT NULL DEFAULT 0 COMMENT '支付费率',
    refund_rate DECIMAL(10,4) NOT NULL DEFAULT 0 COMMENT '退款费率',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_num (num),
    KEY idx_app_channel_type (app_id, channel_code, channel_type)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='业务线支付渠道类型';

CREATE TABLE IF NOT EXISTS pay_corp_app_channel (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    num VARCHAR(64) DEFAULT NULL COMMENT '编号',
    corp_id VARCHAR(64) DEFAULT NULL COMMENT '企业id',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支付渠道编码',
    channel_type INT DEFAULT NULL COMMENT '支付渠道类型',
    mch_id VARCHAR(64) DEFAULT '' COMMENT '商户号',
    mch_app_id VARCHAR(64) DEFAULT '' COMMENT '渠道应用id',
    user_service_provider INT NOT NULL DEFAULT 0 COMMENT '是否使用服务商',
    service_provider_id BIGINT NOT NULL DEFAULT 0 COMMENT '服务商配置id',
    provider_mch_app_config_id BIGINT NOT NULL DEFAULT 0 COMMENT '服务商应用配置id',
    mch_config_id BIGINT NOT NULL DEFAULT 0 COMMENT '商户配置id',
    mch_app_config_id BIGINT NOT NULL DEFAULT 0 COMMENT '商户应用配置id',
    enable INT NOT NULL DEFAULT 1 COMMENT '是否启用',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_num (num),
    UNIQUE KEY uk_corp_channel (corp_id, app_id, channel_type, mch_id, mch_app_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='企业支付渠道';

CREATE TABLE IF NOT EXISTS pay_cert (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    biz_type INT DEFAULT NULL COMMENT '业务类型',
    biz_id VARCHAR(64) DEFAULT NULL COMMENT '业务id',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支付渠道编码',
    file_name VARCHAR(128) DEFAULT NULL COMMENT '文件名',
    cert_blob MEDIUMBLOB COMMENT '证书内容',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    KEY idx_biz (biz_type, biz_id, file_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='证书';

CREATE TABLE IF NOT EXISTS pay_event (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    unique_id VARCHAR(64) DEFAULT NULL COMMENT '唯一id',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    biz_order_num VARCHAR(64) DEFAULT NULL COMMENT '业务订单号',
    biz_refund_num VARCHAR(64) DEFAULT NULL COMMENT '业务退款单号',
    biz_trans_num VARCHAR(64) DEFAULT NULL COMMENT '业务转账单号',
    event_type INT DEFAULT NULL COMMENT '事件类型',
    order_status INT DEFAULT NULL COMMENT '订单状态',
    refund_order_status INT DEFAULT NULL COMMENT '退款单或转账单状态',
    message TEXT COMMENT '消息内容',
    status INT NOT NULL DEFAULT 0 COMMENT '推送状态',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_unique_id (unique_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='审核事件';

CREATE TABLE IF NOT EXISTS pay_message (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    msg_type INT DEFAULT NULL COMMENT '消息类型',
    biz_order_num VARCHAR(64) DEFAULT NULL COMMENT '业务订单号',
    order_num VARCHAR(64) DEFAULT NULL COMMENT '支付订单号',
    biz_refund_num VARCHAR(64) DEFAULT NULL COMMENT '业务退款单号',
    biz_trans_num VARCHAR(64) DEFAULT NULL COMMENT '业务转账单号',
    body TEXT COMMENT '消息内容',
    status INT NOT NULL DEFAULT 0 COMMENT '推送状态',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    KEY idx_status (status)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='推送给业务线的消息';

CREATE TABLE IF NOT EXISTS pay_biz_refund_batch (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    corp_id VARCHAR(64) DEFAULT NULL COMMENT '企业id',
    batch_num VARCHAR(64) DEFAULT NULL COMMENT '批次号',
    remark VARCHAR(512) DEFAULT NULL COMMENT '备注',
    status INT NOT NULL DEFAULT 0 COMMENT '批次状态',
    source_type INT DEFAULT NULL COMMENT '来源',
    total_refund_amount DECIMAL(16,2) NOT NULL DEFAULT 0 COMMENT '退款总金额',
    success_refund_amount DECIMAL(16,2) NOT NULL DEFAULT 0 COMMENT '退款成功金额',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_batch_num (batch_num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='退款批次';

CREATE TABLE IF NOT EXISTS pay_biz_refund_batch_relation (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    batch_num VARCHAR(64) DEFAULT NULL COMMENT '批次号',
    biz_refund_num VARCHAR(64) DEFAULT NULL COMMENT '业务退款单号',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    KEY idx_batch_num (batch_num),
    KEY idx_biz_refund_num (biz_refund_num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='退款批次与退款单关系';

CREATE TABLE IF NOT EXISTS pay_biz_trans_batch (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    corp_id VARCHAR(64) DEFAULT NULL COMMENT '企业id',
    batch_num VARCHAR(64) DEFAULT NULL COMMENT '批次号',
    remark VARCHAR(512) DEFAULT NULL COMMENT '备注',
    status INT NOT NULL DEFAULT 0 COMMENT '批次状态',
    source_type INT DEFAULT NULL COMMENT '来源',
    total_trans_amount DECIMAL(16,2) NOT NULL DEFAULT 0 COMMENT '转账总金额',
    success_trans_amount DECIMAL(16,2) NOT NULL DEFAULT 0 COMMENT '转账成功金额',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_batch_num (batch_num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='转账批次';

CREATE TABLE IF NOT EXISTS pay_biz_trans_batch_relation (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    batch_num VARCHAR(64) DEFAULT NULL COMMENT '批次号',
    biz_trans_num VARCHAR(64) DEFAULT NULL COMMENT '业务转账单号',
    trans_id BIGINT DEFAULT NULL COMMENT '转账单id',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    KEY idx_batch_num (batch_num),
    KEY idx_trans_id (trans_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='转账批次与转账单关系';

CREATE TABLE IF NOT EXISTS pay_provider_app_relate_config (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支付渠道编码',
    provider_mch_id VARCHAR(64) DEFAULT NULL COMMENT '服务商商户号',
    provider_app_id VARCHAR(64) DEFAULT NULL COMMENT '服务商应用id',
    mch_id VARCHAR(64) DEFAULT NULL COMMENT '商户号',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '商户应用id',
    auth_valid INT NOT NULL DEFAULT 1 COMMENT '授权是否有效',
    channel_config TEXT COMMENT '授权信息',
    belong_to_app_id VARCHAR(64) DEFAULT '' COMMENT '所属业务线id',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    KEY idx_relate (provider_mch_id, provider_app_id, mch_id, app_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='服务商应用授权关系';

CREATE TABLE IF NOT EXISTS pay_receive_callback (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支付渠道编码',
    receive_key VARCHAR(128) DEFAULT NULL COMMENT '回调标识',
    body TEXT COMMENT '回调内容',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='收到的渠道回调';

CREATE TABLE IF NOT EXISTS pay_bank (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    bank_name VARCHAR(128) DEFAULT NULL COMMENT '银行名称',
    bank_code VARCHAR(32) DEFAULT NULL COMMENT '银行编码',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支持的转账渠道编码',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_channel_bank (channel_code, bank_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='银行';

CREATE TABLE IF NOT EXISTS pay_channel_service (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支付渠道编码',
    channel_name VARCHAR(64) DEFAULT NULL COMMENT '渠道名称',
    channel_full_name VARCHAR(128) DEFAULT NULL COMMENT '渠道全称',
    refund_valid_gap INT NOT NULL COMMENT '原路退款有效天数',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_channel_code (channel_code)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='支付渠道';

CREATE TABLE IF NOT EXISTS pay_config_group (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    num VARCHAR(64) DEFAULT NULL COMMENT '组编号',
    corp_id VARCHAR(64) DEFAULT NULL COMMENT '企业id',
    group_name VARCHAR(128) DEFAULT NULL COMMENT '组名称',
    is_default INT NOT NULL DEFAULT 0 COMMENT '是否默认',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    UNIQUE KEY uk_num (num),
    KEY idx_corp_name (corp_id, group_name)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='支付配置组';

CREATE TABLE IF NOT EXISTS pay_config_group_detail (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    num VARCHAR(64) DEFAULT NULL COMMENT '编号',
    corp_id VARCHAR(64) DEFAULT NULL COMMENT '企业id',
    group_key VARCHAR(64) DEFAULT NULL COMMENT '组编号',
    corp_app_channel_id BIGINT DEFAULT NULL COMMENT '企业支付渠道id',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    KEY idx_corp_group (corp_id, group_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='支付配置组明细';

CREATE TABLE IF NOT EXISTS pay_config_group_ext (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    num VARCHAR(200) DEFAULT NULL COMMENT '编号',
    corp_id VARCHAR(64) DEFAULT NULL COMMENT '企业id',
    group_key VARCHAR(64) DEFAULT NULL COMMENT '组编号',
    channel_code VARCHAR(32) DEFAULT NULL COMMENT '支付渠道编码',
    channel_type INT DEFAULT NULL COMMENT '支付渠道类型',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    PRIMARY KEY (id),
    KEY idx_corp_group (corp_id, group_key)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='支付配置组的线下渠道';

CREATE TABLE IF NOT EXISTS pay_refund (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    refund_header_id BIGINT DEFAULT NULL COMMENT '退款单id',
    order_num VARCHAR(64) DEFAULT NULL COMMENT '支付订单号',
    biz_order_num VARCHAR(64) DEFAULT NULL COMMENT '业务订单号',
    refund_num VARCHAR(64) DEFAULT NULL COMMENT '退款单号',
    out_refund_num VARCHAR(64) DEFAULT NULL COMMENT '渠道退款单号',
    refund_amount DECIMAL(16,2) DEFAULT NULL COMMENT '退款金额',
    remark VARCHAR(512) DEFAULT NULL COMMENT '备注',
    third_err_msg VARCHAR(512) DEFAULT NULL COMMENT '渠道错误信息',
    third_err_code VARCHAR(64) DEFAULT NULL COMMENT '渠道错误码',
    status INT DEFAULT NULL COMMENT '退款状态',
    finish_date DATETIME DEFAULT NULL COMMENT '完成时间',
    is_history TINYINT(1) NOT NULL DEFAULT 0 COMMENT '是否历史数据',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    mch_app_config_id BIGINT DEFAULT NULL COMMENT '商户应用配置id',
    provider_mch_app_config_id BIGINT DEFAULT NULL COMMENT '服务商应用配置id',
    mch_config_id BIGINT DEFAULT NULL COMMENT '商户配置id',
    provider_mch_config_id BIGINT DEFAULT NULL COMMENT '服务商配置id',
    PRIMARY KEY (id),
    UNIQUE KEY uk_refund_num (refund_num),
    KEY idx_refund_header_id (refund_header_id),
    KEY idx_order_num (order_num)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='退款记录';

CREATE TABLE IF NOT EXISTS pay_trans (
    id BIGINT NOT NULL AUTO_INCREMENT COMMENT '主键',
    request_id VARCHAR(64) DEFAULT NULL COMMENT '请求id',
    biz_trans_num VARCHAR(64) DEFAULT NULL COMMENT '业务转账单号',
    trans_type INT DEFAULT NULL COMMENT '转账类型',
    app_id VARCHAR(64) DEFAULT NULL COMMENT '业务线id',
    status INT DEFAULT NULL COMMENT '转账状态',
    trans_num VARCHAR(64) DEFAULT NULL COMMENT '转账单号',
    out_trans_num VARCHAR(64) DEFAULT NULL COMMENT '渠道转账单号',
    payee_card_no VARCHAR(64) DEFAULT NULL COMMENT '付款账号',
    payee_account_info TEXT COMMENT '付款账户信息',
    recv_card_no VARCHAR(64) DEFAULT NULL COMMENT '收款账号',
    rev_account_info TEXT COMMENT '收款账户信息',
    trans_amount DECIMAL(16,2) DEFAULT NULL COMMENT '转账金额',
    remark VARCHAR(512) DEFAULT NULL COMMENT '备注',
    trans_config_id BIGINT NOT NULL DEFAULT 0 COMMENT '转账配置id',
    third_part_status VARCHAR(64) DEFAULT NULL COMMENT '渠道状态',
    third_part_msg VARCHAR(512) DEFAULT NULL COMMENT '渠道信息',
    payment_time DATETIME DEFAULT NULL COMMENT '支付时间',
    params TEXT COMMENT '转账参数',
    create_by BIGINT NOT NULL DEFAULT 0 COMMENT '创建人',
    create_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP COMMENT '创建时间',
    update_by BIGINT NOT NULL DEFAULT 0 COMMENT '更新人',
    update_time DATETIME NOT NULL DEFAULT CURRENT_TIMESTAMP ON UPDATE CURRENT_TIMESTAMP COMMENT '更新时间',
    is_deleted BIGINT DEFAULT 0 COMMENT '是否删除',
    refund_header_id BIGINT DEFAULT NULL COMMENT '退款单id',
    fail_reason VARCHAR(512) DEFAULT NULL COMMENT '失败原因',
    mch_app_config_id BIGINT DEFAULT NULL COMMENT '商户应用配置id',
    provider_mch_app_config_id BIGINT DEFAULT NULL COMMENT '服务商应用配置id',
    mch_config_id BIGINT DEFAULT NULL COMMENT '商户配置id',
    provider_mch_config_id BIGINT DEFAULT NULL COMMENT '服务商配置id',
    source_type INT DEFAULT NULL COMMENT '来源',
    PRIMARY KEY (id),
    UNIQUE KEY uk_trans_num (trans_num),
    KEY idx_request_id (request_id),
    KEY idx_biz_trans_num (biz_trans_num),
    KEY idx_refund_header_id (refund_header_id)
) ENGINE=InnoDB DEFAULT CHARSET=utf8mb4 COMMENT='转账记录';
INSERT IGNORE INTO pay_channel_service (channel_code, channel_name, channel_full_name, refund_valid_gap) VALUES
    ('weixin', '微信', '微信支付', 365),
    ('alipay', '支付宝', '支付宝', 365),
    ('cmb', '招商银行', '招商银行收款码', 365),
    ('boc', '中国银行', '中国银行收款码', 365),
    ('offline', '线下', '线下支付', 365);
