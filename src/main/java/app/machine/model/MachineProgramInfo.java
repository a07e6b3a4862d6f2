package app.machine.model;

public class MachineProgramInfo {
    private int authType;
    private String flag = null;
    private String machineId = null;
    private String packageName = null;
    private String platformModel = null;
    private String platformSn = null;
    private String programName = null;
    private String remark = null;
    private int systemType;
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

    public void setAuthType(int _authType) {
        this.authType = _authType;
    }

    public void setFlag(String _flag) {
        this.flag = _flag;
    }

    public void setMachineId(String _machineId) {
        this.machineId = _machineId;
    }

    public void setPackageName(String _packageName) {
        this.packageName = _packageName;
    }

    public void setPlatformModel(String _platformModel) {
        this.platformModel = _platformModel;
    }

    public void setPlatformSn(String _platformSn) {
        this.platformSn = _platformSn;
    }

    public void setProgramName(String _programName) {
        this.programName = _programName;
    }

    public void setRemark(String _remark) {
        this.remark = _remark;
    }

    public void setSystemType(int i) {
        this.systemType = i;
    }

    public void setVersionCode(int _versionCode) {
        this.versionCode = _versionCode;
    }

    public void setVersionName(String _versionName) {
        this.versionName = _versionName;
    }

    @Override
    public String toString() {
        return "MachineProgramInfo{machineId='" + this.machineId + '\'' + ", platformModel='" + this.platformModel + '\'' + ", platformSn='" + this.platformSn + '\'' + ", programName='" + this.programName + '\'' + ", packageName='" + this.packageName + '\'' + ", versionCode=" + this.versionCode + ", versionName='" + this.versionName + '\'' + ", authType=" + this.authType + ", systemType=" + this.systemType + ", flag='" + this.flag + '\'' + ", remark='" + this.remark + '\'' + '}';
    }
}
