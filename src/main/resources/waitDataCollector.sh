#!/bin/sh
# Writes COUNT thread dumps of process PID, SECONDS apart and while it lives, to
# sunDump.PID.ITER_n.txt in this script's folder, and prints a line naming each file.
usage() {
	echo "usage: $0 --sleep SECONDS --iters COUNT PID" >&2
	exit 2
}
SLEEP= ITERS= PID=
while [ $# -gt 0 ]; do
	case "$1" in
		--sleep) [ $# -ge 2 ] || usage; SLEEP=$2; shift 2 ;;
		--iters) [ $# -ge 2 ] || usage; ITERS=$2; shift 2 ;;
		*) [ -z "$PID" ] || usage; PID=$1; shift ;;
	esac
done
for n in "$SLEEP" "$ITERS" "$PID"; do
	case "$n" in ''|*[!0-9]*) usage ;; esac
done
cd "$(dirname "$0")" || exit 1
n=0
while [ "$n" -lt "$ITERS" ] && kill -0 "$PID" 2>/dev/null; do
	FILE="$PWD/sunDump.$PID.ITER_$n.txt"
	jstack "$PID" > "$FILE"
	echo "wrote $FILE"
	n=$((n + 1))
	sleep "$SLEEP"
done
