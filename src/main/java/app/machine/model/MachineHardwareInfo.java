/*
 * Plain data holder for a machine's hardware and platform description: machine and platform
 * identifiers, camera and chip fields, networkModuleType, iccid, imei, platform version fields and
 * the free-text flag, remark and extend. Only some fields have setters. cameraSn,
 * cameraSoftVersion, chipSn, chipType, extend, flag, remark and platformVersion are read-only in
 * this class, so through its own methods they keep their initial values.
 */
package app.machine.model;

public class MachineHardwareInfo {
    private String cameraSn = null;
    private String cameraSoftVersion = null;
    private String chipSn = null;
    private String chipType = null;
    private String extend = null;
    private String flag = null;
    private String iccid = null;
    private String imei = null;
    private String machineId = null;
    /**
     * Has no initializer, but as an object field it still starts null like the fields around it.
     */
    private String networkModuleType;
    private String platformModel = null;
    private String platformName = null;
    private String platformSn = null;
    /**
     * Starts at -1, not 0, and has no setter here, so anything reading getPlatformVersion must
     * expect -1.
     */
    private int platformVersion = -1;
    private String platformVersionName = null;
    private String platformVersionNameInternal = null;
    private String remark = null;

    public String getCameraSn() {
        return this.cameraSn;
    }

    public String getCameraSoftVersion() {
        return this.cameraSoftVersion;
    }

    public String getChipSn() {
        return this.chipSn;
    }

    public String getChipType() {
        return this.chipType;
    }

    public String getExtend() {
        return this.extend;
    }

    public String getFlag() {
        return this.flag;
    }

    public String getIccid() {
        return this.iccid;
    }

    public String getImei() {
        return this.imei;
    }

    public String getMachineId() {
        return this.machineId;
    }

    public String getNetworkModuleType() {
        return this.networkModuleType;
    }

    public String getPlatformModel() {
        return this.platformModel;
    }

    public String getPlatformName() {
        return this.platformName;
    }

    public String getPlatformSn() {
        return this.platformSn;
    }

    /**
     * Returns -1 when the field was never assigned.
     */
    public int getPlatformVersion() {
        return this.platformVersion;
    }

    public String getPlatformVersionName() {
        return this.platformVersionName;
    }

    public String getPlatformVersionNameInternal() {
        return this.platformVersionNameInternal;
    }

    public String getRemark() {
        return this.remark;
    }

    public void setIccid(String iccid) {
        this.iccid = iccid;
    }

    public void setImei(String imei) {
        this.imei = imei;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setNetworkModuleType(String networkModuleType) {
        this.networkModuleType = networkModuleType;
    }

    public void setPlatformModel(String platformModel) {
        this.platformModel = platformModel;
    }

    public void setPlatformName(String platformName) {
        this.platformName = platformName;
    }

    public void setPlatformSn(String platformSn) {
        this.platformSn = platformSn;
    }

    public void setPlatformVersionName(String platformVersionName) {
        this.platformVersionName = platformVersionName;
    }

    public void setPlatformVersionNameInternal(String platformVersionNameInternal) {
        this.platformVersionNameInternal = platformVersionNameInternal;
    }

    @Override
    public String toString() {
        // Each null string field prints inside quotes, for example cameraSn='null', so in this
        // output a null looks the same as the literal text null. The fields are printed in a
        // different order from their declarations.
        return "MachineHardwareInfo{machineId='" + this.machineId + '\'' + ", platformModel='" + this.platformModel + '\'' + ", platformSn='" + this.platformSn + '\'' + ", platformName='" + this.platformName + '\'' + ", platformVersionName='" + this.platformVersionName + '\'' + ", platformVersionNameInternal='" + this.platformVersionNameInternal + '\'' + ", platformVersion=" + this.platformVersion + ", cameraSn='" + this.cameraSn + '\'' + ", cameraSoftVersion='" + this.cameraSoftVersion + '\'' + ", chipType='" + this.chipType + '\'' + ", chipSn='" + this.chipSn + '\'' + ", networkModuleType='" + this.networkModuleType + '\'' + ", iccid='" + this.iccid + '\'' + ", imei='" + this.imei + '\'' + ", flag='" + this.flag + '\'' + ", remark='" + this.remark + '\'' + ", extend='" + this.extend + '\'' + '}';
    }
}
