-- Stand-in for the platform's database: the two tables the Orely callback reads.
CREATE TABLE IF NOT EXISTS orely_auth (id BIGINT AUTO_INCREMENT PRIMARY KEY, ssn VARCHAR(64) NOT NULL);
CREATE TABLE IF NOT EXISTS enduser_authprovider (id BIGINT AUTO_INCREMENT PRIMARY KEY, enduser_id BIGINT NOT NULL,
    authprovider VARCHAR(32) NOT NULL, credential_id BIGINT NOT NULL);
