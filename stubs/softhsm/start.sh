#!/usr/bin/env bash
# Starts the agent on the SoftHSM stand-in for the eToken, with the stub settings of this folder;
# arguments are options of the JVM (e.g. -Dkma.env=dev).
set -euo pipefail
cd "$(dirname "$0")/../.."
[ -f target/kma.jar ] || mvn -q -B -DskipTests package
bash stubs/softhsm/init-token.sh
export SOFTHSM2_CONF=stubs/softhsm/softhsm2.conf
exec java -Duser.home=stubs/softhsm "$@" -jar target/kma.jar
