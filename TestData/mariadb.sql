-- Test data for GatewayTest on MariaDB/MySQL: run as root, e.g. mariadb < TestData/mariadb.sql
CREATE DATABASE IF NOT EXISTS SyncriTix;
CREATE DATABASE IF NOT EXISTS world;
CREATE USER IF NOT EXISTS 'testuser'@'%' IDENTIFIED BY 'password';
CREATE USER IF NOT EXISTS 'testuser'@'localhost' IDENTIFIED BY 'password';
GRANT ALL PRIVILEGES ON SyncriTix.* TO 'testuser'@'%', 'testuser'@'localhost';
GRANT ALL PRIVILEGES ON world.* TO 'testuser'@'%', 'testuser'@'localhost';

USE SyncriTix;
CREATE TABLE IF NOT EXISTS aaa (id INT, info VARCHAR(100), dob DATE, photo LONGBLOB);

DROP PROCEDURE IF EXISTS TestProcedure;
DELIMITER //
CREATE DEFINER = 'testuser'@'%' PROCEDURE TestProcedure(IN p_id INT, OUT p_double INT)
BEGIN
    SET p_double = p_id * 2;
    SELECT * FROM aaa WHERE id <= p_id ORDER BY id;
END //
DELIMITER ;
