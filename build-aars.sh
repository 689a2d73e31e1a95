#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the classes of the AARs that the dependency plugin copied
# into target/aar/{main,test} on the class paths, links the app's and the libraries' resources
# with Debian's aapt into target/resources.ap_ (library R classes into target/generated-sources/r)
# and tells Robolectric where the manifest and the resources are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aars" "$T/generated-sources/r"
mkdir -p "$T/aars" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

res_args=()
packages=()
for scope in main test; do
    out="$T/classes"; [ "$scope" = test ] && out="$T/test-classes"
    for aar in "$T/aar/$scope"/*.aar; do
        [ "$scope" = test ] && [ -f "$T/aar/main/$(basename "$aar")" ] && continue
        dir="$T/aars/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -qo "$jar" -d "$out"
        done
        [ "$scope" = main ] || continue
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither <id name=".."/> nor attributes newer than its framework.
            find "$dir/res" -maxdepth 1 -type d -regex '.*-v\(3[1-9]\|[4-9][0-9]\).*' -exec rm -rf {} +
            find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
                -e '/android:lStar/d' {} +
            res_args+=(-S "$dir/res")
        fi
        if [ -s "$dir/R.txt" ]; then
            packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
        fi
    done
done

extra=$(IFS=:; echo "${packages[*]}")
# Debian's framework is API 29, which has no android:dataExtractionRules (API 31).
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" -S src/main/res "${res_args[@]}" \
    --extra-packages "$extra" -J "$T/generated-sources/r" -F "$T/resources.ap_"
# The app's own R is the checked-in src/main/java/com/ralmelin/compass/R.java.
rm -f "$T/generated-sources/r/com/ralmelin/compass/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.ralmelin.compass
EOF
