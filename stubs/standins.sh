#!/bin/bash
# Starts, in the background on 127.0.0.1, the stand-ins the component works with (after the
# build and stubs/card/make-card.sh): the card's OCSP responder (18089) and CA files (18088), the
# document server (18081, /tcqb), FTP (2121, user ftpuser/ftppd, home stubs/ftp-home), the push
# broker (61616) and the VA service (18090). "standins.sh stop" stops them.
cd "$(dirname "$0")/.."
PIDS=stubs/standins.pids
if [ -f $PIDS ]; then kill $(cat $PIDS) 2>/dev/null; rm -f $PIDS; fi
[ "$1" = stop ] && { [ -f stubs/card/out/ocsp.pid ] && kill "$(cat stubs/card/out/ocsp.pid)" 2>/dev/null; exit 0; }
bash stubs/card/make-card.sh serve
CP=stubs/target/classes:$(cat stubs/target/classpath.txt)
run() { java -cp "$CP" "$@" >> stubs/standins.log 2>&1 & echo $! >> $PIDS; }
run stubs.FolderServer 18088 stubs/card/out
run stubs.DocServer 18081 stubs/docserver/docserver.properties
run stubs.FtpStandIn 2121 ftpuser ftppd stubs/ftp-home
run stubs.Broker 61616
run stubs.VaServer 18090 VA_USER_PLACEHOLDER VA_PASSWORD_PLACEHOLDER stubs/card/out/ca.pem stubs/card/out/moica.crl
sleep 3; cat stubs/standins.log
