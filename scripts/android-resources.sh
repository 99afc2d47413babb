#!/usr/bin/env bash
# Build step (called by Maven in generate-sources): unpacks the AARs that copy-dependencies left in
# target/aars onto the class paths, compiles the app's, Capacitor's and the AARs' resources with
# Debian's aapt into target/app.apk, generates the R classes of the libraries, merges the assets
# and makes the stand-in server's certificate for app.callhub.example.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/gen $T/assets && mkdir -p $T/aar $T/gen $T/assets $T/classes $T/test-classes $T/lstar/res/values

res_args=(-S src/main/res -S $CAP/res)
packages=(com.getcapacitor.android)
for aar in $T/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$T/aar/$name
  unzip -qo "$aar" -d "$dir"
  # androidx.test's AARs, which Robolectric brings, belong on the test class path only.
  classes=$T/classes; [[ $name == monitor-* || $name == espresso-* ]] && classes=$T/test-classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$classes"
  done
  [[ $classes == $T/test-classes ]] && continue
  if [ -d "$dir/res" ]; then
    # aapt v1 does not know <id name="x"/> in values; <item type="id"/> means the same.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  # androidx.viewpager's R is kept by hand in src/main/java.
  if [ -s "$dir/R.txt" ] && [ "$pkg" != androidx.viewpager ]; then packages+=("$pkg"); fi
done

# framework-res is API 29; androidx.core declares android:lStar (API 31) and reads it.
cat > $T/lstar/AndroidManifest.xml <<'XML'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
XML
cat > $T/lstar/res/values/public.xml <<'XML'
<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x0101063b"/></resources>
XML
aapt package -f -x -M $T/lstar/AndroidManifest.xml -S $T/lstar/res -I $FRAMEWORK -F $T/lstar.apk

cp -r src/main/assets/. $T/assets/
cp $CAP/assets/native-bridge.js $T/assets/

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -A $T/assets \
  -I $FRAMEWORK -I $T/lstar.apk --extra-packages "$extra" -J $T/gen -F $T/app.apk
# The app's own R.java is the hand-written one.
rm -f $T/gen/email/vne/app/R.java

# The stand-in API server's key, and a trust store holding its certificate for the app's JVM.
if [ ! -f $T/stub-trust.p12 ]; then
  keytool -genkeypair -keystore $T/stub-server.p12 -storetype PKCS12 -storepass changeit -alias api \
    -keyalg RSA -keysize 2048 -validity 3650 -dname CN=app.callhub.example -ext SAN=dns:app.callhub.example
  keytool -exportcert -keystore $T/stub-server.p12 -storepass changeit -alias api -file $T/stub-api.cer
  keytool -importcert -noprompt -keystore $T/stub-trust.p12 -storetype PKCS12 -storepass changeit -alias api -file $T/stub-api.cer
fi
