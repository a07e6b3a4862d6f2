package app.machine.model;

import java.util.Map;

public class MachineConfig {
    private Map<String, Object> kvMap;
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

    public void setKvMap(Map<String, Object> _kvMap) {
        this.kvMap = _kvMap;
    }

    public void setMachineId(String _machineId) {
        this.machineId = _machineId;
    }

    public void setPlatformModel(String _platformModel) {
        this.platformModel = _platformModel;
    }

    public void setPlatformSn(String _platformSn) {
        this.platformSn = _platformSn;
    }

    public void setPlatformVersionName(String _platformVersionName) {
        this.platformVersionName = _platformVersionName;
    }

    @Override
    public String toString() {
        return "MachineConfig{machineId='" + this.machineId + '\'' + ", platformModel='" + this.platformModel + '\'' + ", platformSn='" + this.platformSn + '\'' + ", platformVersionName='" + this.platformVersionName + '\'' + ", kvMap=" + this.kvMap + '}';
    }
}
