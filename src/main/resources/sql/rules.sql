-- The rule database (H2). The loaders and the exporter read the working copy, R19_1 = 0.
-- Rule and item IDs are CHAR(10) (blank-padded), version numbers (R21_1) SMALLINT, flags 'Y'/'N',
-- dates 'yyyy-MM-dd'. A NULL or a lone ' ' stands for "none" where a column says so.

-- system properties (SYSTEM, TIMESTAMP, ...)
CREATE TABLE RULES010 (R01_1 VARCHAR(200) PRIMARY KEY, R01_2 VARCHAR(4000));
-- history: number, 'N', user, time 'yyyy-MM-dd HH:mm:ss', comment
CREATE TABLE RULES190 (R19_1 INT, R19_2 CHAR(1), R19_3 VARCHAR(100), R19_4 VARCHAR(19), R19_5 VARCHAR(400));
-- systems: code, name, 1
CREATE TABLE RULES250 (R25_1 VARCHAR(100), R25_2 VARCHAR(100), R25_3 INT);
-- dbinfos: ID, name, user, time, connection string (key=value pairs separated by CHAR(1))
CREATE TABLE RULES260 (R19_1 INT, R26_1 SMALLINT, R26_2 VARCHAR(200), R26_3 VARCHAR(100), R26_4 VARCHAR(19),
  R26_5 VARCHAR(4000));

-- items: ID, name, alias, type (1 number, 2 string, 3 boolean)
CREATE TABLE RULES100 (R19_1 INT, R10_1 CHAR(10), R10_2 VARCHAR(200), R10_3 VARCHAR(200), R10_4 SMALLINT);
-- rules: ID, name, alias, rule type (1 table, 2 DB access, 3 variable, 5 loop, 6 callback, 7 flow,
-- 8 decision table), OCC, ACC, variable-rule target, return count
CREATE TABLE RULES200 (R19_1 INT, R20_1 CHAR(10), R20_2 VARCHAR(200), R20_3 VARCHAR(200), R20_4 SMALLINT,
  R20_5 CHAR(1), R20_6 CHAR(1), R20_7 CHAR(1), R20_8 SMALLINT);
-- versions: number, start date, error flag (an erroneous version has no data)
CREATE TABLE RULES210 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R21_2 CHAR(10), R21_3 CHAR(1));
-- returns: number from 1, name, alias, type
CREATE TABLE RULES230 (R19_1 INT, R20_1 CHAR(10), R23_1 SMALLINT, R23_2 VARCHAR(200), R23_3 VARCHAR(200),
  R23_4 SMALLINT);
-- version options: name, value
CREATE TABLE RULES270 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R27_1 VARCHAR(200), R27_2 VARCHAR(4000));

-- expression texts: block, kind, number, text.
--   table rule (1): block = case number; kind 2 = the case's result (number 1), kind 1 = its conditions
--   variable rule (3): (1,2,1) the text that names the target rule, (2,2,n) the default's parts
--   decision table (8): (1,2,n) the default's parts
CREATE TABLE RULES240 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R24_1 INT, R24_2 INT, R24_3 INT,
  R24_4 VARCHAR(4000));
-- variable rule (3): branch list (number, target rule ID)
CREATE TABLE RULES220 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R22_1 INT, R22_2 VARCHAR(100));

-- DB-access rule (2): dbinfo ID, SQL only, SQL (${expr} is put into the text, #{expr} bound),
-- fetch-row maximum (expression or none), default result (expression or none)
CREATE TABLE RULES280 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R28_1 SMALLINT, R28_2 CHAR(1),
  R28_3 VARCHAR(4000), R28_4 VARCHAR(4000), R28_5 VARCHAR(4000));
-- loop rule (5): count (expression or none), result
CREATE TABLE RULES290 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R29_1 VARCHAR(4000), R29_2 VARCHAR(4000));
-- loop rule (5): items assigned on each pass: number, item ID, expression
CREATE TABLE RULES300 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R30_1 INT, R30_2 CHAR(10), R30_3 VARCHAR(4000));
-- callback rule (6): service name
CREATE TABLE RULES310 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R31_1 VARCHAR(200));
-- callback rule (6): parameters: kind (1 input, 2 output), number, name, expression (inputs)
CREATE TABLE RULES320 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R32_1 INT, R32_2 INT, R32_3 VARCHAR(200),
  R32_4 VARCHAR(4000));
-- flow rule (7): nodes: ID, type (0 start, 1 arrow, 2 condition, 3 return, 4 joint), next node
-- (types 0, 1, 3, 4), arrow type (0 no text, 1 text, 2 condition), text (arrow, condition)
CREATE TABLE RULES330 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R33_1 INT, R33_2 SMALLINT, R33_3 INT,
  R33_4 SMALLINT, R33_5 VARCHAR(4000));
-- flow rule (7): the next nodes of a condition node: node ID, number, next node
CREATE TABLE RULES340 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R33_1 INT, R34_1 INT, R34_2 INT);
-- flow rule (7): the results of a return node: node ID, number (one per return), expression
CREATE TABLE RULES350 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R33_1 INT, R35_1 INT, R35_2 VARCHAR(4000));

-- decision table (8): columns: kind (1 description, 2 return set, 3 condition, 4 return-set
-- condition), column number, data type (1 number, 2 string), expression, (not read), flags
-- "k,N,R,op,op" ([2] 'Y' nullable, [4] 'Y' range, then the operators: ">=" or ">", "<=" or "<"),
-- return set: the return-set-condition columns it refers to, comma-separated (' ' none),
-- execution condition (' ' none)
CREATE TABLE RULES400 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R40_1 INT, R40_2 INT, R40_3 INT,
  R40_4 VARCHAR(4000), R40_5 VARCHAR(100), R40_6 CHAR(12), R40_7 VARCHAR(400), R40_8 VARCHAR(4000));
-- decision table (8): cells: kind and column (as in RULES400), sub-column (one per return in a
-- return set), row number from 1, value, range maximum. Condition and return-set-condition values
-- have a one-character prefix that is dropped, and exactly 'N' is null; return-set values are
-- expressions without a prefix.
CREATE TABLE RULES410 (R19_1 INT, R20_1 CHAR(10), R21_1 SMALLINT, R40_1 INT, R40_2 INT, R41_1 INT, R41_2 INT,
  R41_3 VARCHAR(4000), R41_4 VARCHAR(4000));
