#!/usr/bin/env bash
# Test hosts, not part of the library: starts a real HDFS (Hadoop's MiniDFSCluster: one NameNode,
# one DataNode) and a real Hive metastore (Thrift, embedded Derby) from the poms beside this
# script, runs the command given as arguments with HDFS_NAMENODE (host:port) and
# HIVE_METASTORE_URI (thrift://host:port) set, and stops both by PID however the command ends.
# Usage: bash stubs/with-servers.sh COMMAND [ARGS...]
set -euo pipefail
stubs=$(cd "$(dirname "$0")" && pwd)
work=$(mktemp -d /tmp/test-servers.XXXXXX)
pids=()

stop() {
  local pid
  for pid in "${pids[@]}"; do kill "$pid" 2>/dev/null || true; done
  for pid in "${pids[@]}"; do wait "$pid" 2>/dev/null || true; done
  rm -rf "$work"
}
trap stop EXIT

port_open() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }

free_port() {
  local port=$1
  while port_open "$port"; do port=$((port + 1)); done
  echo "$port"
}

# $1: name, $2: pid, $3: test that is true when ready
wait_for() {
  local i
  for i in $(seq 1 240); do
    if eval "$3"; then echo "$1 is ready" >&2; return 0; fi
    if ! kill -0 "$2" 2>/dev/null; then break; fi
    sleep 0.5
  done
  echo "$1 did not start; its log follows" >&2
  tail -n 50 "$work/$1.log" >&2
  exit 1
}

classpath() {
  mvn -B -q -f "$stubs/$1/pom.xml" dependency:build-classpath -Dmdep.outputFile="$work/$1.cp" >&2
  cat "$work/$1.cp"
}

# HDFS
nn_port=$(free_port 18020)
mkdir -p "$work/hdfs/tmp"
java -Djava.io.tmpdir="$work/hdfs/tmp" -cp "$(classpath hdfs)" org.apache.hadoop.test.MiniDFSClusterManager \
  -format -nnport "$nn_port" -httpport 0 -datanodes 1 -D hdfs.minidfs.basedir="$work/hdfs/data" \
  -writeConfig "$work/hdfs/conf.xml" -writeDetails "$work/hdfs/details.json" > "$work/hdfs.log" 2>&1 &
pids+=($!)
wait_for hdfs "${pids[-1]}" "[[ -s $work/hdfs/details.json ]]"
export HDFS_NAMENODE="localhost:$nn_port"

# Hive metastore: the schema first (its SQL ships only in the bin archive), then the server
ms_port=$(free_port 19083)
mkdir -p "$work/metastore"
mvn -B -q -f "$stubs/metastore/pom.xml" dependency:unpack -DoutputDirectory="$work/metastore" \
  -Dartifact=org.apache.hive:hive-standalone-metastore:3.1.3:tar.gz:bin -Dmdep.overWriteReleases=true >&2
ms_cp="$stubs/metastore:$(classpath metastore)"
ms_opts=(-Dmetastore.thrift.port="$ms_port" -Dmetastore.warehouse.dir="hdfs://$HDFS_NAMENODE/warehouse")
(cd "$work/metastore" && METASTORE_HOME="$work/metastore/apache-hive-metastore-3.1.3-bin" java "${ms_opts[@]}" -cp "$ms_cp" \
  org.apache.hadoop.hive.metastore.tools.MetastoreSchemaTool -dbType derby -initSchema > "$work/schema.log" 2>&1) \
  || { tail -n 50 "$work/schema.log" >&2; exit 1; }
(cd "$work/metastore" && exec java "${ms_opts[@]}" -cp "$ms_cp" org.apache.hadoop.hive.metastore.HiveMetaStore > "$work/metastore.log" 2>&1) &
pids+=($!)
wait_for metastore "${pids[-1]}" "port_open $ms_port"
export HIVE_METASTORE_URI="thrift://localhost:$ms_port"

"$@"
