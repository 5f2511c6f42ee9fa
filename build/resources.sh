#!/usr/bin/env bash
# Build step run by Maven (generate-sources): puts each AAR's classes on the class path, links the
# app and AAR resources with Debian's aapt, writes Robolectric's config and builds the stand-ins'
# native library and key stores.
# Usage: build/resources.sh <framework-res.apk> [<JDK home>]
set -euo pipefail
cd "$(dirname "$0")/.."
fw=$1
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools $t/tmp $t/generated-sources/r

# 1. AARs: classes onto the class path, resources patched for aapt1.
res_args=() ; pkgs=(com.velsavan.tracking com.brilano.thirdparty)
rm -rf $t/aar && mkdir -p $t/aar
for aar in $t/aars/*/*.aar; do
  name=$(basename "$aar" .aar); d=$t/aar/$name
  unzip -q -o "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d $t/classes -x 'META-INF/*' 2>/dev/null
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d $t/classes -x 'META-INF/*' 2>/dev/null; done
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -print0 | xargs -0 -r perl -0pi -e '
      s/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
      s/(<attr)\s+format="[^"]*"(\s+name="android:[^"]*")/$1$2/g;
      s/(<attr\s+name="android:[^"]*")\s+format="[^"]*"/$1/g;
      s/"\@id\//"\@+id\//g if $ARGV =~ m{/(layout|xml)[^/]*/};'
    res_args+=(-S "$d/res")
  fi
done

# 2. One aapt call. The app's own R files are committed (ids pinned by res/values/public.xml),
#    so the app package is left out of the generated ones.
rm -rf $t/generated-sources/r && mkdir -p $t/generated-sources/r
aapt package -f -m --no-crunch --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -A src/main/assets -I "$fw" -J $t/generated-sources/r -F $t/resources.ap_ \
  --custom-package com.velsavan.core --extra-packages "$(IFS=:; echo "${pkgs[*]}")"

# 3. Robolectric finds the app through this file.
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.ralrilia.cooking.madness
PROPS

# 4. The game's native library stand-in, named by the manifest's android.app.lib_name.
lib=$(sed -n 's/.*"android.app.lib_name" *android:value="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)
jdk=${2:-${JAVA_HOME:-}}
mkdir -p $t/native
gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o $t/native/lib$lib.so stubs/native/natives.c

# 5. Key and trust store of the HTTPS stand-in (stubs/server): one self-signed certificate naming
#    every host of stubs/hosts; made again when the hosts change. The trust store goes to the test
#    JVM and the start only (javax.net.ssl.trustStore).
ks=$t/stubs/server.p12
if [ stubs/hosts -nt $ks ]; then
  rm -rf $t/stubs && mkdir -p $t/stubs
  san=$(awk '$1 !~ /^#/ && $2 != "localhost" && NF > 1 { printf "%sdns:%s", (n++ ? "," : ""), $2 }' stubs/hosts)
  keytool -genkeypair -keystore $ks -storetype PKCS12 -storepass changeit -alias server -keyalg RSA -keysize 2048 \
    -validity 3650 -dname CN=stand-in -ext "SAN=$san" 2>/dev/null
  keytool -exportcert -keystore $ks -storepass changeit -alias server -file $t/stubs/server.crt 2>/dev/null
  keytool -importcert -noprompt -keystore $t/stubs/truststore.p12 -storetype PKCS12 -storepass changeit \
    -alias server -file $t/stubs/server.crt 2>/dev/null
fi
