#!/usr/bin/env bash
# Maven puts no AAR on a class path: this unpacks the AARs that dependency:copy-dependencies put
# in target/aar-files, puts their classes beside the app's, and links the app's resources with
# theirs through Debian's aapt, writing R classes and target/resources.ap_ for Robolectric.
set -euo pipefail
cd "$(dirname "$0")/.."
target=target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aars"
mkdir -p "$target/aars" "$target/classes" "$target/test-classes" "$target/generated-sources/r"
packages=()
resdirs=()
for kind in main test; do
  out="$target/classes"; [ "$kind" = test ] && out="$target/test-classes"
  for aar in "$target/aar-files/$kind"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$target/aars/$(basename "$aar" .aar)"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
    done
    if [ "$kind" = main ]; then
      package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
      [ -n "$package" ] && packages+=("$package")
      if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then resdirs+=(-S "$dir/res"); fi
    fi
  done
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -J "$target/generated-sources/r" -S src/main/res "${resdirs[@]}" \
  -M src/main/AndroidManifest.xml -I "$framework" -F "$target/resources.ap_"
