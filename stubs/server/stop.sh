#!/usr/bin/env bash
# Stops the stand-in server that start.sh started.
PID_FILE="$(cd "$(dirname "$0")" && pwd)/.run/server.pid"
[ -f "$PID_FILE" ] || { echo "no pid file"; exit 0; }
PID="$(cat "$PID_FILE")"
kill "$PID" 2>/dev/null && for _ in $(seq 25); do kill -0 "$PID" 2>/dev/null || break; sleep 0.2; done
rm -f "$PID_FILE"
echo "stand-in server stopped"
