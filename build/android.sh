#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class paths and makes R and resources.ap_ with aapt.
# Called by the pom (antrun, generate-sources): android.sh <target dir> <framework-res.apk>
set -euo pipefail
target=$1; framework=$2
base=$(cd "$(dirname "$0")/.." && pwd)
out=$target/aar-unpacked
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

main_list=$(find "$target/aars/main" -name '*.aar' -printf '%f\n' 2>/dev/null | sort)
res_args=(); packages=()
for aar in $(find "$target/aars/all" -name '*.aar' | sort); do
  name=$(basename "$aar" .aar)
  dir=$out/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    # aapt v1 can't read three forms that newer AARs use
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
        -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g'
      find "$dir/res" -path '*/layout*' -name '*.xml' -print0 | xargs -0 -r sed -i -E 's#"@id/#"@+id/#g'
    fi
  fi
  if grep -qx "$name.aar" <<<"$main_list"; then dest=$target/classes; else dest=$target/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$dest" -x 'META-INF/*'
  done
  if grep -qx "$name.aar" <<<"$main_list" && [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  --custom-package com.evberel.signature_sdk --extra-packages "$extra" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_"
