#!/usr/bin/env bash
# Stand-in desktop: without a display, runs the given command on Xvfb with a trayer system tray.
set -euo pipefail
if [ -z "${DISPLAY:-}" ]; then
  KMA_XVFB=1 exec xvfb-run -a -s "-screen 0 1280x1024x24" bash "$0" "$@"
fi
if [ -n "${KMA_XVFB:-}" ]; then
  trayer --SetDockType true --widthtype request >/dev/null 2>&1 &
  tray=$!
  trap 'kill $tray 2>/dev/null || true' EXIT
  sleep 1
fi
"$@"
