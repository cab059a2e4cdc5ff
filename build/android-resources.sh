#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aars, puts their classes on the class path and
# links the app's resources with theirs through aapt: R.java for the app and every library
# package, and the resource package that Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
framework=$1
out=target
rm -rf "$out/aar" "$out/generated-sources/r"
mkdir -p "$out/aar" "$out/generated-sources/r" "$out/classes" "$out/test-classes" "$out/test-config/com/android/tools"

res_dirs=()
packages=()
for scope_dir in "$out"/aars/*; do
  [ -d "$scope_dir" ] || continue
  classes="$out/classes"
  [ "$(basename "$scope_dir")" = test ] && classes="$out/test-classes"
  for aar in "$scope_dir"/*.aar; do
    dir="$out/aar/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      [ -f "$jar" ] || continue
      unzip -qq -o "$jar" -x 'META-INF/*' -d "$classes"
      for service in $(unzip -Z1 "$jar" 'META-INF/services/*' 2>/dev/null | grep -v '/$' || true); do
        mkdir -p "$classes/META-INF/services"
        unzip -p "$jar" "$service" >> "$classes/$service"
        echo >> "$classes/$service"
      done
    done
    [ "$classes" = "$out/classes" ] || continue
    if [ -d "$dir/res" ]; then
      # Forms that aapt 1 rejects: <id name/>, format on android: attrs, forward @id in layouts.
      find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E \
        -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr name="android:[^"]+") format="[^"]+"#\1#g' \
        -e 's#<attr format="[^"]+" (name="android:[^"]+")#<attr \1#g' {} +
      find "$dir/res" -name '*.xml' -path '*layout*' -exec sed -i -E 's#"@id/#"@+id/#g' {} +
      res_dirs+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$package" ] && packages+=("$package")
  done
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${res_dirs[@]}" -A src/main/assets -J "$out/generated-sources/r" \
  --extra-packages "$extra" -F "$out/resources.ap_"

top=$(pwd)
cat > "$out/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$top/src/main/AndroidManifest.xml
android_resource_apk=$top/$out/resources.ap_
android_custom_package=ai.alleno.covoid
EOF
