#!/usr/bin/env bash
# Unpacks the AARs' classes onto the class paths and runs Debian's aapt on the app's and the AARs'
# resources: R.java for each package, and the resources apk that Robolectric reads.
set -euo pipefail
target=$1
out=$target/generated-sources/r
apk=$target/resources.ap_
mkdir -p "$target/classes" "$target/test-classes" "$out" "$target/aar-res"
stamp=$target/aapt.stamp
if [ -f "$stamp" ] && [ -z "$(find src/main/res src/main/assets src/main/AndroidManifest.xml "$target/aar" "$target/aar-test" -newer "$stamp" 2>/dev/null | head -1)" ]; then
  exit 0
fi
unpack() { # aar, classes folder
  local name dir
  name=$(basename "$1" .aar)
  dir=$target/aar-res/$name
  rm -rf "$dir"; mkdir -p "$dir"
  unzip -q -o "$1" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$2" -x 'META-INF/*' >/dev/null; fi
  for jar in "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$2" -x 'META-INF/*' >/dev/null; fi
  done
}
res_args=(-S src/main/res)
packages=()
for aar in "$target"/aar/*.aar; do
  unpack "$aar" "$target/classes"
  dir=$target/aar-res/$(basename "$aar" .aar)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
for aar in "$target"/aar-test/*.aar; do
  unpack "$aar" "$target/test-classes"
done
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk "${res_args[@]}" "${assets[@]}" \
  --extra-packages "$extra" -J "$out" -F "$apk"
touch "$stamp"
