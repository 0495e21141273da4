#!/usr/bin/env bash
# Turns the Android libraries (AARs) that Maven resolved into what the Kotlin/Java build and
# Robolectric can use: one jar of all their classes for the class path, and Debian's aapt run over
# the app's resources and theirs, giving the packaged resources and the libraries' R classes.
# Their classes go into the app's output folder, which is on every class path Maven builds.
# Usage: android-libs.sh <folder of .aar files> <work folder> <generated-sources folder> <classes folder>
set -euo pipefail
aars=$1 work=$2 gen=$3 classes=$4
framework=/usr/share/android-framework-res/framework-res.apk
libs=$work/libs

# The AARs change only with the pom, so they are unpacked once per set of AARs.
stamp=$(ls "$aars"/*.aar | sort | md5sum | cut -d' ' -f1)
if [ "$(cat "$work/stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$work" && mkdir -p "$libs" "$classes"
  for aar in "$aars"/*.aar; do
    lib=$libs/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$lib"
    for jar in "$lib"/classes.jar "$lib"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$classes"
    done
    [ -d "$lib/res" ] || continue
    # aapt v1 cannot read these library resources as they are written (see android-build-notes.md).
    rm -rf "$lib"/res/*-v3[1-9] "$lib"/res/*-v3[1-9]-*
    find "$lib/res" -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#"@id/#"@+id/#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  done
  echo "$stamp" > "$work/stamp"
fi

# The app's resources come first, so they win over a library's of the same name. APP_RES names
# another folder of them to check.
res_args=(-S "${APP_RES:-src/main/res}")
packages=()
for lib in "$libs"/*; do
  [ -d "$lib/res" ] && res_args+=(-S "$lib/res")
  if [ -f "$lib/R.txt" ] && [ -s "$lib/R.txt" ]; then
    packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$lib/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m -J "$gen" -M src/main/AndroidManifest.xml "${res_args[@]}" --auto-add-overlay \
  -I "$framework" -F "$work/resources.ap_" \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
# The app's own R is the one in src/main/java, whose ids public.xml pins.
rm -f "$gen/com/melrelin/hospital/R.java"
