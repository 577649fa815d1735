#!/usr/bin/env bash
# Starts the stand-in for the app's own server (server.py) on :80 and :443; safe to run again.
set -e
DIR="$(cd "$(dirname "$0")" && pwd)"
RUN="$DIR/.run"
mkdir -p "$RUN"
if [ ! -f "$RUN/truststore.jks" ]; then
  rm -f "$RUN/cert.pem" "$RUN/key.pem"
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj /CN=api.example \
    -addext "subjectAltName=DNS:api.example,DNS:tts-api.example,DNS:content-host.example,DNS:webgen.example" \
    -keyout "$RUN/key.pem" -out "$RUN/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias stand-in -file "$RUN/cert.pem" -keystore "$RUN/truststore.jks.tmp" \
    -storetype JKS -storepass changeit >/dev/null 2>&1
  mv "$RUN/truststore.jks.tmp" "$RUN/truststore.jks"
fi
echo "127.0.0.1 localhost api.example tts-api.example content-host.example webgen.example" > "$RUN/hosts"
up() { curl -s -o /dev/null --max-time 2 --cacert "$RUN/cert.pem" --resolve api.example:443:127.0.0.1 \
  https://api.example/api/auth/captcha-config; }
if up; then echo "stand-in server already running"; exit 0; fi
nohup python3 "$DIR/server.py" > "$RUN/server.log" 2>&1 < /dev/null &
echo $! > "$RUN/server.pid"
for _ in $(seq 50); do
  if up; then echo "stand-in server started (pid $(cat "$RUN/server.pid"))"; exit 0; fi
  sleep 0.2
done
echo "stand-in server did not answer; log:" >&2
tail -n 20 "$RUN/server.log" >&2
exit 1
