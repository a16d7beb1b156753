/*
 * Builds the admob adapter info with the fixed adapter version "1.13.0" and the network SDK
 * version taken from amf.a().
 */
package com.yandex.mobile.ads.mediation.base;

public final class MediatedAdapterInfoProvider {

    private final amf sdkVersionProvider = new amf();

    public static MediatedAdapterInfo createAdapterInfo() {
        return new MediatedAdapterInfo.Builder()
                .setAdapterVersion("1.13.0")
                .setNetworkName("admob")
                .setNetworkSdkVersion(amf.a())
                .build();
    }
}
