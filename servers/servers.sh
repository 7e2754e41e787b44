#!/usr/bin/env bash
# Local servers the program needs besides MariaDB and Redis, each in its own JVM on 127.0.0.1:
#   kafka 9092 (KRaft, controller 9093), zookeeper 2181, es 9200/9300 (Elasticsearch 6.8), stub 18080
#   (stubs/http, stand-in for outside HTTP APIs), ldap 10389 (in-memory directory, base dc=scrm,dc=local). Jars come through Maven from Maven Central (pom.xml
#   here, one profile a server, so one classpath each). Data, logs, pids: target/run/<name>/.
# Usage: servers.sh start|stop|status   SERVERS="kafka zookeeper" picks some (default: all)
#        TIMEOUT=90 (seconds start waits for each port)
set -u
cd "$(dirname "$0")" || exit 1
RUN=$PWD/target/run
NAMES=${SERVERS:-kafka zookeeper es stub ldap}
port() { case $1 in kafka) echo 9092 ;; zookeeper) echo 2181 ;; es) echo 9200 ;; stub) echo 18080 ;; ldap) echo 10389 ;; *) echo 0 ;; esac; }
up() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
pid() { cat "$RUN/$1/pid" 2>/dev/null; }
alive() { local p; p=$(pid "$1") && grep -qs java "/proc/$p/cmdline"; }
mvnq() { # quiet Maven run; its output only when it fails
  mvn -B -q "$@" >"$RUN/mvn.log" 2>&1 || { cat "$RUN/mvn.log" >&2; return 1; }
}
cp_of() { # classpath of profile $1 (its EsNode or LdapNode compiled too), cached in target/$1.cp until pom.xml or src change
  local f=target/$1.cp
  if [ ! -s "$f" ] || [ -n "$(find pom.xml src -newer "$f")" ]; then
    echo "$1: fetching jars through Maven" >&2
    mvnq -P "$1" compile dependency:build-classpath -Dmdep.outputFile="$f" || return 1
  fi
  cat "$f"
}
launch() { # name, command line: in the background, output to target/run/name/name.log
  local n=$1; shift
  nohup "$@" >"$RUN/$n/$n.log" 2>&1 </dev/null &
  echo $! >"$RUN/$n/pid"
}

start_kafka() {
  local d=$RUN/kafka cp; cp=$(cp_of kafka) || return 1
  cat >"$d/server.properties" <<EOF
process.roles=broker,controller
node.id=1
controller.quorum.voters=1@127.0.0.1:9093
listeners=PLAINTEXT://127.0.0.1:9092,CONTROLLER://127.0.0.1:9093
advertised.listeners=PLAINTEXT://127.0.0.1:9092
controller.listener.names=CONTROLLER
inter.broker.listener.name=PLAINTEXT
listener.security.protocol.map=PLAINTEXT:PLAINTEXT,CONTROLLER:PLAINTEXT
log.dirs=$d/data
offsets.topic.replication.factor=1
transaction.state.log.replication.factor=1
transaction.state.log.min.isr=1
auto.create.topics.enable=true
num.partitions=1
group.initial.rebalance.delay.ms=0
EOF
  printf '%s\n' 'log4j.rootLogger=INFO, out' 'log4j.appender.out=org.apache.log4j.ConsoleAppender' \
    'log4j.appender.out.layout=org.apache.log4j.PatternLayout' \
    'log4j.appender.out.layout.ConversionPattern=[%d] %p %m (%c)%n' >"$d/log4j.properties"
  local j=(java -Xmx512m "-Dlog4j.configuration=file:$d/log4j.properties" -cp "$cp")
  if [ ! -f "$d/data/meta.properties" ]; then # format once; a 22-char base64url cluster id (may begin with -)
    "${j[@]}" kafka.tools.StorageTool format -c "$d/server.properties" \
      --cluster-id="$(head -c16 /dev/urandom | base64 | tr '+/' '-_' | cut -c1-22)" >"$d/format.log" 2>&1 ||
      { cat "$d/format.log" >&2; return 1; }
  fi
  launch kafka "${j[@]}" kafka.Kafka "$d/server.properties"
}

start_zookeeper() {
  local d=$RUN/zookeeper cp; cp=$(cp_of zookeeper) || return 1
  printf '%s\n' tickTime=2000 "dataDir=$d/data" clientPort=2181 clientPortAddress=127.0.0.1 \
    maxClientCnxns=0 '4lw.commands.whitelist=*' >"$d/zoo.cfg"
  launch zookeeper java -Xmx256m -Dzookeeper.admin.enableServer=false -cp "$cp" \
    org.apache.zookeeper.server.ZooKeeperServerMain "$d/zoo.cfg"
}

start_es() {
  local cp; cp=$(cp_of es) || return 1
  launch es java -Xmx1g -cp "target/classes:$cp" EsNode "$RUN/es" ../019_dal/src/main/resources/db/es
}

start_ldap() {
  local cp; cp=$(cp_of ldap) || return 1
  launch ldap java -Xmx128m -cp "target/classes:$cp" LdapNode
}

start_stub() {
  local s=../stubs/http jar=../stubs/http/target/stubs-http.jar
  if [ ! -f $jar ] || [ -n "$(find $s/pom.xml $s/src -newer $jar)" ]; then
    (cd $s && mvnq package) || return 1
  fi
  launch stub java -Xmx64m -jar $jar
}

start() {
  local n p t0=$SECONDS todo=() rc=0
  for n in $NAMES; do
    p=$(port "$n"); mkdir -p "$RUN/$n"
    if [ "$p" = 0 ]; then rc=1; echo "$n: unknown server" >&2
    elif up "$p"; then echo "$n: already up on $p"
    elif alive "$n"; then todo+=("$n") # started earlier, still coming up
    elif "start_$n"; then todo+=("$n")
    else rc=1; echo "$n: FAILED to start" >&2
    fi
  done
  for n in ${todo[@]+"${todo[@]}"}; do
    p=$(port "$n")
    until up "$p" || ! alive "$n" || [ $((SECONDS - t0)) -ge "${TIMEOUT:-90}" ]; do sleep 0.5; done
    if up "$p"; then echo "$n: up on $p (${SECONDS}s)"
    else rc=1; echo "$n: FAILED (not on port $p), log $RUN/$n/$n.log:" >&2; tail -n 20 "$RUN/$n/$n.log" >&2
    fi
  done
  return $rc
}

stop() {
  local n i killed=()
  for n in $NAMES; do alive "$n" && kill "$(pid "$n")" && killed+=("$n"); done
  for n in ${killed[@]+"${killed[@]}"}; do
    for ((i = 0; i < 60; i++)); do alive "$n" || break; sleep 0.5; done
    alive "$n" && kill -9 "$(pid "$n")"
    echo "$n: stopped"
  done
  for n in $NAMES; do rm -f "$RUN/$n/pid"; done
}

status() {
  local n
  for n in $NAMES; do
    echo "$n: port $(port "$n") $(up "$(port "$n")" && echo up || echo down)$(alive "$n" && echo ", pid $(pid "$n")")"
  done
}

mkdir -p "$RUN"
case ${1:-} in
  start | stop | status) "$1" ;;
  *) echo "usage: $0 start|stop|status  (SERVERS=\"kafka zookeeper es stub ldap\")" >&2; exit 2 ;;
esac
