#!/bin/bash
# Stand-in for the smart card: a small test CA (openssl) and a SoftHSM2 token (Debian's softhsm2,
# a real PKCS#11 library) holding a signing and an encryption key pair with their certificates.
# Everything is made anew in stubs/card/out: softhsm2.conf (export SOFTHSM2_CONF to it), the
# token, the CA (ca.pem, ca.key), the certificates and the CA's CRL moica.crl, on which the
# certificate revoked.pem stands. Token label TESTCARD, user PIN 123456, SO PIN 12345678.
# The card certificates carry the GPKI subject attributes that tw.com.norvato.CertUtil reads, in
# the Subject Directory Attributes extension: agency cards (sign, encrypt, revoked) and a natural
# person's card (person.pem, not on the token).
# "make-card.sh serve" (re)starts the OCSP responder (openssl ocsp) on 127.0.0.1:18089.
# "make-card.sh use NAME" puts the key pair NAME (sign, revoked or person) in the card's signing
# slot (CKA_ID 01), as if another card were inserted.
set -e
cd "$(dirname "$0")"
OUT="$PWD/out"
LIB=/usr/lib/softhsm/libsofthsm2.so
if [ "$1" = use ]; then
  export SOFTHSM2_CONF="$OUT/softhsm2.conf"
  for type in cert privkey pubkey; do
    pkcs11-tool --module $LIB --token-label TESTCARD --login --pin 123456 --delete-object --type $type --id 01 >/dev/null 2>&1
  done
  softhsm2-util --import "$OUT/$2.p8" --token TESTCARD --label sign --id 01 --pin 123456 >/dev/null
  pkcs11-tool --module $LIB --token-label TESTCARD --login --pin 123456 --write-object "$OUT/$2.der" --type cert --id 01 \
    --label sign >/dev/null
  exit 0
fi
if [ "$1" = serve ]; then
  [ -f "$OUT/ocsp.pid" ] && kill "$(cat "$OUT/ocsp.pid")" 2>/dev/null || true
  openssl ocsp -index "$OUT/ca/index.txt" -port 18089 -rsigner "$OUT/ca.pem" -rkey "$OUT/ca.key" \
    -CA "$OUT/ca.pem" -ignore_err >"$OUT/ocsp.log" 2>&1 &
  echo $! > "$OUT/ocsp.pid"; echo "OCSP responder on 127.0.0.1:18089"; exit 0
fi
[ -f "$OUT/ocsp.pid" ] && kill "$(cat "$OUT/ocsp.pid")" 2>/dev/null || true
rm -rf "$OUT"; mkdir -p "$OUT/tokens" "$OUT/ca/newcerts"; cd "$OUT"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\nlog.level = ERROR\n' "$OUT" > softhsm2.conf
export SOFTHSM2_CONF="$OUT/softhsm2.conf"

touch ca/index.txt; echo 1001 > ca/serial; echo 1001 > ca/crlnumber
cat > ca.cnf <<CNF
[ca]
default_ca = test_ca
[test_ca]
dir = $OUT/ca
database = \$dir/index.txt
new_certs_dir = \$dir/newcerts
serial = \$dir/serial
crlnumber = \$dir/crlnumber
certificate = $OUT/ca.pem
private_key = $OUT/ca.key
default_md = sha256
default_days = 730
default_crl_days = 30
crl_extensions = crl_ext
policy = any
copy_extensions = none
unique_subject = no
[any]
countryName = optional
organizationName = optional
commonName = supplied
serialNumber = optional
[req]
distinguished_name = dn
[dn]
[ca_ext]
basicConstraints = critical,CA:true
keyUsage = critical,keyCertSign,cRLSign
subjectKeyIdentifier = hash
[card]
basicConstraints = CA:false
authorityKeyIdentifier = keyid
crlDistributionPoints = URI:http://127.0.0.1:18088/moica.crl
authorityInfoAccess = caIssuers;URI:http://127.0.0.1:18088/ca.crt,OCSP;URI:http://127.0.0.1:18089
subjectDirectoryAttributes = ASN1:SEQUENCE:sda
[sign]
keyUsage = critical,digitalSignature,nonRepudiation
[encrypt]
keyUsage = critical,keyEncipherment,dataEncipherment
[crl_ext]
authorityKeyIdentifier = keyid
freshestCRL = URI:http://127.0.0.1:18088/moica-delta.crl
[sda]
subjectTypeOID = SEQUENCE:a1
subjectType = SEQUENCE:a2
cardType = SEQUENCE:a3
certType = SEQUENCE:a4
enterpriseId = SEQUENCE:a5
orgOID = SEQUENCE:a6
[a1]
type = OID:2.16.886.1.100.2.1
values = SET:v1
[v1]
v = OID:\${ENV::SUBJECT_TYPE_OID}
[a2]
type = OID:2.16.886.1.100.2.2
values = SET:v2
[v2]
v = FORMAT:UTF8,UTF8:\${ENV::SUBJECT_TYPE}
[a3]
type = OID:2.16.886.1.100.2.3
values = SET:v3
[v3]
v = FORMAT:UTF8,UTF8:\${ENV::CARD_TYPE}
[a4]
type = OID:2.16.886.1.100.2.4
values = SET:v4
[v4]
v = FORMAT:UTF8,UTF8:\${ENV::CERT_TYPE}
[a5]
type = OID:2.16.886.1.100.2.5
values = SET:v5
[v5]
v = FORMAT:UTF8,UTF8:\${ENV::ENTERPRISE_ID}
[a6]
type = OID:2.16.886.1.100.2.6
values = SET:v6
[v6]
v = OID:\${ENV::ORG_OID}
CNF
export SUBJECT_TYPE_OID=2.16.886.1.100.3.2.1.1 SUBJECT_TYPE=政府機關 CARD_TYPE=正卡 CERT_TYPE=機關憑證 \
  ENTERPRISE_ID=00000001 ORG_OID=2.16.886.101.20003.20065

openssl req -x509 -new -newkey rsa:2048 -nodes -keyout ca.key -out ca.pem -days 3650 \
  -subj "/C=TW/O=Test CA Org/CN=Test Card CA" -config ca.cnf -extensions ca_ext 2>/dev/null
# $1 name, $2 subject, $3 extension section
issue() {
  openssl genpkey -algorithm RSA -pkeyopt rsa_keygen_bits:2048 -out "$1.key" 2>/dev/null
  openssl req -new -key "$1.key" -subj "$2" -out "$1.csr" -config ca.cnf 2>/dev/null
  cat ca.cnf > "$1.cnf"; printf '[ext]\n' >> "$1.cnf"
  sed -n '/^\[card\]/,/^\[sign\]/p' ca.cnf | sed '1d;$d' >> "$1.cnf"
  sed -n "/^\[$3\]/,/^\[/p" ca.cnf | sed '1d' | grep -v '^\[' >> "$1.cnf"
  openssl ca -batch -config "$1.cnf" -extensions ext -in "$1.csr" -out "$1.pem" -notext 2>/dev/null
  openssl x509 -in "$1.pem" -outform DER -out "$1.der"
  openssl pkcs8 -topk8 -nocrypt -in "$1.key" -out "$1.p8"
}
SUBJ="/C=TW/O=Test Agency/CN=Test Person/serialNumber=0000000112831"
issue sign "$SUBJ" sign
issue encrypt "$SUBJ" encrypt
issue revoked "/C=TW/O=Test Agency/CN=Revoked Person" sign
SUBJECT_TYPE_OID=2.16.886.1.100.3.1.1 SUBJECT_TYPE=自然人 CERT_TYPE=自然人憑證 \
  issue person "/C=TW/CN=Test Citizen/serialNumber=0000000158423" sign
openssl ca -config ca.cnf -revoke revoked.pem -crl_reason keyCompromise 2>/dev/null
openssl ca -config ca.cnf -gencrl -out moica.pem 2>/dev/null
openssl crl -in moica.pem -outform DER -out moica.crl
openssl x509 -in ca.pem -outform DER -out ca.crt
# a self-made certificate, issued by no trusted CA
openssl req -x509 -new -newkey rsa:2048 -nodes -keyout self.key -out self.pem -days 3650 -subj "/C=TW/O=Test Agency/CN=Self Made" 2>/dev/null
openssl pkcs8 -topk8 -nocrypt -in self.key -out self.p8
# the trust store of the component's signature checks (javax.net.ssl.trustStore)
keytool -importcert -noprompt -alias testca -file ca.pem -keystore trust.p12 -storetype PKCS12 -storepass changeit >/dev/null 2>&1

softhsm2-util --init-token --free --label TESTCARD --pin 123456 --so-pin 12345678 >/dev/null
for n in sign:01 encrypt:02; do
  name=${n%%:*}; id=${n##*:}
  softhsm2-util --import "$name.p8" --token TESTCARD --label "$name" --id "$id" --pin 123456 >/dev/null
  pkcs11-tool --module "$LIB" --token-label TESTCARD --login --pin 123456 \
    --write-object "$name.der" --type cert --id "$id" --label "$name" >/dev/null
done
echo "test card ready: SOFTHSM2_CONF=$SOFTHSM2_CONF"
