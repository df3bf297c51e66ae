#!/usr/bin/env bash
# Called by the Maven build (pom.xml): Maven puts no AAR on a class path and runs no aapt, so this
# unpacks the AARs that the build copied under target/aar, puts their classes on the class paths
# and links the app's resources with theirs into target/resources.ap_ and the R classes.
set -euo pipefail
cd "$(dirname "$0")/target"
framework_res=${1:-/usr/share/android-framework-res/framework-res.apk}

res_args=()
packages=com.cyvanor.androidpcsclib
for scope in main test; do
  classes=classes
  [ "$scope" = test ] && classes=test-classes
  mkdir -p "$classes"
  for aar in aar/"$scope"/*.aar; do
    [ -e "$aar" ] || continue
    dir=aar/unpacked/$(basename "$aar" .aar)
    rm -rf "$dir" && mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$classes"
    if [ -s "$dir/R.txt" ]; then
      packages=$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
    if [ -d "$dir/res" ]; then
      # aapt 1 takes no <id name="…"/> shorthand.
      find "$dir/res" -path '*/values*' -name '*.xml' \
        -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
      res_args+=(-S "$dir/res")
    fi
  done
done

mkdir -p generated-sources/r
aapt package -f -m --auto-add-overlay --non-constant-id \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res "${res_args[@]}" \
  -I "$framework_res" -J generated-sources/r --extra-packages "$packages" -F resources.ap_
