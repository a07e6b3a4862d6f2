/*
 * Plain data holder for one program on a machine: the machine and platform identifiers,
 * programName, packageName, versionCode and versionName, two integer codes (authType, systemType)
 * and the free-text flag and remark.
 */
package app.machine.model;

public class MachineProgramInfo {
    /**
     * With no initializer, this starts at 0 by Java default, unlike versionCode.
     */
    private int authType;
    private String flag = null;
    private String machineId = null;
    private String packageName = null;
    private String platformModel = null;
    private String platformSn = null;
    private String programName = null;
    private String remark = null;
    /**
     * Has a setter but no getter, so its value can be read back only through toString.
     */
    private int systemType;
    /**
     * Starts at -1, so an unset code can be told apart from a real code of 0.
     */
    private int versionCode = -1;
    private String versionName = null;

    public int getAuthType() {
        return this.authType;
    }

    public String getFlag() {
        return this.flag;
    }

    public String getMachineId() {
        return this.machineId;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getPlatformModel() {
        return this.platformModel;
    }

    public String getPlatformSn() {
        return this.platformSn;
    }

    public String getProgramName() {
        return this.programName;
    }

    public String getRemark() {
        return this.remark;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setAuthType(int authType) {
        this.authType = authType;
    }

    public void setFlag(String flag) {
        this.flag = flag;
    }

    public void setMachineId(String machineId) {
        this.machineId = machineId;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setPlatformModel(String platformModel) {
        this.platformModel = platformModel;
    }

    public void setPlatformSn(String platformSn) {
        this.platformSn = platformSn;
    }

    public void setProgramName(String programName) {
        this.programName = programName;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public void setSystemType(int systemType) {
        this.systemType = systemType;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        // Includes systemType, which is the only way to read it back from this class.
        return "MachineProgramInfo{machineId='" + this.machineId + '\'' + ", platformModel='" + this.platformModel + '\'' + ", platformSn='" + this.platformSn + '\'' + ", programName='" + this.programName + '\'' + ", packageName='" + this.packageName + '\'' + ", versionCode=" + this.versionCode + ", versionName='" + this.versionName + '\'' + ", authType=" + this.authType + ", systemType=" + this.systemType + ", flag='" + this.flag + '\'' + ", remark='" + this.remark + '\'' + '}';
    }
}
