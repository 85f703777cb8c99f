-- The management database (H2): one record per MBean server of <mbean-server>.
CREATE TABLE IF NOT EXISTS RULESM10 (
    RM10_1 VARCHAR(100) PRIMARY KEY,  -- management-name
    RM10_2 VARCHAR(100),              -- management-group
    RM10_3 VARCHAR(400),              -- JMX service URL
    RM10_4 VARCHAR(40),               -- start time, "sysDate sysTime"
    RM10_5 VARCHAR(40) NOT NULL       -- end time, ' ' while running
);
