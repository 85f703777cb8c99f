-- The call-log database (H2) of the rule-call appenders RuleReqLoggingJDBCAppender and
-- IOAMapLoggingJDBCAppender. A call is keyed by SYSTEM_CODE, CALL_DATE, CALL_TIME and CALL_SEQ
-- (its sequence within that second); the keys are not unique, so none is declared.
CREATE TABLE IF NOT EXISTS CALL_LOG (
    SYSTEM_CODE VARCHAR(20) NOT NULL,  -- the appender's SystemCode
    CALL_DATE CHAR(8) NOT NULL,        -- yyyyMMdd of ST_DT
    CALL_TIME CHAR(6) NOT NULL,        -- HHmmss of ST_DT
    CALL_SEQ INTEGER NOT NULL,
    USERID VARCHAR(100),               -- userid and appid of the call context's ruletrace.loginfo
    APPID VARCHAR(100),
    RULECODE VARCHAR(100),             -- the rule as the caller named it
    CALL_TYPE INTEGER,                 -- the code type of RULECODE
    RULE_DATE VARCHAR(20),             -- the date the rule was called for
    OBJ_ALIAS_NAME VARCHAR(4000),      -- the values of the items ObjAliasNameCode, ProductCdCode
    PRODUCT_CODE VARCHAR(4000),        -- and ObjTypeCode
    OBJ_TYPE VARCHAR(4000),
    RESULT_CODE VARCHAR(3),            -- OK or ERR
    ERR_CODE VARCHAR(20),              -- the error code and message of a failed call
    ERR_MSG VARCHAR(4000),
    ST_DT CHAR(17),                    -- start and end, yyyyMMddHHmmssSSS
    ED_DT CHAR(17),
    CALL_YEAR CHAR(4),
    CALL_MONTH CHAR(2),
    CALL_DAY CHAR(2),
    CALL_HOUR CHAR(2),
    CALL_MIN CHAR(2)
);
CREATE INDEX IF NOT EXISTS CALL_LOG_IX1 ON CALL_LOG (SYSTEM_CODE, CALL_DATE, CALL_TIME, CALL_SEQ);

-- the inputs (I) and outputs (O) of a call: an item or return name, then its values, separated by
-- the character 0x01
CREATE TABLE IF NOT EXISTS CALL_LOG_DATA (
    SYSTEM_CODE VARCHAR(20) NOT NULL,
    CALL_DATE CHAR(8) NOT NULL,
    CALL_TIME CHAR(6) NOT NULL,
    CALL_SEQ INTEGER NOT NULL,
    DATA_TYPE CHAR(1) NOT NULL,
    DATA_SEQ INTEGER NOT NULL,
    DATA_VALUE CLOB
);

-- the rules a call ran below its main rule, in the order they finished
CREATE TABLE IF NOT EXISTS CALL_LOG_SUBRULE (
    SYSTEM_CODE VARCHAR(20) NOT NULL,
    CALL_DATE CHAR(8) NOT NULL,
    CALL_TIME CHAR(6) NOT NULL,
    CALL_SEQ INTEGER NOT NULL,
    SUBRULE_SEQ INTEGER NOT NULL,
    RULECODE VARCHAR(100),             -- the rule ID
    RESULT_CODE VARCHAR(1),            -- 0 ran, 1 failed, 2 a rule it ran failed
    EXEC_TIME BIGINT                   -- milliseconds, less those of the rules it ran
);

-- the other entries of the call context's ruletrace.loginfo
CREATE TABLE IF NOT EXISTS CALL_LOG_INFO (
    SYSTEM_CODE VARCHAR(20) NOT NULL,
    CALL_DATE CHAR(8) NOT NULL,
    CALL_TIME CHAR(6) NOT NULL,
    CALL_SEQ INTEGER NOT NULL,
    INFO_SEQ INTEGER NOT NULL,
    INFO_NAME VARCHAR(200),
    INFO_VALUE VARCHAR(4000)
);
