#!/bin/sh
# Stand-in PTT server: generates (once; the output is checked in) the certificates the app trusts
# and the key the stand-in server (stubs/server/java) signs its server_challenge with.
#   src/main/assets/certs/standin_system_ca_signing.pem  root: the "System CA Signing CA" the app
#                                                        checks its built-in system CA against
#   src/main/assets/certs/standin_system_ca.pem          the built-in system's CA, signed by the
#                                                        root above; the radio face shows its CN
#                                                        less "System Root CA": "PTT Stand-in"
#   stubs/server/identity/challenge.key, challenge.pem   the server's leaf key, and its certificate
#                                                        (issued by the system CA) + that CA
#   stubs/server/untrusted-identity/...                  the same for a self-signed leaf that no
#                                                        bundled root vouches for (tests)
# All are valid from 2020 to 2049. Run from the project directory: sh stubs/server/gen-identity.sh
set -eu
certs=src/main/assets/certs
tmp=$(mktemp -d)
trap 'rm -rf "$tmp"' EXIT
mkdir -p "$certs" stubs/server/identity stubs/server/untrusted-identity
: > "$tmp/index.txt"
cat > "$tmp/ca.cnf" <<EOF
[ca]
default_ca = standin
[standin]
database = $tmp/index.txt
new_certs_dir = $tmp
default_md = sha256
serial = $tmp/serial
policy = any
unique_subject = no
[any]
organizationName = optional
commonName = supplied
[ca_cert]
basicConstraints = critical,CA:TRUE
keyUsage = critical,keyCertSign,cRLSign
[leaf_cert]
basicConstraints = critical,CA:FALSE
keyUsage = critical,digitalSignature
EOF

# issue KEY SUBJECT EXTENSIONS OUT [ISSUER_CERT ISSUER_KEY]: self-signed without an issuer
issue() {
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$1" 2>/dev/null
  openssl req -new -key "$1" -subj "$2" -out "$tmp/req.csr"
  if [ $# -gt 4 ]; then signer="-cert $5 -keyfile $6"; else signer="-selfsign -keyfile $1"; fi
  # shellcheck disable=SC2086
  openssl ca -batch -notext -rand_serial -config "$tmp/ca.cnf" $signer -in "$tmp/req.csr" \
    -startdate 20200101000000Z -enddate 20491231235959Z -extensions "$3" -out "$4" 2>/dev/null
}

issue "$tmp/signing.key" "/O=PTT Stand-in/CN=PTT Stand-in System CA Signing CA" ca_cert \
  "$certs/standin_system_ca_signing.pem"
issue "$tmp/system.key" "/O=PTT Stand-in/CN=PTT Stand-in System Root CA" ca_cert \
  "$certs/standin_system_ca.pem" "$certs/standin_system_ca_signing.pem" "$tmp/signing.key"
issue stubs/server/identity/challenge.key "/O=PTT Stand-in/CN=PTT Stand-in Server" leaf_cert \
  "$tmp/leaf.pem" "$certs/standin_system_ca.pem" "$tmp/system.key"
cat "$tmp/leaf.pem" "$certs/standin_system_ca.pem" > stubs/server/identity/challenge.pem
issue stubs/server/untrusted-identity/challenge.key "/O=Elsewhere/CN=Unvouched Server" leaf_cert \
  stubs/server/untrusted-identity/challenge.pem
