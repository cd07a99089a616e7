-- Stand-in for the EDP stored procedures (outside code: they live in the database server, schema AppianProcess).
-- Run as root after db-setup.sql. The procedures run with root's rights (SQL SECURITY DEFINER) and answer one
-- row (Result, Message) with the texts EdpApiServiceImpl compares. EDP users are the database users whose name
-- has the form appianViewer<n> / appianReplicationViewer<n>; a change applies to every host of that user.
-- Values come in as procedure parameters; GRANT/REVOKE/ALTER USER take no placeholders, so their prepared text
-- holds the names quoted (QUOTE(), doubled backticks) after they were checked against the server's catalogs.
CREATE DATABASE IF NOT EXISTS AppianProcess;

DELIMITER //

-- Checks common to the two table procedures; sets p_error to the failing message or leaves it NULL.
CREATE OR REPLACE DEFINER = CURRENT_USER PROCEDURE AppianProcess.checkTableRequest(
    IN p_user VARCHAR(80), IN p_schema VARCHAR(64), IN p_table VARCHAR(64), OUT p_error VARCHAR(255))
SQL SECURITY DEFINER
BEGIN
  SET p_error = NULL;
  IF NOT EXISTS (SELECT 1 FROM mysql.global_priv WHERE BINARY User = p_user)
      OR NOT BINARY p_user REGEXP '^appian(Replication)?Viewer[0-9]*$' THEN
    SET p_error = 'Given EDP User does not exist, ensure the proper casing is used';
  ELSEIF LOWER(p_schema) IN ('mysql', 'information_schema', 'performance_schema', 'sys', 'appianprocess') THEN
    SET p_error = 'Invalid schema name provided';
  ELSEIF NOT EXISTS (SELECT 1 FROM information_schema.SCHEMATA WHERE BINARY SCHEMA_NAME = p_schema) THEN
    SET p_error = 'The given schema does not exist, ensure proper casing is used';
  ELSEIF EXISTS (SELECT 1 FROM mysql.db WHERE BINARY User = p_user AND BINARY Db = p_schema) THEN
    SET p_error = 'User has schema-wide permissions present';
  ELSEIF NOT EXISTS (SELECT 1 FROM information_schema.TABLES
                     WHERE BINARY TABLE_SCHEMA = p_schema AND BINARY TABLE_NAME = p_table) THEN
    SET p_error = 'The given table does not exist in the provided schema, ensure proper casing is used';
  END IF;
END //

-- Grants (p_grant) or revokes SELECT on p_schema.p_table for every host of p_user.
CREATE OR REPLACE DEFINER = CURRENT_USER PROCEDURE AppianProcess.changeTablePermissions(
    IN p_user VARCHAR(80), IN p_schema VARCHAR(64), IN p_table VARCHAR(64), IN p_grant BOOLEAN)
SQL SECURITY DEFINER
BEGIN
  DECLARE v_error VARCHAR(255);
  DECLARE v_host VARCHAR(255);
  DECLARE v_done BOOLEAN DEFAULT FALSE;
  DECLARE v_hosts CURSOR FOR SELECT Host FROM mysql.global_priv WHERE BINARY User = p_user;
  DECLARE CONTINUE HANDLER FOR NOT FOUND SET v_done = TRUE;

  CALL AppianProcess.checkTableRequest(p_user, p_schema, p_table, v_error);
  IF v_error IS NOT NULL THEN
    SELECT 'Error' AS Result, v_error AS Message;
  ELSE
    OPEN v_hosts;
    each_host: LOOP
      FETCH v_hosts INTO v_host;
      IF v_done THEN
        LEAVE each_host;
      END IF;
      -- REVOKE of a grant that is not there fails, so only present grants are revoked.
      IF p_grant OR EXISTS (SELECT 1 FROM mysql.tables_priv
                            WHERE BINARY User = p_user AND BINARY Host = v_host AND BINARY Db = p_schema
                              AND BINARY Table_name = p_table AND FIND_IN_SET('Select', Table_priv) > 0) THEN
        SET @edp_sql = CONCAT(IF(p_grant, 'GRANT SELECT ON ', 'REVOKE SELECT ON '),
                              '`', REPLACE(p_schema, '`', '``'), '`.`', REPLACE(p_table, '`', '``'), '`',
                              IF(p_grant, ' TO ', ' FROM '), QUOTE(p_user), '@', QUOTE(v_host));
        PREPARE edp_stmt FROM @edp_sql;
        EXECUTE edp_stmt;
        DEALLOCATE PREPARE edp_stmt;
      END IF;
    END LOOP;
    CLOSE v_hosts;
    SELECT 'Success' AS Result, IF(p_grant, 'SELECT granted', 'SELECT revoked') AS Message;
  END IF;
END //

CREATE OR REPLACE DEFINER = CURRENT_USER PROCEDURE AppianProcess.addTablePermissions(
    IN p_user VARCHAR(80), IN p_schema VARCHAR(64), IN p_table VARCHAR(64))
SQL SECURITY DEFINER
BEGIN
  CALL AppianProcess.changeTablePermissions(p_user, p_schema, p_table, TRUE);
END //

CREATE OR REPLACE DEFINER = CURRENT_USER PROCEDURE AppianProcess.removeTablePermissions(
    IN p_user VARCHAR(80), IN p_schema VARCHAR(64), IN p_table VARCHAR(64))
SQL SECURITY DEFINER
BEGIN
  CALL AppianProcess.changeTablePermissions(p_user, p_schema, p_table, FALSE);
END //

-- Sets the password of every host of p_user from the given hash ('*' + 40 hex digits, as PASSWORD() gives).
CREATE OR REPLACE DEFINER = CURRENT_USER PROCEDURE AppianProcess.setEDPPassword(
    IN p_user VARCHAR(80), IN p_hash VARCHAR(41))
SQL SECURITY DEFINER
BEGIN
  DECLARE v_host VARCHAR(255);
  DECLARE v_done BOOLEAN DEFAULT FALSE;
  DECLARE v_hosts CURSOR FOR SELECT Host FROM mysql.global_priv WHERE BINARY User = p_user;
  DECLARE CONTINUE HANDLER FOR NOT FOUND SET v_done = TRUE;

  IF NOT EXISTS (SELECT 1 FROM mysql.global_priv WHERE BINARY User = p_user)
      OR NOT BINARY p_user REGEXP '^appian(Replication)?Viewer[0-9]*$' THEN
    SELECT 'Error' AS Result, 'Given EDP User does not exist, ensure the proper casing is used' AS Message;
  ELSEIF EXISTS (SELECT 1 FROM mysql.user WHERE BINARY User = p_user AND BINARY authentication_string = p_hash) THEN
    SELECT 'Error' AS Result,
           'The provided password cannot be the same as the existing password for this user' AS Message;
  ELSE
    OPEN v_hosts;
    each_host: LOOP
      FETCH v_hosts INTO v_host;
      IF v_done THEN
        LEAVE each_host;
      END IF;
      SET @edp_sql = CONCAT('ALTER USER ', QUOTE(p_user), '@', QUOTE(v_host),
                            ' IDENTIFIED BY PASSWORD ', QUOTE(p_hash));
      PREPARE edp_stmt FROM @edp_sql;
      EXECUTE edp_stmt;
      DEALLOCATE PREPARE edp_stmt;
    END LOOP;
    CLOSE v_hosts;
    SELECT 'Success' AS Result, 'Password updated' AS Message;
  END IF;
END //

DELIMITER ;

-- The program's user may call the three procedures, nothing else in the schema.
GRANT EXECUTE ON PROCEDURE AppianProcess.setEDPPassword TO 'rdbms'@'localhost', 'rdbms'@'127.0.0.1';
GRANT EXECUTE ON PROCEDURE AppianProcess.addTablePermissions TO 'rdbms'@'localhost', 'rdbms'@'127.0.0.1';
GRANT EXECUTE ON PROCEDURE AppianProcess.removeTablePermissions TO 'rdbms'@'localhost', 'rdbms'@'127.0.0.1';
-- The driver reads a procedure's parameter types from its definition before the call ({call ...}).
GRANT SELECT ON mysql.proc TO 'rdbms'@'localhost', 'rdbms'@'127.0.0.1';

-- The site's EDP user: it cannot log in until its password is set through the EDP API.
CREATE USER IF NOT EXISTS 'appianViewer'@'localhost' IDENTIFIED VIA mysql_native_password USING 'invalid';
CREATE USER IF NOT EXISTS 'appianViewer'@'127.0.0.1' IDENTIFIED VIA mysql_native_password USING 'invalid';
