/*
 * Plain data holder for a machine's identity (machineId, platformModel, platformSn,
 * platformVersionName) plus a free-form key-value map, with getters, setters and a debug toString.
 * Nothing here validates the values.
 */
package app.machine.model;

import java.util.Map;

public class MachineConfig {
    /**
     * Unlike the string fields, the map starts null. getKvMap returns the same map object that was
     * set, so every holder of it sees later changes.
     */
    private Map<String, Object> kvMap;
    /**
     * The string fields start as empty strings, so their getters return "" rather than null unless
     * null is set explicitly.
     */
    private String machineId = "";
    private String platformModel = "";
    private String platformSn = "";
    private String platformVersionName = "";

    public Map<String, Object> getKvMap() {
        return this.kvMap;
    }

    public String getMachineId() {
        return this.machineId;
    }

    public String getPlatformModel() {
        return this.platformModel;
    }

    public String getPlatformSn() {
        return this.platformSn;
    }

    public String getPlatformVersionName() {
        return this.platformVersionName;
    }

    public void setKvMap(Map<String, Object> kvMap) {
        this.kvMap = kvMap;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setPlatformModel(String platformModel) {
        this.platformModel = platformModel;
    }

    public void setPlatformSn(String platformSn) {
        this.platformSn = platformSn;
    }

    public void setPlatformVersionName(String platformVersionName) {
        this.platformVersionName = platformVersionName;
    }

    @Override
    public String toString() {
        // The map is printed through its own toString, and a null map prints as null.
        return "MachineConfig{machineId='" + this.machineId + '\'' + ", platformModel='" + this.platformModel + '\'' + ", platformSn='" + this.platformSn + '\'' + ", platformVersionName='" + this.platformVersionName + '\'' + ", kvMap=" + this.kvMap + '}';
    }
}
