#!/usr/bin/env bash
# Android part of the Maven build: puts the AARs' classes on the class paths,
# links the resources with Debian's aapt into R classes and a resource package for Robolectric,
# and makes the stub server's certificate and hosts file.
set -euo pipefail
target=$1 address=${2:-127.0.0.1}
out=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$out" "$target/classes" "$target/test-classes" "$target/generated-sources/r"

unpack() { # unpack AAR into-dir
  local aar=$1 into=$2 keep
  keep=$out/aar/$(basename "$aar" .aar)
  [ -f "$keep/.done" ] && [ -f "$into/.aar-$(basename "$aar")" ] && return
  rm -rf "$keep" && mkdir -p "$keep/jars"
  unzip -qo "$aar" 'classes.jar' 'libs/*.jar' 'res/*' AndroidManifest.xml R.txt -d "$keep" 2>/dev/null || true
  for jar in "$keep"/classes.jar "$keep"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qqo "$jar" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/MANIFEST.MF' -d "$into" 2>/dev/null || [ $? -eq 11 ]
  done
  if [ -d "$keep/res" ]; then # aapt v1 knows neither android:lStar nor aapt2's <id name=".."/>
    grep -rlE 'lStar|<id name=' "$keep/res" | xargs -r sed -i -E \
      -e 's/ android:lStar="[^"]*"//g' -e '/<attr name="android:lStar"\/>/d' \
      -e 's/<id name="([^"]*)"\s*\/>/<item type="id" name="\1"\/>/g' || true
  fi
  touch "$keep/.done" "$into/.aar-$(basename "$aar")"
}

compile_aars=$(tr ':' '\n' < "$target/aar-compile.txt")
for aar in $compile_aars; do unpack "$aar" "$target/classes"; done
for aar in $(tr ':' '\n' < "$target/aar-test.txt"); do
  grep -qxF "$aar" <<< "$compile_aars" || unpack "$aar" "$target/test-classes"
done

res=() packages=()
for aar in $compile_aars; do
  keep=$out/aar/$(basename "$aar" .aar)
  [ -d "$keep/res" ] && res+=(-S "$keep/res")
  if [ -s "$keep/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$keep/AndroidManifest.xml" | head -n 1)")
  fi
done
rm -rf "$out/R" && mkdir -p "$out/R"
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I "$framework" -J "$out/R" --extra-packages "$(IFS=:; echo "${packages[*]}")" -F "$out/resources.ap_"

# The committed R.java stays the app's R; aapt's must give each of its fields the same id (values/public.xml).
generated=$out/R/com/elremex/android/R.java
fields() { tr -d ' ;' < "$1" | sed -n 's/^publicstatic\(final\)\{0,1\}int\([A-Za-z0-9_]*\)=\(0x[0-9a-f]*\)$/\2=\3/p' | sort -u; }
drift=$(comm -23 <(fields src/main/java/com/elremex/android/R.java) <(fields "$generated"))
[ -z "$drift" ] || { echo "R.java drifted from the resources: $drift" >&2; exit 1; }
rm "$generated"
rm -rf "$target/generated-sources/r" && cp -r "$out/R" "$target/generated-sources/r"

bash stubs/make-host.sh "$target/stub-host" "$address"
