#!/usr/bin/env bash
# Stand-in for the eToken: creates a SoftHSM token labelled eToken (user PIN 1234) when none exists,
# in the token folder of $SOFTHSM2_CONF (by default the settings of this folder).
set -euo pipefail
cd "$(dirname "$0")/../.."
export SOFTHSM2_CONF=${SOFTHSM2_CONF:-stubs/softhsm/softhsm2.conf}
mkdir -p "$(sed -n 's/^directories.tokendir *= *//p' "$SOFTHSM2_CONF")"
if ! softhsm2-util --show-slots | grep -q "Label: *eToken"; then
  softhsm2-util --init-token --free --label eToken --so-pin 12345678 --pin 1234
fi
