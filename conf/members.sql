-- Example data for the DB-access rule member_count: the table MEMBERS of the rule database jdbc/rules
CREATE TABLE IF NOT EXISTS MEMBERS AS SELECT * FROM (VALUES ('kim', 'A'), ('lee', 'A'), ('park', 'B')) T(NAME, GRADE);
