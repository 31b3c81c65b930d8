-- Tables the library reads, in their plainest working form (MySQL / MariaDB).

-- MFAFlowConfiguration
CREATE TABLE IF NOT EXISTS vcc_config (
    property_name VARCHAR(255) NOT NULL PRIMARY KEY,
    property_value VARCHAR(4000)
);

-- DataSourceInfo: customer data sources of this host's data center
CREATE TABLE IF NOT EXISTS provider (
    id BIGINT NOT NULL PRIMARY KEY,
    data_center_fk BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS host (
    id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    provider_fk BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS db_server (
    id BIGINT NOT NULL PRIMARY KEY,
    data_center_fk BIGINT NOT NULL,
    host VARCHAR(255) NOT NULL,
    port INT,
    cluster_nodes VARCHAR(1000)
);

CREATE TABLE IF NOT EXISTS db_server_role (
    id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS primary_db_server (
    id BIGINT NOT NULL PRIMARY KEY,
    db_server_fk BIGINT NOT NULL,
    backup_db_server_fk BIGINT,
    db_server_role_fk BIGINT NOT NULL
);

CREATE TABLE IF NOT EXISTS data_source (
    id BIGINT NOT NULL PRIMARY KEY,
    name VARCHAR(255) NOT NULL,
    db_name VARCHAR(255),
    primary_db_server_fk BIGINT NOT NULL
);

-- users and roles of the database security domain (DatabaseLoginModule's principalsQuery / rolesQuery)
CREATE TABLE IF NOT EXISTS vcc_user (
    username VARCHAR(255) NOT NULL PRIMARY KEY,
    password_hash VARCHAR(255) NOT NULL
);

CREATE TABLE IF NOT EXISTS vcc_user_role (
    username VARCHAR(255) NOT NULL,
    role_name VARCHAR(255) NOT NULL,
    PRIMARY KEY (username, role_name)
);
