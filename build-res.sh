#!/bin/bash
# Run by the Maven build in target/: unpacks each .aar (classes.jar onto the classpath, res/ and
# manifest for aapt), then makes R and the resource package with Debian's aapt.
# Arguments: the project's folder, the framework-res.apk that aapt takes as -I.
set -e
base=$1
mkdir -p classes test-classes aar generated-sources/r
S=; P=
for f in aar-files/main/*.aar aar-files/test/*.aar; do
  n=$(basename "$f" .aar); d=aar/$n
  mkdir -p "$d"
  (cd "$d" && unzip -q -o "../../$f" classes.jar AndroidManifest.xml 'res/*' 2>/dev/null || true)
  case $f in aar-files/test/*) out=test-classes ;; *) out=classes ;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [ "$out" = classes ] || continue
  [ -d "$d/res" ] && S="$S -S $d/res"
  P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" $S --auto-add-overlay \
  -I "$2" -J generated-sources/r -F resources.ap_ --extra-packages "${P#:}"
