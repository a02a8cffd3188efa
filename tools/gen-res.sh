#!/usr/bin/env bash
# Unpacks the AARs, links their resources with the app's through aapt2 into R classes and the resource APK that
# Robolectric reads, and writes Robolectric's test_config.properties. Run by Maven in generate-sources.
set -euo pipefail
framework=$1
[ -f "$framework" ] || { echo "gen-res: $framework missing (apt-get install android-framework-res)" >&2; exit 1; }
cd "$(dirname "$0")/.."
t=target
rm -rf $t/aar $t/res-compiled $t/generated-sources/r
mkdir -p $t/aar $t/res-compiled $t/generated-sources/r $t/classes $t/test-classes $t/robolectric/com/android/tools

unpack() { # aar dir, classes dir
    local aar=$1 out=$2 name
    name=$(basename "$aar" .aar)
    mkdir -p $t/aar/$name
    unzip -qo "$aar" -d $t/aar/$name
    for jar in $t/aar/$name/classes.jar $t/aar/$name/libs/*.jar; do
        [ -f "$jar" ] && unzip -qqo "$jar" -x 'META-INF/*' 'module-info.class' -d "$out" 2>/dev/null || true
    done
    true
}
for aar in $t/aar-main/*.aar; do unpack "$aar" $t/classes; done
for aar in $t/aar-test/*.aar; do unpack "$aar" $t/test-classes; done

links=() assets=() packages=()
for aar in $t/aar-main/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar/$name
    if [ -d $dir/res ] && [ -n "$(ls -A $dir/res)" ]; then
        aapt2 compile --dir $dir/res -o $t/res-compiled/$name.zip
        links+=(-R $t/res-compiled/$name.zip)
    fi
    [ -d $dir/assets ] && assets+=(-A $dir/assets)
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml | head -1)
    # a library whose R.java is kept in src/main/java gets no generated R
    [ -f src/main/java/${pkg//.//}/R.java ] || packages+=("$pkg")
done
aapt2 compile --dir src/main/res -o $t/res-compiled/app.zip
aapt2 link -I "$framework" --manifest src/main/AndroidManifest.xml --auto-add-overlay --no-version-vectors \
    "${links[@]}" -R $t/res-compiled/app.zip "${assets[@]}" \
    --java $t/generated-sources/r --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -o $t/resources.ap_

cat > $t/robolectric/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.zalrorio.documentscanner
PROPS
