#!/usr/bin/env bash
# Unpacks the AARs that Maven copied: classes.jar into the class path (the test-only ones into
# test-classes), res/ to aapt. Then makes R for the app, for its own packages that use their own R,
# and for each AAR, and the resource table Robolectric reads.
# Called by the build: aapt.sh <aar dir> <R dir> <target dir>
set -euo pipefail
aars=$1; gen=$2; target=$3
base=$(cd "$(dirname "$0")" && pwd)
res=(-S "$base/src/main/res")
[ -d "$base/src/main/assets" ] && res+=(-A "$base/src/main/assets")
packages=jp.wellavio.sdcardlib:jp.welmerex.sdk:com.valvotia.android.sdk
mkdir -p "$gen" "$target/classes" "$target/test-classes/com/android/tools"
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  mkdir -p "$dir" && (cd "$dir" && jar xf "$aar")
  case $(basename "$dir") in
    monitor|espresso-idling-resource) classes=$target/test-classes ;;
    *) classes=$target/classes ;;
  esac
  [ -f "$dir/classes.jar" ] && (cd "$classes" && jar xf "$dir/classes.jar" && rm -rf META-INF)
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  [ -n "$package" ] && packages+=":$package"
done
aapt package -f -m --auto-add-overlay -J "$gen" -F "$target/resources.ap_" \
  -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
  --extra-packages "$packages" -I /usr/share/android-framework-res/framework-res.apk
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=jp.wellavio.cdreco
PROPS
