#!/bin/bash
# Stand-in run: starts the stand-in server of stubs/server (Normetra API, sync service and
# Firebase sign-in over HTTPS on this machine) in the background, waits for it, then starts the
# operator program against it; the stand-in stops when the program exits.
# Run from the project root:  stubs/iniciar.sh
# Environment: NORMETRA_SUBSTITUTO_IP (bind address, default 127.0.0.1), NORMETRA_SUBSTITUTO_PASTA
# (work folder, default target/substituto), NORMETRA_SUBSTITUTO_DADOS (data file, default
# stubs/server/dados.json). The program's profile folder follows $HOME. Xvfb, dbus and a keyring
# for the profile's vault are not started here (see the README).
set -euo pipefail
cd "$(dirname "$0")/.."

IP="${NORMETRA_SUBSTITUTO_IP:-127.0.0.1}"
PASTA="${NORMETRA_SUBSTITUTO_PASTA:-target/substituto}"
DADOS="${NORMETRA_SUBSTITUTO_DADOS:-stubs/server/dados.json}"

if [ ! -f target/classes/com/normetra/substituto/SubstitutoKt.class ] || [ ! -f target/classes/com/normetra/windows/MainKt.class ]; then
    mvn -q -B package -DskipTests
fi
CLASSPATH_CACHE=target/classpath.txt
if [ ! -s "$CLASSPATH_CACHE" ] || [ pom.xml -nt "$CLASSPATH_CACHE" ]; then
    mvn -q -B dependency:build-classpath -Dmdep.outputFile="$CLASSPATH_CACHE"
fi
CP="target/classes:$(cat "$CLASSPATH_CACHE")"

mkdir -p "$PASTA"
PASTA="$(cd "$PASTA" && pwd)"
java -cp "$CP" com.normetra.substituto.SubstitutoKt "$PASTA" "$IP" "$DADOS" >> "$PASTA/substituto.log" 2>&1 &
SUBSTITUTO=$!
trap 'kill "$SUBSTITUTO" 2>/dev/null; wait "$SUBSTITUTO" 2>/dev/null || true' EXIT

# Espera a porta da API responder (até 60 s).
for _ in $(seq 1 120); do
    if (exec 3<>"/dev/tcp/$IP/8443") 2>/dev/null; then break; fi
    if ! kill -0 "$SUBSTITUTO" 2>/dev/null; then
        echo "O substituto parou; veja $PASTA/substituto.log" >&2
        exit 1
    fi
    sleep 0.5
done
if ! (exec 3<>"/dev/tcp/$IP/8443") 2>/dev/null; then
    echo "O substituto não respondeu em $IP:8443; veja $PASTA/substituto.log" >&2
    exit 1
fi

# NORMETRA_FIREBASE_API_KEY e NORMETRA_FIREBASE_PROJECT_ID, os do arquivo de dados.
set -a
. "$PASTA/app.env"
set +a
export NORMETRA_API_URL=https://localhost:8443
export NORMETRA_POWERSYNC_URL=https://localhost:8443

# A rota da rede local é procurada por um endereço desta máquina, não pelo fixo do código.
ROTA="$(hostname -I 2>/dev/null | awk '{print $1}')"
java -Duser.home="$HOME" \
    -Dnormetra.rede.rota="${ROTA:-$IP}" \
    -Djdk.net.hosts.file="$PASTA/hosts" \
    -Djavax.net.ssl.trustStore="$PASTA/truststore.jks" \
    -Djavax.net.ssl.trustStorePassword=substituto \
    -cp "$CP" com.normetra.windows.MainKt "$@"
