#!/usr/bin/env bash
# Starts in the background what an assimil run talks to here, none of it part of assimil: a fresh
# Kafka broker (stubs/kafka.sh), the stand-in simulators for every simulator of the config, and the
# metrics printer. Their output goes to this terminal; stop the broker with: bash stubs/kafka.sh stop
# Usage: bash stubs/start.sh [CONFIG] [ANSWERS]   (default: sample/config.yml sample/answers.json)
set -eu
cd "$(dirname "$0")/.."
config=${1:-sample/config.yml}
answers=${2:-sample/answers.json}
bash stubs/kafka.sh stop > /dev/null
bash stubs/kafka.sh start
mvn -B -q -DskipTests package dependency:copy-dependencies -DoutputDirectory=target/lib
cp="target/classes:target/test-classes:target/lib/*"
java -cp "$cp" com.belnonex.assimil.stubs.StandInSimulator "$config" "$answers" &
java -cp "$cp" com.belnonex.assimil.stubs.MetricsPrinter "$config" &
