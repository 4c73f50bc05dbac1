#!/bin/sh
# Unpacks the aars (classes onto the classpath, res/ to aapt), then makes R.java (the app's
# and each aar's) and the resource apk that Robolectric reads.
# usage: aapt.sh <dir of .aar files> <classes dir> [<R source dir> <apk>]
set -e
aars=$1; classes=$2; gen=${3:-}; apk=${4:-}
base=$(cd "$(dirname "$0")/.." && pwd)
mkdir -p "$classes"
aars=$(cd "$aars" && pwd); classes=$(cd "$classes" && pwd)
res=""; pkgs=""
for f in "$aars"/*.aar; do
  [ -f "$f" ] || continue
  d=${f%.aar}
  [ -d "$d" ] || { mkdir -p "$d" && (cd "$d" && jar xf "$f"); }
  if [ ! -f "$classes/.aars" ]; then
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && (cd "$classes" && jar xf "$j" && rm -rf META-INF)
    done
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  # androidx.core (for play-services' classes) holds support-compat's resources again, renamed: classes only
  [ "$p" = androidx.core ] && continue
  [ -d "$d/res" ] && res="$res -S $d/res"
  [ -s "$d/R.txt" ] && [ -n "$p" ] && pkgs="$pkgs:$p"
done
touch "$classes/.aars"
[ -n "$gen" ] || exit 0
assets=""; [ -d "$base/src/main/assets" ] && assets="-A $base/src/main/assets"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --custom-package com.pelnenix.bearing \
  -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $res \
  $assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${pkgs#:}" -F "$apk"
