/*
 * Mutable holder for three strings: softid, platformName and sysid. The constructor sets all three
 * at once, and each field has a getter and setter with no checks, so null or empty values are
 * stored as given.
 */
package com.elvilia.rest.bean;

public class CserverSign {
    private String softid;
    private String platformName;
    private String sysid;

    public CserverSign(String softid, String platformName, String sysid) {
        this.softid = softid;
        this.platformName = platformName;
        this.sysid = sysid;
    }

    public String getSoftid() {
        return softid;
    }

    public void setSoftid(String softid) {
        this.softid = softid;
    }

    public String getPlatformName() {
        return platformName;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public String getSysid() {
        return sysid;
    }

    public void setSysid(String sysid) {
        this.sysid = sysid;
    }

    @Override
    public String toString() {
        return "CserverSign{" +
                "softid='" + softid + '\'' +
                ", platformName='" + platformName + '\'' +
                ", sysid='" + sysid + '\'' +
                '}';
    }
}
