#!/usr/bin/env bash
# Starts what the tests need, then builds and runs the tests.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/services.sh
# the tests run on a fresh database and Redis key prefix of their own, whatever earlier runs left in mirevo_pay;
# the refund and transfer jobs run only in the test that starts them (pay.job.period of its own)
mysql -uroot <<SQL
DROP DATABASE IF EXISTS mirevo_pay_test;
CREATE DATABASE mirevo_pay_test DEFAULT CHARACTER SET utf8mb4;
GRANT ALL ON mirevo_pay_test.* TO 'mirevo'@'localhost';
GRANT ALL ON mirevo_pay_test.* TO 'mirevo'@'127.0.0.1';
SQL
mvn -B -ntp test "-Dspring.datasource.url=jdbc:mariadb://127.0.0.1:3306/mirevo_pay_test?useUnicode=true&characterEncoding=utf8" \
  -Dspring.redis.key.prefix=mirevo-pay-test:: -Dpay.job.period=3600000
