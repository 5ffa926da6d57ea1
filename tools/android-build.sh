#!/usr/bin/env bash
# The Android part of the Maven build, run at generate-sources after the AARs are copied to target/aar-main
# (compile scope) and target/aar-test (all scopes). Maven puts no AAR on a class path, so this unpacks each
# AAR's classes.jar into target/classes (or target/test-classes for test-only AARs), makes R and
# target/resources.ap_ with Debian's aapt from src/main/res and the AARs' res/, and writes
# com/android/tools/test_config.properties so that Robolectric finds the resources.
set -euo pipefail
base=$(cd "$1" && pwd)
target=$base/target
gen=$target/generated-sources/r
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$gen"
rm -rf "$target/aar"

res_args=() packages=()
for aar in "$target"/aar-test/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    if [ -f "$target/aar-main/$name.aar" ]; then out=$target/classes; else out=$target/test-classes; fi
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && (cd "$out" && jar xf "$jar" && rm -rf META-INF)
    done
    # Only the compile-scope AARs with resources of their own get an R.
    if [ -f "$target/aar-main/$name.aar" ] && [ -s "$dir/R.txt" ]; then
        [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m -J "$gen" -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    "${assets[@]}" --auto-add-overlay --extra-packages "$extra" -I "$framework" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_custom_package=cn.com.elvodor.omronplus.vivo
EOF
