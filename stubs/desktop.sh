#!/bin/bash
# Stand-in for the user's desktop: runs the given command in a D-Bus session, with the stand-in
# opener of stubs/desktop/ as its only application, for every file, folder and web address, on a
# virtual display (Xvfb) with a system tray (trayer) as the tray program and the dialogs need;
# uses $DISPLAY when one is set.
OPENER="$(cd "$(dirname "$0")" && pwd)/desktop"
export PATH="$OPENER:$PATH"
if [ -z "$DISPLAY" ]; then
  export DISPLAY=:77
  Xvfb $DISPLAY -screen 0 1280x800x24 >/dev/null 2>&1 & XVFB=$!
  sleep 1
  trayer >/dev/null 2>&1 & TRAY=$!
  trap 'kill $TRAY $XVFB 2>/dev/null' EXIT
  sleep 1
fi
dbus-run-session -- env XDG_DATA_DIRS="$OPENER" "$@"
