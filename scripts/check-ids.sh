#!/bin/sh
# usage: check-ids.sh R.java resources.apk  -- every resource in the apk must have R.java's id.
set -eu
export LC_ALL=C
RJAVA=$1; APK=$2
tmp=$(mktemp -d)
awk '/class [A-Za-z_]+ *\{/ { for (i=1;i<=NF;i++) if ($i=="class") t=$(i+1) }
     /int [A-Za-z0-9_]+ *= *0x7f/ && t!="styleable" { n=$0; sub(/.*static final int /,"",n); sub(/ *=.*/,"",n);
       v=$0; sub(/.*= */,"",v); sub(/ *;.*/,"",v); print t"/"n, tolower(v) }' "$RJAVA" | sort > "$tmp/r"
aapt dump resources "$APK" | awk '/spec resource/ { n=$4; sub(/^[^:]*:/,"",n); sub(/:$/,"",n); gsub(/\./,"_",n); print n, $3 }' | sort > "$tmp/apk"
bad=$(join -a 2 -e MISSING -o 0,1.2,2.2 "$tmp/r" "$tmp/apk" | awk '$2!=$3')
total=$(wc -l < "$tmp/apk")
rm -rf "$tmp"
if [ -n "$bad" ]; then echo "check-ids: MISMATCH (name R.java-id apk-id):"; echo "$bad"; exit 1; fi
echo "check-ids: all $total resources in $APK have the ids R.java gives them"
