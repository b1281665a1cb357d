package com.mivaria.operate.impl.provider;

import com.mivaria.operate.account.userinfo.PlatformUserInfoEntity;

/**
 * The platform profile of the logged-in user handed to the vending app; nulls before a login.
 */
public class ImplPlatformUserModel {
    private final PlatformUserInfoEntity info;

    public ImplPlatformUserModel(PlatformUserInfoEntity info) {
        this.info = info;
    }

    public String getAvatar() {
        return info == null ? null : info.getAvatar();
    }

    public String getEncryptMobile() {
        return info == null ? null : info.getEncryptMobile();
    }

    public String getMobile() {
        return info == null ? null : info.getMobile();
    }

    public String getNick() {
        return info == null ? null : info.getNick();
    }
}
