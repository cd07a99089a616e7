CREATE TABLE IF NOT EXISTS h7_sql_executor (id INT PRIMARY KEY, label VARCHAR(20));
DELETE FROM h7_sql_executor;
INSERT INTO h7_sql_executor VALUES (1, 'one');
INSERT INTO h7_sql_executor VALUES (2, 'two');
