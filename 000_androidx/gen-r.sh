#!/bin/sh
# Unpacks each AAR in $1 into a folder of its own (classes.jar, R.txt, manifest), and writes R.java
# for its package (from AndroidManifest.xml) out of its R.txt, into $2.
set -e
lib=0
for aar in "$1"/*.aar; do
  d="${aar%.aar}"
  mkdir -p "$d"
  (cd "$d" && jar xf "$aar" classes.jar R.txt AndroidManifest.xml)
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  out="$2/$(echo "$pkg" | tr . /)"
  mkdir -p "$out"
  lib=$((lib + 1))
  awk -v pkg="$pkg" -v lib="$lib" -f "$(dirname "$0")/rtxt-to-java.awk" "$d/R.txt" > "$out/R.java"
done
