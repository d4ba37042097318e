package com.milevia.aisc.bean;

/**
 * 设备可升级的版本
 */
public class VersionInfo {

    private String type;

    private String version;

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }
}
