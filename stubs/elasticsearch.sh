#!/usr/bin/env bash
# Starts a local Elasticsearch 1.7.6 node for trying log4j2-elastic, not part of the product: the
# real node from the Elasticsearch jar's own main class, with the JvmInfo stand-in of stubs/ ahead
# of that jar so it runs on Java 17. It listens on 127.0.0.1 only (transport 9300, HTTP 9200),
# keeps its data under target/elasticsearch and stays in the foreground until stopped.
set -eu
cd "$(dirname "$0")/.."
[ -f target/classpath.txt ] && [ -d target/test-classes ] || mvn -q -B -DskipTests package
mkdir -p target/elasticsearch
exec java -Xmx512m -cp "target/test-classes:$(cat target/classpath.txt)" \
  -Des.foreground=yes -Des.path.home=target/elasticsearch \
  -Des.cluster.name=elasticsearch -Des.network.host=127.0.0.1 \
  -Des.transport.tcp.port=9300 -Des.http.port=9200 \
  -Des.discovery.zen.ping.multicast.enabled=false \
  org.elasticsearch.bootstrap.Elasticsearch
