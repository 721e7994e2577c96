#!/usr/bin/env bash
# Called by the Maven build (generate-sources): unpacks the AARs that Maven copied, puts their
# classes where javac, Kotlin and the tests find them, and links the app's and the libraries'
# resources with Debian's aapt into resources.ap_ and the R classes of every package.
set -euo pipefail
out=$1
top=$(cd "$(dirname "$0")/.." && pwd)
classes=$top/target/classes
testClasses=$top/target/test-classes
rm -rf "$out/x" "$out/res" "$out/gen"
mkdir -p "$out/x" "$out/res" "$out/gen" "$classes" "$testClasses"

unpack() { # aar, classes folder
  local d=$out/x/$(basename "$1" .aar)
  mkdir -p "$d"
  unzip -qo "$1" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$2"; fi
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d "$2"; fi
  done
}

packages=()
resArgs=()
for aar in "$out"/aar-main/*.aar; do
  name=$(basename "$aar" .aar)
  unpack "$aar" "$classes"
  d=$out/x/$name
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$pkg" ] && packages+=("$pkg")
  [ -d "$d/res" ] || continue
  # aapt 1 knows the framework up to API 29: folders for newer versions are left out, and the
  # forms it refuses are rewritten.
  mkdir -p "$out/res/$name"
  for f in "$d"/res/*; do
    if ! basename "$f" | grep -Eq -- '-v(3[1-9]|[4-9][0-9])($|-)'; then cp -r "$f" "$out/res/$name/"; fi
  done
  find "$out/res/$name" -name '*.xml' -path '*values*' -exec sed -i \
    -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\s*\/>/d' {} +
  resArgs+=(-S "$out/res/$name")
done
for aar in "$out"/aar-test/*.aar; do
  [ -f "$out/aar-main/$(basename "$aar")" ] || unpack "$aar" "$testClasses"
done

extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx com.pritelor.client | paste -sd: -)
aapt package -f -m --auto-add-overlay --non-constant-id \
  -I /usr/share/android-framework-res/framework-res.apk \
  -M "$top/src/main/AndroidManifest.xml" -S "$top/src/main/res" "${resArgs[@]}" \
  --extra-packages "$extra" -J "$out/gen" -F "$out/resources.ap_"
# The app's own R.java is the one in src/main/java.
rm -f "$out/gen/com/pritelor/client/R.java"
# core reads R.styleable.ColorStateListItem_android_lStar, whose attribute aapt 1 can't hold: it
# takes the index of the library's own lStar.
grep -rl 'ColorStateListItem_lStar' "$out/gen" | while read -r f; do
  sed -i 's/^\(\s*\)public static int ColorStateListItem_lStar = \([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar = \2;/' "$f"
done
