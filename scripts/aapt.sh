#!/usr/bin/env bash
# Unpacks the aar dependencies and packages the app's resources with Debian's aapt, as the Android
# Gradle plugin would: the app's res first, then Capacitor's, then each aar's.
# Usage: aapt.sh TARGET_DIR CAPACITOR_MAIN_DIR (run by Maven in generate-sources).
set -euo pipefail
target=$1 capacitor=$2
cd "$(dirname "$0")/.."
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/aar" "$target/generated-sources/r" "$target/test-aar-classes"
mkdir -p "$target/aar" "$target/classes" "$target/generated-sources/r" "$target/test-aar-classes"

# androidx.core's resources use android:lStar (API 31), which Debian's framework lacks: a tiny
# framework package declares it with its Android 15 id.
lstar=$target/aar/lstar
mkdir -p "$lstar/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' \
  > "$lstar/AndroidManifest.xml"
cat > "$lstar/res/values/lstar.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -I "$framework" -F "$lstar.apk"

res=(-S src/main/res -S "$capacitor/res")
packages=com.getcapacitor.android
for aar in "$target"/aars/*.aar; do
  dir=$target/aar/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
  done
  if [ -d "$dir/res" ]; then
    # aapt v1 rejects the <id name="..."/> shorthand in values files.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=:$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  fi
done
for aar in "$target"/test-aars/*.aar; do
  unzip -q -o "$aar" classes.jar -d "$target/aar/test"
  unzip -q -o "$target/aar/test/classes.jar" -d "$target/test-aar-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  -A "$capacitor/assets" -I "$framework" -I "$lstar.apk" \
  -J "$target/generated-sources/r" --extra-packages "$packages" -F "$target/bribelia.apk"
# The app's own R is src/main/java/be/bribelia/pos/R.java, with its ids pinned by public.xml.
rm -r "$target/generated-sources/r/be"
