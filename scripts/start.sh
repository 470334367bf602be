#!/usr/bin/env bash
# Starts what the program needs, builds the jar if it is missing, starts the channel stand-ins
# (stubs/) on this machine, then runs the service.
set -euo pipefail
cd "$(dirname "$0")/.."
scripts/services.sh
jar=target/mirevo-pay-1.0.0-SNAPSHOT.jar
[ -f "$jar" ] || mvn -B -q -DskipTests package
if ! (exec 3<>/dev/tcp/127.0.0.1/18090) 2>/dev/null; then
  java -cp "$jar" -Dloader.main=stub.alipay.AlipayGatewayStub org.springframework.boot.loader.PropertiesLauncher \
    18090 stubs/alipay >target/alipay-gateway-stub.log 2>&1 &
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/18091) 2>/dev/null; then
  java -cp "$jar" -Dloader.main=stub.wechat.WeChatPayStub org.springframework.boot.loader.PropertiesLauncher \
    18091 >target/wechat-pay-stub.log 2>&1 &
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/18092) 2>/dev/null; then
  java -cp "$jar" -Dloader.main=stub.cmb.CmbGatewayStub org.springframework.boot.loader.PropertiesLauncher \
    18092 stubs/cmb >target/cmb-gateway-stub.log 2>&1 &
fi
if ! (exec 3<>/dev/tcp/127.0.0.1/18093) 2>/dev/null; then
  java -cp "$jar" -Dloader.main=stub.aliyun.AliyunSmsStub org.springframework.boot.loader.PropertiesLauncher \
    18093 local-access-key >target/aliyun-sms-stub.log 2>&1 &
fi
exec java -Duser.timezone=Asia/Shanghai -jar "$jar" "$@"
