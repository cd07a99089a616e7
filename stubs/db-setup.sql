-- Creates the program's database and user on a local MariaDB server (run as root).
CREATE DATABASE IF NOT EXISTS rdbms;
CREATE USER IF NOT EXISTS 'rdbms'@'localhost' IDENTIFIED BY 'rdbms';
CREATE USER IF NOT EXISTS 'rdbms'@'127.0.0.1' IDENTIFIED BY 'rdbms';
GRANT ALL PRIVILEGES ON rdbms.* TO 'rdbms'@'localhost';
GRANT ALL PRIVILEGES ON rdbms.* TO 'rdbms'@'127.0.0.1';
FLUSH PRIVILEGES;
