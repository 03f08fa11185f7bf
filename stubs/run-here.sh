#!/usr/bin/env bash
# Starts the service here with its stand-ins, from the repo root after `mvn -B package`:
# socat's pty pair for the RS485 bus, the collector device stand-in (stub.Collector) on one end,
# the master server stand-in (stub.Master), a local redis-server, then the service on the other end.
# Arguments go to the collector as register presets (unit.register=value). Their logs: $RUN/*.log.
set -eu
cd "$(dirname "$0")/.."
RUN=${RUN:-/tmp/jkslaver}
REDIS_PORT=${REDIS_PORT:-6379}
JAR=target/gnfz-1.0.jar
mkdir -p "$RUN"
rm -f "$RUN/rs485" "$RUN/collector"
pids=""
trap 'kill $pids 2>/dev/null' EXIT
socat pty,raw,echo=0,link="$RUN/rs485" pty,raw,echo=0,link="$RUN/collector" & pids="$pids $!"
while [ ! -e "$RUN/collector" ]; do sleep 0.1; done
java -cp "$JAR" stub.Collector "$RUN/collector" "$@" > "$RUN/collector.log" 2>&1 & pids="$pids $!"
java -cp "$JAR" stub.Master > "$RUN/master.log" 2>&1 & pids="$pids $!"
redis-server --port "$REDIS_PORT" --save '' > "$RUN/redis.log" 2>&1 & pids="$pids $!"
java -Drs485.port="$RUN/rs485" -Dmaster=localhost -DheartHost=localhost \
	-DredisUrl="redis://localhost:$REDIS_PORT" -jar "$JAR" start
