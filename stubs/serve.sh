#!/usr/bin/env bash
# Starts the stand-in servers on 127.0.0.1, runs the given command, then stops them:
#   8181 vote service replacement (vote_service.py), 8182 ad server stand-in (ad_server.py),
#   8183 the club's news feed stand-in (the files of news/, served as they are).
# Usage: bash stubs/serve.sh COMMAND [ARGS...]
set -u
here=$(cd "$(dirname "$0")" && pwd)
pids=()
python3 "$here/vote_service.py" 8181 & pids+=($!)
python3 "$here/ad_server.py" 8182 & pids+=($!)
python3 -m http.server 8183 --bind 127.0.0.1 --directory "$here/news" >/dev/null 2>&1 & pids+=($!)
trap 'kill "${pids[@]}" 2>/dev/null' EXIT
for port in 8181 8182 8183; do
	for i in $(seq 50); do
		(exec 3<>/dev/tcp/127.0.0.1/$port) 2>/dev/null && break
		sleep 0.2
	done
done
"$@"
