#!/usr/bin/env bash
# Build step run by Maven (generate-sources) after the AARs are unpacked under target/aar:
# unpacks their classes.jar into target/classes, makes R for the app and each library
# package with Debian's aapt, writes Robolectric's binary-resource config, and makes the
# self-signed localhost certificate the API server stand-in serves.
set -euo pipefail
base=$1
target=$2
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk

# each AAR unpacked beside it, and its classes among the app's
for aar in "$aars"/*.aar "$target"/test-aar/*.aar; do
    dir=${aar%.aar}
    [ -d "$dir" ] || { mkdir -p "$dir" && (cd "$dir" && jar xf "$aar"); }
done
classes=$target/classes
if [ ! -f "$classes/.aar-classes" ]; then
    mkdir -p "$classes"
    for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
        [ -f "$jar" ] && (cd "$classes" && jar xf "$jar")
    done
    touch "$classes/.aar-classes"
fi

# resources: the app's first, then each library's; R for each library package with resources
res=(-S "$base/src/main/res")
packages=()
for dir in "$aars"/*/; do
    [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res[@]}" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")"

# Robolectric reads the resources from the apk that aapt made
config=$target/test-classes/com/android/tools
mkdir -p "$config" "$target/assets"
cat > "$config/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$target/assets
android_custom_package=org.zalnolio.naildesign
EOF

# the stand-in server's key and the trust store the tests and the start command use
stub=$target/stub-server
if [ ! -f "$stub/truststore.jks" ]; then
    mkdir -p "$stub"
    keytool -genkeypair -alias localhost -keyalg RSA -keysize 2048 -validity 3650 \
        -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 \
        -keystore "$stub/server.jks" -storepass changeit -keypass changeit
    keytool -exportcert -alias localhost -keystore "$stub/server.jks" -storepass changeit \
        -file "$stub/localhost.cer"
    keytool -importcert -noprompt -alias localhost -file "$stub/localhost.cer" \
        -keystore "$stub/truststore.jks" -storepass changeit
fi
