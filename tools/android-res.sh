#!/usr/bin/env bash
# Unpacks the AARs in target/aars (classes into target/classes, res collected)
# and runs aapt once to make R.java and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk

# Nothing changed since the last run: skip.
if [ -f $T/resources.ap_ ] && [ -d $T/generated-sources/r ] && [ -d $T/classes ] &&
   [ -z "$(find src/main/AndroidManifest.xml src/main/res src/main/assets $T/aars \
            -newer $T/resources.ap_ 2>/dev/null | head -n 1)" ]; then
  exit 0
fi

rm -rf $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/aar-unpacked $T/classes $T/generated-sources/r
pkgs=()
resargs=()
for aar in $T/aars/*.aar; do
  [ -e "$aar" ] || continue
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $T/classes
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && pkgs+=("$pkg")
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    find "$d/res" -path '*/values*/*.xml' -exec \
      sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    resargs+=(-S "$d/res")
  fi
done

args=(package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml)
[ ${#pkgs[@]} -gt 0 ] && args+=(--extra-packages "$(IFS=:; echo "${pkgs[*]}")")
[ -d src/main/assets ] && args+=(-A src/main/assets)
[ -d src/main/res ] && args+=(-S src/main/res)
args+=("${resargs[@]}" -I "$FW" -J $T/generated-sources/r -F $T/resources.ap_)
aapt "${args[@]}"
