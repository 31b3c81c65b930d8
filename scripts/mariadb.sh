#!/usr/bin/env bash
# Starts (start) or stops (stop) the MariaDB server the tests and the example use: loopback only,
# data under target/mariadb, database and user "security" (password "security").
set -euo pipefail
cd "$(dirname "$0")/.."
DIR="$PWD/target/mariadb"
SOCK="$DIR/mysqld.sock"
PORT="${MARIADB_PORT:-3306}"
ADMIN=(mariadb-admin --no-defaults -uroot --socket="$SOCK")

case "${1:-start}" in
start)
    if ! command -v mariadbd >/dev/null 2>&1; then
        apt-get update -qq
        DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null
    fi
    if "${ADMIN[@]}" ping >/dev/null 2>&1; then
        echo "MariaDB already running"; exit 0
    fi
    mkdir -p "$DIR"
    if [ ! -d "$DIR/data/mysql" ]; then
        mariadb-install-db --no-defaults --user=root --datadir="$DIR/data" >"$DIR/install.log" 2>&1
    fi
    mariadbd --no-defaults --user=root --datadir="$DIR/data" --bind-address=127.0.0.1 --port="$PORT" \
        --socket="$SOCK" --pid-file="$DIR/mysqld.pid" --log-error="$DIR/error.log" &
    for _ in $(seq 1 60); do
        "${ADMIN[@]}" ping >/dev/null 2>&1 && break
        sleep 1
    done
    "${ADMIN[@]}" ping
    mariadb --no-defaults -uroot --socket="$SOCK" <<'SQL'
CREATE DATABASE IF NOT EXISTS security;
CREATE USER IF NOT EXISTS 'security'@'127.0.0.1' IDENTIFIED BY 'security';
CREATE USER IF NOT EXISTS 'security'@'localhost' IDENTIFIED BY 'security';
GRANT ALL PRIVILEGES ON *.* TO 'security'@'127.0.0.1';
GRANT ALL PRIVILEGES ON *.* TO 'security'@'localhost';
FLUSH PRIVILEGES;
SQL
    ;;
stop)
    "${ADMIN[@]}" shutdown 2>/dev/null || true
    ;;
*)
    echo "usage: $0 start|stop" >&2; exit 2
    ;;
esac
