#!/usr/bin/env bash
# Runs the real Apache Kafka broker (from Maven Central, see kafka-pom.xml) as one KRaft node on
# localhost:9092 with fresh storage under target/kafka. It is not part of assimil.
#   bash stubs/kafka.sh start        start it and wait until it takes connections
#   bash stubs/kafka.sh stop         stop it
#   bash stubs/kafka.sh run CMD...   start it, run CMD, stop it, exit with CMD's status
set -u
cd "$(dirname "$0")/.."
dir=target/kafka

start() {
    mkdir -p "$dir"
    if [ -f "$dir/pid" ] && kill -0 "$(cat "$dir/pid")" 2>/dev/null; then
        echo "kafka: already running"; return 0
    fi
    mvn -B -q -f stubs/kafka-pom.xml dependency:build-classpath -Dmdep.outputFile="$PWD/$dir/classpath" || return 1
    rm -rf "$dir/data"
    cat > "$dir/server.properties" <<PROPS
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@localhost:9093
listeners=PLAINTEXT://localhost:9092,CONTROLLER://localhost:9093
advertised.listeners=PLAINTEXT://localhost:9092
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=CONTROLLER:PLAINTEXT,PLAINTEXT:PLAINTEXT
log.dirs=$PWD/$dir/data
num.partitions=1
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
group.initial.rebalance.delay.ms=0
PROPS
    local cp; cp=$(cat "$dir/classpath")
    java -cp "$cp" kafka.tools.StorageTool format -t "$(java -cp "$cp" kafka.tools.StorageTool random-uuid)" \
        -c "$dir/server.properties" > "$dir/format.log" 2>&1 || { cat "$dir/format.log"; return 1; }
    nohup java -Xmx1g -cp "$cp" kafka.Kafka "$dir/server.properties" > "$dir/broker.log" 2>&1 &
    echo $! > "$dir/pid"
    for _ in $(seq 120); do
        if (exec 3<>/dev/tcp/localhost/9092) 2>/dev/null; then echo "kafka: started on localhost:9092"; return 0; fi
        kill -0 "$(cat "$dir/pid")" 2>/dev/null || break
        sleep 0.5
    done
    echo "kafka: failed to start"; cat "$dir/broker.log"; return 1
}

stop() {
    if [ -f "$dir/pid" ]; then
        local pid; pid=$(cat "$dir/pid")
        kill "$pid" 2>/dev/null
        for _ in $(seq 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
        kill -9 "$pid" 2>/dev/null
        rm -f "$dir/pid"
        echo "kafka: stopped"
    fi
}

case "${1:-}" in
    start) start ;;
    stop) stop ;;
    run) shift; start || { stop; exit 1; }; "$@"; rc=$?; stop; exit $rc ;;
    *) echo "usage: bash stubs/kafka.sh start|stop|run CMD..."; exit 2 ;;
esac
