#!/usr/bin/env bash
# Part of the Maven build (generate-sources): unpacks the AARs that Maven copied to target/aar,
# puts their classes on the class path, compiles src/main/res with their res through Debian's
# aapt into the resource apk that Robolectric loads, writes the libraries' R classes (the app's R
# is src/main/java/.../R.java), and makes the stub server's self-signed keystore.
set -euo pipefail
out=$1
keystore=$2
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$out/aar-unpacked" "$out/generated-sources/r"
mkdir -p "$out/aar-unpacked" "$out/classes/com/android/tools" "$out/generated-sources/r"
res=()
packages=()
for aar in "$out"/aar/*/*.aar; do
    dir="$out/aar-unpacked/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out/classes" -x 'META-INF/*'; fi
    done
    if [ -d "$dir/res" ]; then
        # aapt 1 knows neither android:lStar (API 31) nor the <id name=".."/> short form.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e '/name="android:lStar"/d' \
            -e 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' {} +
        res+=(-S "$dir/res")
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done

extra=$(printf '%s\n' "${packages[@]}" | grep -vx androidx.appcompat | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I "$framework" -F "$out/resources.ap_" -J "$out/generated-sources/r" \
    --custom-package androidx.appcompat --extra-packages "$extra"

cat > "$out/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.alsalia.motorista
PROPS

if [ ! -f "$keystore" ]; then
    keytool -genkeypair -keystore "$keystore" -storetype PKCS12 -storepass stubstub -keypass stubstub \
        -alias stub -keyalg RSA -validity 3650 -dname CN=app.corridas.example \
        -ext SAN=dns:app.corridas.example,dns:api.corridas.example,dns:app.rotafacil.example,dns:servidor.example,dns:localhost
fi
