#!/usr/bin/env bash
# Android build steps that Maven lacks: puts each AAR's classes.jar on the class path and has
# Debian's aapt make R and target/resources.ap_ from src/main/res and the AARs' resources.
#   build/android.sh main   AARs of compile scope -> target/classes, then aapt
#   build/android.sh test   the test scope's other AARs -> target/test-classes
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
unpack() { # aar, classes dir
  local tmp; tmp=$(mktemp -d)
  unzip -q -o "$1" classes.jar -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && { unzip -q -o "$tmp/classes.jar" -d "$2" || [ $? -eq 11 ]; }
  rm -rf "$tmp"
}
if [ "$1" = test ]; then
  mkdir -p $T/test-classes
  for aar in $T/aars/test/*.aar; do
    [ -f "$T/aars/main/$(basename "$aar")" ] || unpack "$aar" $T/test-classes
  done
  exit 0
fi
mkdir -p $T/classes $T/generated-sources/aapt
rm -rf $T/aar-res && mkdir -p $T/aar-res
args=() pkgs=()
for aar in $T/aars/main/*.aar; do
  unpack "$aar" $T/classes
  name=$(basename "$aar" .aar) dir=$T/aar-res/$name
  unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dir" 2>/dev/null || true
  [ -d "$dir/res" ] || continue
  # aapt v1 knows neither the <id name=".."/> shorthand nor android:lStar (API 31).
  find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
    -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' -e '/android:lStar/d' {} +
  args+=(-S "$dir/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${args[@]}" \
  --extra-packages "$extra" -J $T/generated-sources/aapt -F $T/resources.ap_
