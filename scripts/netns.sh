#!/usr/bin/env bash
# Makes the project's two test hosts, lantalk-a (10.77.0.1/24) and lantalk-b (10.77.0.2/24), joined
# by a veth pair, so that the engine's broadcasts never leave this machine. Runs again harmlessly.
# Needs root. Inside them, names resolve against 127.0.0.1 only, so no lookup leaves them either.
set -eu
for side in a b; do
    ip netns list | grep -qw "lantalk-$side" || ip netns add "lantalk-$side"
    mkdir -p "/etc/netns/lantalk-$side"
    echo "nameserver 127.0.0.1" > "/etc/netns/lantalk-$side/resolv.conf"
done
ip -n lantalk-a link show veth-a >/dev/null 2>&1 \
    || ip link add veth-a netns lantalk-a type veth peer name veth-b netns lantalk-b
ip -n lantalk-a addr replace 10.77.0.1/24 brd + dev veth-a
ip -n lantalk-b addr replace 10.77.0.2/24 brd + dev veth-b
for side in a b; do
    ip -n "lantalk-$side" link set lo up
    ip -n "lantalk-$side" link set "veth-$side" up
    ip -n "lantalk-$side" route replace default dev "veth-$side"
done
