package com.synerel.proxy;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;

/**
 * Stand-in for the system's TUN device, a Robolectric shadow of VpnService.Builder: keeps the chain
 * (the String forms throw NoSuchMethodError here) and hands out a temporary file as the TUN.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    @RealObject private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) { return builder; }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) { return builder; }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) { return builder; }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }
}
