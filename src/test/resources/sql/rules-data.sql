-- Example rules for the schema src/main/resources/sql/rules.sql: one rule of each type.
INSERT INTO RULES010 VALUES ('SYSTEM', 'DEV'), ('TIMESTAMP', '20261201000000');
INSERT INTO RULES190 VALUES (1, 'N', 'admin', '2026-12-01 00:00:00', ' ');
INSERT INTO RULES250 VALUES ('DEV', 'DEV', 1);
INSERT INTO RULES260 VALUES (0, 1, 'members', 'admin', '2026-12-01 00:00:00', 'dsname=jdbc/rules');
INSERT INTO RULES100 VALUES (0, 'I001', 'age', ' ', 1), (0, 'I002', 'grade', ' ', 2), (0, 'I003', 'customer', 'c&c', 2),
  (0, 'I004', 'total', ' ', 1);

INSERT INTO RULES200 VALUES (0, 'R001', 'discount', 'disc', 1, 'N', 'N', 'N', 1), (0, 'R002', 'member_count', ' ', 2, 'N', 'N', 'N', 1),
  (0, 'R003', 'grade_rate', ' ', 3, 'N', 'N', 'N', 1), (0, 'RATE_A', 'rate_a', ' ', 1, 'N', 'N', 'Y', 1),
  (0, 'R004', 'repeat_total', ' ', 5, 'N', 'N', 'N', 1), (0, 'R005', 'notify', ' ', 6, 'N', 'N', 'N', 1),
  (0, 'R006', 'fee', ' ', 8, 'N', 'N', 'N', 2), (0, 'R007', 'route', ' ', 7, 'N', 'N', 'N', 1);
INSERT INTO RULES230 VALUES (0, 'R001', 1, 'rate', ' ', 1), (0, 'R002', 1, 'count', ' ', 1), (0, 'R003', 1, 'rate', ' ', 1),
  (0, 'RATE_A', 1, 'rate', ' ', 1), (0, 'R004', 1, 'total', ' ', 1), (0, 'R005', 1, 'sent', ' ', 3),
  (0, 'R006', 1, 'fee', ' ', 1), (0, 'R006', 2, 'plan', ' ', 2), (0, 'R007', 1, 'desk', ' ', 2);
INSERT INTO RULES210 VALUES (0, 'R001', 1, '2026-01-01', 'N'), (0, 'R001', 2, '2026-06-01', 'Y'), (0, 'R002', 1, '2026-01-01', 'N'),
  (0, 'R003', 1, '2026-01-01', 'N'), (0, 'RATE_A', 1, '2026-01-01', 'N'), (0, 'R004', 1, '2026-01-01', 'N'),
  (0, 'R005', 1, '2026-01-01', 'N'), (0, 'R006', 1, '2026-01-01', 'N'), (0, 'R007', 1, '2026-01-01', 'N');
INSERT INTO RULES270 VALUES (0, 'R001', 1, '<note>', 'a < b & c');

-- table rules: (case, 2, 1) result, (case, 1, n) conditions
INSERT INTO RULES240 VALUES (0, 'R001', 1, 1, 2, 1, '0.2'), (0, 'R001', 1, 1, 1, 1, 'age >= 60'),
  (0, 'R001', 1, 2, 2, 1, '0.1'), (0, 'R001', 1, 2, 1, 1, 'grade == ''A'''), (0, 'R001', 1, 3, 2, 1, '0'),
  (0, 'RATE_A', 1, 1, 2, 1, '0.05');
-- DB-access rule
INSERT INTO RULES280 VALUES (0, 'R002', 1, 1, 'N', 'SELECT COUNT(*) FROM MEMBERS WHERE GRADE = #{grade}', ' ', '0');
-- variable rule: the target's text, the default, the branch list
INSERT INTO RULES240 VALUES (0, 'R003', 1, 1, 2, 1, 'RATE_{grade}'), (0, 'R003', 1, 2, 2, 1, '0.01');
INSERT INTO RULES220 VALUES (0, 'R003', 1, 1, 'RATE_A'), (0, 'R003', 1, 2, 'RATE_B');
-- loop rule
INSERT INTO RULES290 VALUES (0, 'R004', 1, '3', 'total');
INSERT INTO RULES300 VALUES (0, 'R004', 1, 1, 'I004', 'total + age');
-- callback rule
INSERT INTO RULES310 VALUES (0, 'R005', 1, 'notify');
INSERT INTO RULES320 VALUES (0, 'R005', 1, 1, 1, 'to', 'customer'), (0, 'R005', 1, 2, 1, 'sent', NULL);
-- decision table: a return set, a key condition (grade) and a nullable range condition (age)
INSERT INTO RULES400 VALUES (0, 'R006', 1, 2, 1, 0, ' ', ' ', ' ', ' ', ' '),
  (0, 'R006', 1, 3, 1, 2, 'grade', ' ', 'K,N,N,>,<', ' ', ' '),
  (0, 'R006', 1, 3, 2, 1, 'age', ' ', 'K,Y,Y,>=,<', ' ', ' ');
INSERT INTO RULES410 VALUES (0, 'R006', 1, 2, 1, 1, 1, '1000', NULL), (0, 'R006', 1, 2, 1, 2, 1, '''young''', NULL),
  (0, 'R006', 1, 3, 1, 0, 1, 'VA', NULL), (0, 'R006', 1, 3, 2, 0, 1, 'V0', 'V60'),
  (0, 'R006', 1, 2, 1, 1, 2, '500', NULL), (0, 'R006', 1, 2, 1, 2, 2, '''senior''', NULL),
  (0, 'R006', 1, 3, 1, 0, 2, 'VA', NULL), (0, 'R006', 1, 3, 2, 0, 2, 'V60', 'N'),
  (0, 'R006', 1, 2, 1, 1, 3, '2000', NULL), (0, 'R006', 1, 2, 1, 2, 3, '''basic''', NULL),
  (0, 'R006', 1, 3, 1, 0, 3, 'VB', NULL), (0, 'R006', 1, 3, 2, 0, 3, 'N', 'N');
INSERT INTO RULES240 VALUES (0, 'R006', 1, 1, 2, 1, '3000'), (0, 'R006', 1, 1, 2, 2, '''other''');
-- flow rule: start, a condition with two arrows, two return nodes
INSERT INTO RULES330 VALUES (0, 'R007', 1, 1, 0, 2, NULL, NULL), (0, 'R007', 1, 2, 2, NULL, NULL, 'age >= 60'),
  (0, 'R007', 1, 3, 1, 5, 1, 'senior'), (0, 'R007', 1, 4, 1, 6, 0, NULL), (0, 'R007', 1, 5, 3, 0, NULL, NULL),
  (0, 'R007', 1, 6, 3, 0, NULL, NULL);
INSERT INTO RULES340 VALUES (0, 'R007', 1, 2, 1, 3), (0, 'R007', 1, 2, 2, 4);
INSERT INTO RULES350 VALUES (0, 'R007', 1, 5, 1, '''senior desk'''), (0, 'R007', 1, 6, 1, '''main desk''');
