package com.velvitix.crgame.example;

import android.net.Network;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetwork;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Robolectric's ShadowNetwork plus Network.getAllByName, which it lacks (the platform method calls a
 * resolver that a plain JVM has not): here the lookup goes to the JVM's own resolver.
 */
@Implements(Network.class)
public class ShadowNetworkDns extends ShadowNetwork {
    @Implementation
    protected InetAddress[] getAllByName(String host) throws UnknownHostException {
        return InetAddress.getAllByName(host);
    }
}
