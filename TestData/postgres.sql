-- Test data for GatewayTest on PostgreSQL: run as postgres, e.g. su postgres -c psql < TestData/postgres.sql
ALTER USER postgres PASSWORD 'password';
DROP TABLE IF EXISTS everytype;
