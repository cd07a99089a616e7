CREATE TABLE IF NOT EXISTS test_sql_executor (id INT PRIMARY KEY, label VARCHAR(20));
DELETE FROM test_sql_executor;
INSERT INTO test_sql_executor VALUES (1, 'one');
INSERT INTO test_sql_executor VALUES (2, 'two');
