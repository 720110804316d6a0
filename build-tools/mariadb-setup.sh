#!/usr/bin/env bash
# Starts the local MariaDB and gives TestParser what it expects: root on localhost with an empty
# password, and the jambDb database with its question table (src/main/sql/jambDb.sql).
set -euo pipefail
cd "$(dirname "$0")/.."
if ! mariadb-admin ping >/dev/null 2>&1; then
    service mariadb start >/dev/null 2>&1 || { mysqld_safe >/dev/null 2>&1 & }
    for _ in $(seq 30); do mariadb-admin ping >/dev/null 2>&1 && break; sleep 1; done
fi
mariadb -uroot -e "ALTER USER root@localhost IDENTIFIED VIA mysql_native_password USING PASSWORD(''); FLUSH PRIVILEGES;"
mariadb -uroot < src/main/sql/jambDb.sql
