#!/usr/bin/env bash
# Starts a single-node Kafka broker (KRaft, no ZooKeeper) on 127.0.0.1:9092, unless something
# already answers there. The broker's jars come from Maven Central through Maven; jars, data and
# the log (broker.log) stay in $KAFKA_CACHE (default ~/.cache/mirevo-pay-kafka).
set -euo pipefail
v=3.7.2
dir=${KAFKA_CACHE:-$HOME/.cache/mirevo-pay-kafka}
lib=$dir/lib-$v
up() { (exec 3<>/dev/tcp/127.0.0.1/9092) 2>/dev/null; }
up && exit 0
mkdir -p "$dir"
if [ ! -d "$lib" ]; then
  cat >"$dir/pom.xml" <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>kafka-broker</artifactId>
<version>1</version><packaging>pom</packaging><dependencies>
<dependency><groupId>org.apache.kafka</groupId><artifactId>kafka_2.13</artifactId><version>$v</version></dependency>
<dependency><groupId>org.slf4j</groupId><artifactId>slf4j-simple</artifactId><version>1.7.36</version></dependency>
</dependencies></project>
POM
  rm -rf "$lib.tmp"
  mvn -B -q -ntp -f "$dir/pom.xml" org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies \
    -DoutputDirectory="$lib.tmp"
  mv "$lib.tmp" "$lib"
fi
cat >"$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
auto.create.topics.enable=true
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
log.dirs=$dir/data
PROPS
jvm=(java -Xmx512m -cp "$lib/*")
tool=("${jvm[@]}" -Dorg.slf4j.simpleLogger.defaultLogLevel=warn kafka.tools.StorageTool)
if [ ! -f "$dir/data/meta.properties" ]; then
  "${tool[@]}" format -t "$("${tool[@]}" random-uuid)" -c "$dir/server.properties" >/dev/null
fi
setsid nohup "${jvm[@]}" kafka.Kafka "$dir/server.properties" >"$dir/broker.log" 2>&1 </dev/null &
pid=$!
for i in $(seq 60); do
  up && exit 0
  kill -0 "$pid" 2>/dev/null || break
  sleep 1
done
tail -n 20 "$dir/broker.log" >&2
echo "kafka.sh: no Kafka broker on 127.0.0.1:9092 (waited up to 60 s); log: $dir/broker.log" >&2
exit 1
