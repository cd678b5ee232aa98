#!/usr/bin/env bash
# Build step (exec-maven-plugin, phase generate-sources): unpacks the AARs that
# dependency:copy-dependencies put in target/aar, puts their classes in target/classes, and links
# the app's and the AARs' resources with aapt into target/app.ap_ and one R class per package.
set -euo pipefail
base=$1
target=$base/target
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/generated-sources/r"
res_args=()
packages=()
for aar in "$target"/aar/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -n 1 | cut -d'"' -f2)")
  if [ -d "$dir/res" ]; then
    # aapt v1 wants ids declared as items in values files.
    find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
  fi
done
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  --auto-add-overlay -I "$framework" -J "$target/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$target/app.ap_"
# The first commit's src/main/java/com/lanlevex/R.java is the one compiled; public.xml keeps its numbers.
rm -f "$target/generated-sources/r/com/lanlevex/R.java"
