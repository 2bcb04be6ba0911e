#!/usr/bin/env bash
# Starts the gateway: the link monitor stand-in on 127.0.0.1:3457, then Felix from the
# felix-framework folder, with java.library.path at that folder, where libbundle.so lies.
cd "$(dirname "$0")/felix-framework" || exit 1
# The framework cache starts empty, as /tmp does at each boot of the device; the management
# bundle restores the plug-ins from their state files.
rm -rf /tmp/felix-cache
java ../LinkMonitor.java &
until (: < /dev/tcp/127.0.0.1/3457) 2>/dev/null; do sleep 0.2; done
exec java -Djava.library.path="$PWD" -jar bin/felix.jar
