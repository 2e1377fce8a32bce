#!/usr/bin/env bash
# Android's part of the Maven build (no Gradle here), run by Maven at generate-sources: installs
# Capacitor's library from npm, unpacks the AARs that Maven leaves off the class path, links all
# resources with Debian's aapt into the package Robolectric loads, and writes the libraries' R
# classes. The committed R classes keep their ids through a generated public.xml.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
PKG=ru.briteno.lk
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
CAP=node_modules/@capacitor/android/capacitor/src/main
COMMITTED_R="src/main/java/ru/briteno/lk/R.java src/main/java/androidx/coordinatorlayout/R.java"

[ -d "$CAP" ] || npm ci --no-audit --no-fund
rm -rf $T/aar-x $T/gen $T/public $T/generated-sources/r $T/assets
mkdir -p $T/classes $T/test-classes $T/aar-x $T/gen $T/public/values $T/generated-sources/r $T/assets

res=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aar/*/*.aar; do
    scope=$(basename "$(dirname "$aar")")
    dir=$T/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    classes=$T/classes
    [ "$scope" = test ] && classes=$T/test-classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $classes
    done
    [ "$scope" = test ] || [ ! -d "$dir/res" ] && continue
    # aapt1 knows neither aapt2's short id tag nor the attributes newer than API 29.
    find "$dir/res" -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' {} +
    sed -i 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#' "$dir/res/values/values.xml" 2>/dev/null || true
    rm -rf "$dir/res/values-v31"
    res+=(-S "$dir/res")
    packages+=:$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
done

sed "s/\${applicationId}/$PKG/g" src/main/AndroidManifest.xml > $T/AndroidManifest.xml
cp -r $CAP/assets/. src/main/assets/. $T/assets/
link() {
    aapt package -f -M $T/AndroidManifest.xml -S $T/public "${res[@]}" --auto-add-overlay \
        --non-constant-id -I $FRAMEWORK -A $T/assets -F $T/resources.ap_ "$@"
}

# A first link lists what exists. Each committed id whose resource exists is pinned; every
# other type gets one pin on a free type id, since aapt1 would otherwise put a non-attr type first.
echo '<resources/>' > $T/public/values/public.xml
link
aapt dump resources $T/resources.ap_ \
    | sed -nE 's/.*spec resource 0x[0-9a-f]+ [^:]+:([^/]+)\/([^:]+):.*/\1 \2/p' > $T/gen/existing
awk '/static final class/ { type = $5 } /public static int [A-Za-z0-9_]+ = [0-9]+;/ { sub(";", "", $6); print type, $4, $6 }' \
    $COMMITTED_R > $T/gen/committed
awk 'FNR == NR { id[$1 "/" $2] = $3; next }
    { field = $2; gsub(/[.-]/, "_", field); key = $1 "/" field }
    key in id && !(key in done) { done[key] = 1; used[int(id[key] / 65536) % 256] = 1; pinned[$1] = 1
        printf "  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", $1, $2, id[key]; next }
    !($1 in first) { first[$1] = $2; order[++types] = $1 }
    END { next_type = 2
        for (i = 1; i <= types; i++) { type = order[i]; if (type in pinned) continue
            while (next_type in used) next_type++
            printf "  <public type=\"%s\" name=\"%s\" id=\"0x7f%02x0000\"/>\n", type, first[type], next_type++ } }' \
    $T/gen/committed $T/gen/existing > $T/gen/pins
{ echo '<resources>'; cat $T/gen/pins; echo '</resources>'; } > $T/public/values/public.xml

link -m -J $T/generated-sources/r --extra-packages "$packages"
# The two committed R classes are compiled as they are, not generated.
rm -f $T/generated-sources/r/ru/briteno/lk/R.java $T/generated-sources/r/androidx/coordinatorlayout/R.java

# The portal's stand-in in tests: its name reaches this machine and its certificate is trusted.
printf '127.0.0.1 server.example localhost\n' > $T/hosts
[ -f $T/portal.p12 ] || keytool -genkeypair -alias portal -keyalg RSA -keysize 2048 -validity 3650 \
    -dname CN=server.example -ext SAN=dns:server.example -storetype PKCS12 \
    -keystore $T/portal.p12 -storepass changeit -keypass changeit 2>/dev/null
