#!/usr/bin/env bash
# Checks that aapt gives every resource in res/ the id that src/main/java/cn/lanbedor/xhzjcmi/R.java holds.
set -euo pipefail
cd "$(dirname "$0")/.."
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
aapt package -f -M AndroidManifest.xml -S res -I /usr/share/android-framework-res/framework-res.apk -J "$tmp"
gen=$(find "$tmp" -name R.java)
[ -n "$gen" ] || { echo "aapt wrote no R.java"; exit 1; }
# one "type.name=0x..." line for every id
ids() { awk '/static final class/ { t = $5 } match($0, /int [A-Za-z0-9_]+=0x[0-9a-f]+/) { print t "." substr($0, RSTART + 4, RLENGTH - 4) }' "$1" | sort; }
bad=$(comm -23 <(ids "$gen") <(ids src/main/java/cn/lanbedor/xhzjcmi/R.java))
if [ -n "$bad" ]; then
	echo "ids that differ from R.java:"
	echo "$bad"
	exit 1
fi
echo "R.java holds all $(ids "$gen" | wc -l) ids that aapt gives res/"
