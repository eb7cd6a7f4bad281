#!/usr/bin/env bash
# Part of the Maven build (generate-sources): takes classes.jar out of each AAR that the
# dependency plugin copied to target/aar into target/classes, makes each library's R class from
# its R.txt (distinct, non-final 0x7f ids), and the project's own R with Debian's aapt.
set -euo pipefail
gen=target/generated-sources/r
mkdir -p "$gen" target/classes
id=$((0x7f010000))
for aar in target/aar/*.aar; do
  tmp=$(mktemp -d)
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$tmp" 2>/dev/null || true
  [ -f "$tmp/classes.jar" ] && unzip -qo "$tmp/classes.jar" -d target/classes
  if [ -s "$tmp/R.txt" ]; then
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$tmp/AndroidManifest.xml" | head -n 1)
    mkdir -p "$gen/${pkg//.//}"
    awk -v pkg="$pkg" -v id="$id" '
      { if ($1 == "int[]") { v = $0; sub(/^[^{]*/, "", v); line = "int[] " $3 " = " v }
        else if ($2 == "styleable") line = "int " $3 " = " $4
        else line = sprintf("int %s = 0x%x", $3, id++)
        if (!($2 in body)) order[++n] = $2
        body[$2] = body[$2] "    public static " line ";\n" }
      END { print "package " pkg ";\npublic final class R {"
            for (i = 1; i <= n; i++) printf "  public static final class %s {\n%s  }\n", order[i], body[order[i]]
            print "}" }' "$tmp/R.txt" > "$gen/${pkg//.//}/R.java"
    id=$((id + $(wc -l < "$tmp/R.txt")))
  fi
  rm -rf "$tmp"
done
aapt package -f -m -M src/main/AndroidManifest.xml -S src/main/res -J "$gen" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages com.ralronia.flutter.vdoplayer
