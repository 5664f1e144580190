#!/usr/bin/env bash
# Unpacks the AARs under target/aar, then links src/main/res and the resources of every unpacked AAR with Debian's aapt against the
# framework-res of API 29: writes R (package yo.app and each AAR's own package) and the resource
# package that Robolectric loads (target/resources.ap_, named in test_config.properties).
set -euo pipefail
base=$1; target=$2
args=(); pkgs=()
mkdir -p "$target/aar"
for f in "$target"/aar-files/*.aar; do
  d="$target/aar/$(basename "$f" .aar)"
  if [ ! -d "$d" ] || [ "$f" -nt "$d" ]; then rm -rf "$d"; unzip -q -o "$f" -d "$d"; fi
done
for d in "$target"/aar/*/; do
  [ -d "$d/res" ] || continue
  # aapt2-only <id name=".."/> tags, rewritten for aapt
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
  args+=(-S "$d/res")
  pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
done
mkdir -p "$target/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -J "$target/generated-sources/r" \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  ${extra:+--extra-packages "$extra"} $( [ -d "$base/src/main/assets" ] && echo -A "$base/src/main/assets") \
  -I /usr/share/android-framework-res/framework-res.apk -F "$target/resources.ap_"
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOT
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=yo.app
EOT
