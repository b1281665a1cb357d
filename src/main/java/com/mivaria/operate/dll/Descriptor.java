/*
 * Holds metadata for one implementation package: SDK name, version, artifact checksum and size,
 * package file name, implementation package and class, and workspace folder. create fills in only
 * the fields for the builtin OperateImpl. getImplApkPath joins the loader root, the workspace and
 * the file name. getImplClassName rebuilds the full class name from the package and class parts.
 */
package com.mivaria.operate.dll;

import com.mivaria.operate.impl.OperateImpl;
import com.mivaria.operate.support.persist.SdkFileIO;

class Descriptor {
    public String sdk;
    public String versionName;
    public int versionCode;
    public String createdAt;
    public String artMd5;
    public long artSize;
    public String implApkName;
    public String implPkg;
    public String implClass;
    public String workspace;

    public Descriptor() {
    }

    /**
     * Describes the builtin implementation. implPkg is "com.mivaria.operate.impl.OperateImpl" with
     * "OperateImpl" and the dot before it removed, giving "com.mivaria.operate.impl".
     */
    public static Descriptor create() {
        Descriptor self = new Descriptor();
        self.sdk = "operate";
        self.versionName = "1.11.1";
        self.versionCode = 602;
        String fqn = OperateImpl.class.getName();
        self.implClass = OperateImpl.class.getSimpleName();
        self.implPkg = fqn.substring(0, fqn.lastIndexOf(self.implClass) - 1);
        return self;
    }

    /**
     * The path is built from DLLLoader's root, this descriptor's workspace and the file name. The
     * builtin descriptor leaves workspace and implApkName unset.
     */
    public String getImplApkPath() {
        String rootPath = DLLLoader.getRootPath();
        return SdkFileIO.join(rootPath, this.workspace, this.implApkName);
    }

    public String getImplClassName() {
        // Rebuilds the full name split in create, for example "com.mivaria.operate.impl" + "." +
        // "OperateImpl".
        return this.implPkg + "." + this.implClass;
    }

    @Override
    public String toString() {
        // Includes the computed package path, so converting a descriptor to text also queries
        // DLLLoader's root path.
        return "Descriptor{" +
                "sdk='" + this.sdk + '\'' +
                ", versionName='" + this.versionName + '\'' +
                ", versionCode=" + this.versionCode +
                ", createdAt='" + this.createdAt + '\'' +
                ", artMd5='" + this.artMd5 + '\'' +
                ", artSize=" + this.artSize +
                ", implApk='" + this.implApkName + '\'' +
                ", implPkg='" + this.implPkg + '\'' +
                ", implClass='" + this.implClass + '\'' +
                ", workspace='" + this.workspace + '\'' +
                ", implApkAbsPath='" + this.getImplApkPath() + '\'' +
                '}';
    }
}
