#!/usr/bin/env bash
# Called by Maven (generate-sources) with every resolved AAR: installs Capacitor from npm, puts each AAR's
# classes on the class path, packages all resources and assets with Debian's aapt into target/resources.ap_
# (read by Robolectric), writes the libraries' R classes and builds the native stand-in (stubs/).
set -euo pipefail
cap=node_modules/@capacitor/android/capacitor/src/main
[ -f node_modules/.package-lock.json ] || npm ci --no-audit --no-fund
rm -rf target/aar target/generated-sources/r
mkdir -p target/aapt target/aar target/classes target/generated-sources/r target/native
res=() pkgs=()
for aar in "$@"; do
  name=$(basename "$aar" .aar)
  dir=target/aar/$name
  unzip -qo "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d target/classes
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    rm -rf "$dir"/res/*-v3[0-9]*
    # aapt 1 rejects <id name=...> in values; the <item type="id"> form is the same resource.
    find "$dir/res" -path '*values*' -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res+=(-S "$dir/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# aapt reads only the package; the full manifest (newer attributes) is Robolectric's.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.alreza.customer.dev"/>' \
  > target/aapt/AndroidManifest.xml
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f --auto-add-overlay -M target/aapt/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" -S $cap/res -A src/main/assets -A $cap/assets \
  --custom-package com.getcapacitor.android --extra-packages "$extra" \
  -m -J target/generated-sources/r -F target/resources.ap_
for c in stubs/*.c; do
  [ -e "$c" ] && gcc -shared -fPIC -pthread -O2 -o target/native/libels.so "$c"
done
exit 0
