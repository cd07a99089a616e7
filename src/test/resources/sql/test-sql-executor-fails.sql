INSERT INTO test_sql_executor VALUES (3, 'three');
INSERT INTO test_sql_executor VALUES (1, 'again');
