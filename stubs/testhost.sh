#!/bin/bash
# The project's own test host (root only): a network namespace "kdtest" at 10.231.0.2 that
# reaches this machine at 10.231.0.1, so a test can call the component from an address that is
# not the loopback. Rerunnable.
ip netns list | grep -q '^kdtest' && exit 0
ip netns add kdtest
ip link add kdh0 type veth peer name kdt0
ip link set kdt0 netns kdtest
ip addr add 10.231.0.1/30 dev kdh0
ip link set kdh0 up
ip netns exec kdtest ip addr add 10.231.0.2/30 dev kdt0
ip netns exec kdtest ip link set kdt0 up
ip netns exec kdtest ip link set lo up
