package com.mivaria.operate.impl.provider;

/**
 * The device as the impl sees it: cloud or not, its device JSON, and the vending app package the
 * game was run from ("" when none).
 */
public class ImplDeviceModel {
    private final boolean cloud;
    private final String device;
    public final String vendingPackage;

    public ImplDeviceModel(boolean cloud, String device, String vendingPackage) {
        this.cloud = cloud;
        this.device = device;
        this.vendingPackage = vendingPackage == null ? "" : vendingPackage;
    }

    public boolean isCloud() {
        return cloud;
    }

    public String getDevice() {
        return device;
    }
}
