#!/usr/bin/env bash
# Installs (Debian packages, if missing) and starts MariaDB and Redis on loopback, starts Kafka (kafka.sh),
# and creates the database and user that application.yml names. Redis keeps its data (the sequences of
# OutNumberUtils) in /var/lib/redis, as MariaDB keeps the rows numbered from them.
set -euo pipefail
if ! command -v mariadbd >/dev/null || ! command -v redis-server >/dev/null; then
  apt-get update -qq
  DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server redis-server >/dev/null
fi
if ! mysqladmin ping --silent >/dev/null 2>&1; then
  service mariadb start >/dev/null
fi
if ! redis-cli -h 127.0.0.1 ping >/dev/null 2>&1; then
  mkdir -p /var/lib/redis
  redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir /var/lib/redis --appendonly yes >/dev/null
fi
for i in $(seq 30); do
  mysqladmin ping --silent >/dev/null 2>&1 && redis-cli -h 127.0.0.1 ping >/dev/null 2>&1 && break
  sleep 1
done
mysql -uroot <<SQL
CREATE DATABASE IF NOT EXISTS mirevo_pay DEFAULT CHARACTER SET utf8mb4;
CREATE USER IF NOT EXISTS 'mirevo'@'localhost' IDENTIFIED BY 'mirevo';
CREATE USER IF NOT EXISTS 'mirevo'@'127.0.0.1' IDENTIFIED BY 'mirevo';
GRANT ALL ON mirevo_pay.* TO 'mirevo'@'localhost';
GRANT ALL ON mirevo_pay.* TO 'mirevo'@'127.0.0.1';
SQL
"$(dirname "$0")/kafka.sh"
