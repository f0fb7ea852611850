#!/bin/bash
# Called by the pom (generate-sources): bash android-res.sh <basedir> <app package>. Needs Debian aapt + android-framework-res.
set -euo pipefail
B="$(cd "$1" && pwd)"; PKG="$2"; T="$B/target"; FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$FW" ] || { echo "apt-get install -y aapt android-framework-res" >&2; exit 1; }
rm -rf "$T/aar-x" "$T/generated-sources/r"
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
RES=(-S "$B/src/main/res"); PKGS=(); COMPONENTS=""
for a in "$T"/aar/*.aar; do
  d="$T/aar-x/$(basename "$a" .aar)"; mkdir -p "$d"; unzip -qqo "$a" -d "$d"
  for j in "$d/classes.jar" "$d"/libs/*.jar; do   # AAR classes -> target/classes (compile + test classpath)
    if [ -f "$j" ]; then unzip -qqo "$j" -d "$T/classes"; fi
  done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then   # aapt2-only <id name=../> -> aapt1 <item type="id" ../>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    RES+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  if [ -n "$p" ]; then PKGS+=("$p"); fi
  c=$(sed -n '/<application[^/]*>/,/<\/application>/p' "$d/AndroidManifest.xml" | sed '/<application/d;/<\/application>/d')
  if [ -n "$c" ]; then COMPONENTS+="$c"$'\n'; fi      # poor man's manifest merge (providers, activities...)
done
COMPONENTS=${COMPONENTS//'${applicationId}'/$PKG}
awk -v c="$COMPONENTS" '/<\/application>/{print c} {print}' "$B/src/main/AndroidManifest.xml" > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay -M "$T/AndroidManifest.xml" "${RES[@]}" -A "$B/src/main/assets" -I "$FW" \
  --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -J "$T/generated-sources/r" -F "$T/resources.ap_"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=%s\n' \
  "$T/AndroidManifest.xml" "$T/resources.ap_" "$PKG" > "$T/test-classes/com/android/tools/test_config.properties"
