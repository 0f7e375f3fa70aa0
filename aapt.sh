#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that the dependency plugin copied to
# target/aar (and target/aar-test), puts their classes on the class path and runs aapt once over
# the app's resources and theirs, which writes each package's R and target/resources.ap_.
set -euo pipefail
cd "$(dirname "$0")"
res=() packages=()
for scope in aar:classes aar-test:test-classes; do
    dir=target/${scope%%:*} classes=target/${scope#*:}
    mkdir -p "$classes"
    for aar in "$dir"/*.aar; do
        [ -e "$aar" ] || continue
        out=${aar%.aar}
        rm -rf "$out" && mkdir -p "$out"
        (cd "$out" && jar xf ../"${aar##*/}")
        [ -f "$out/classes.jar" ] && (cd "$classes" && jar xf "../../$out/classes.jar")
        [ "$scope" = aar:classes ] || continue
        [ -d "$out/res" ] && res+=(-S "$out/res")
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml" | head -n 1)")
    done
done
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J target/generated-sources/r -F target/resources.ap_
