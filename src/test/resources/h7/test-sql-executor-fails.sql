INSERT INTO h7_sql_executor VALUES (3, 'three');
INSERT INTO h7_sql_executor VALUES (1, 'again');
