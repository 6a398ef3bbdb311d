#!/usr/bin/env bash
# Build step run by Maven before compiling: aapt makes the R classes and the binary resources
# that Robolectric reads, and each AAR's classes.jar is unpacked onto the class path.
# Arguments: target dir, R source dir, resource apk.
set -euo pipefail
target=$1 gen=$2 apk=$3
mkdir -p "$gen" "$target/classes" "$target/test-classes"
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J "$gen" \
  --extra-packages com.dh.ulibrary:com.dh.usdk.module.download -F "$apk"
unpack() {
  local out=$1 aar tmp
  for aar in "$target/aars/$2"/*.aar; do
    [ -e "$aar" ] || continue
    tmp=$(mktemp -d)
    (cd "$tmp" && jar xf "$aar" classes.jar && [ ! -f classes.jar ] || (cd "$out" && jar xf "$tmp/classes.jar"))
    rm -rf "$tmp"
  done
}
unpack "$target/classes" main
unpack "$target/test-classes" test
