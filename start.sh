#!/usr/bin/env bash
# Starts the app on this machine's Android host (Robolectric) and plays SCRIPT as a user's input;
# it builds first when needed. Usage: bash start.sh [SCRIPT [-Dname=value...]]  (commands: see README.md)
set -e
script=${1:+$(readlink -f "$1")}
cd "$(dirname "$0")"
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dscript="$script" "${@:2}" 2>&1 \
  | grep -v -e 'WARN: Android SDK 3[67]' -e '^Invalid ID 0x00000000'
