#!/usr/bin/env bash
# Compiles src/main/res with Debian's aapt so that every resource keeps the id that R.java gives it,
# and tells Robolectric where the compiled resources are (com/android/tools/test_config.properties).
set -euo pipefail
top=$(cd "$(dirname "$0")/.." && pwd)
main=$top/src/main
out=${OUT:-$top/target}
rjava=$main/java/com/rallerex/dumptruck/app/R.java
res=$out/res
rm -rf "$res" && mkdir -p "$res" "$out/test-classes/com/android/tools"
cp -r "$main/res/." "$res/"
mkdir -p "$res/values"

# Names defined: files under res/TYPE*/ and named entries in res/values*/.
defined=$(
  for d in "$res"/*/; do
    t=$(basename "$d"); t=${t%%-*}
    [ "$t" = values ] && continue
    for f in "$d"*; do [ -f "$f" ] && b=$(basename "$f") && echo "$t ${b%%.*}"; done
  done
  cat "$res"/values*/*.xml 2>/dev/null | tr '\n' ' ' | grep -oE '<(string|color|dimen|integer|style|drawable|item type="[a-z]+")[^>]* name="[^"]+"' |
    sed -E 's/<item type="([a-z]+)"[^>]* name="([^"]+)"/\1 \2/; s/<([a-z]+)[^>]* name="([^"]+)"/\1 \2/'
)
defined=$(echo "$defined" | sort -u)

# ids.xml defines every id of R.java; public.xml pins each defined resource to R.java's number.
awk -v defined="$defined" '
  BEGIN { n = split(defined, l, "\n")
    for (i = 1; i <= n; i++) { split(l[i], p, " "); r = p[2]; gsub(/\./, "_", r); have[p[1] " " r] = p[2] } }
  /static final class/ { t = $5 }
  /static final int/ { name = $5; id = $7; sub(/;/, "", id)
    if (t == "id") ids = ids "  <item type=\"id\" name=\"" name "\"/>\n"
    if (t == "id" || (t " " name) in have) {
      rn = t == "id" ? name : have[t " " name]
      pub = pub sprintf("  <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", t, rn, id)
    }
  }
  END {
    printf "<resources>\n%s</resources>\n", ids > "'"$res"'/values/dt_ids.xml"
    printf "<resources>\n%s</resources>\n", pub > "'"$res"'/values/public.xml"
  }' "$rjava"

aapt package -f -M "$main/AndroidManifest.xml" -S "$res" -A "$main/assets" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$out/dumptruck.ap_"

cat > "$out/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$out/dumptruck.ap_
android_merged_manifest=$main/AndroidManifest.xml
android_merged_assets=$main/assets
android_custom_package=com.rallerex.dumptruck.app
EOF

# Robolectric's androidx.test:monitor comes as an AAR: its classes.jar goes on the test class path.
[ ! -f "$out/aar/monitor.aar" ] || (cd "$out/aar" && unzip -oq monitor.aar classes.jar)

# The stub servers' certificate for the account server's host names, and the hosts file that points
# those names at this machine (see stubs/StubServers.java).
st=$out/stub; mkdir -p "$st"
if [ ! -f "$st/truststore.p12" ]; then
  keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=api.vendor.example \
    -ext SAN=dns:api.vendor.example,dns:www.vendor.example -keystore "$st/keystore.p12" -storetype PKCS12 \
    -storepass changeit -keypass changeit >/dev/null 2>&1
  keytool -exportcert -alias stub -keystore "$st/keystore.p12" -storepass changeit -file "$st/stub.cer" >/dev/null 2>&1
  keytool -importcert -noprompt -alias stub -file "$st/stub.cer" -keystore "$st/truststore.p12" -storetype PKCS12 \
    -storepass changeit >/dev/null 2>&1
fi
printf '127.0.0.1 localhost api.vendor.example www.vendor.example\n' > "$st/hosts"
