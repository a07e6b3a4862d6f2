/*
 * Holds upgrade data for one machine: identity strings that start empty and a list of
 * UpgradeProgramInfo entries that starts null. The class declares no setters or constructor, and
 * only the list has a getter.
 */
package app.machine.model;

import java.util.List;

public class UpgradeInfo {
    private String machineId = "";
    private String platformModel = "";
    private String platformSn = "";
    private String platformVersionName = "";
    private List<UpgradeProgramInfo> upgradeProgramInfoList = null;

    /**
     * Returns null unless something has filled the field, so callers must check before iterating.
     */
    public List<UpgradeProgramInfo> getUpgradeProgramInfoList() {
        return this.upgradeProgramInfoList;
    }

    @Override
    public String toString() {
        return "UpgradeInfo{machineId='" + this.machineId + '\'' + ", platformModel='" + this.platformModel + '\'' + ", platformSn='" + this.platformSn + '\'' + ", platformVersionName='" + this.platformVersionName + '\'' + ", upgradeProgramInfoList=" + this.upgradeProgramInfoList + '}';
    }
}
