package app.machine.model;

public class UpdateAction {
    private String machineId;
    private String packageName = "";
    private String platformModel;
    private String platformSn;
    private String upgradeNo = "";
    private int upgradeStatus;
    private int versionCode;
    private String versionName;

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

    public String getUpgradeNo() {
        return this.upgradeNo;
    }

    public int getUpgradeStatus() {
        return this.upgradeStatus;
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getVersionName() {
        return this.versionName;
    }

    public void setMachineId(String str) {
        this.machineId = str;
    }

    public void setPackageName(String str) {
        this.packageName = str;
    }

    public void setPlatformModel(String str) {
        this.platformModel = str;
    }

    public void setPlatformSn(String str) {
        this.platformSn = str;
    }

    public void setUpgradeNo(String str) {
        this.upgradeNo = str;
    }

    public void setUpgradeStatus(int i) {
        this.upgradeStatus = i;
    }

    public void setVersionCode(int i) {
        this.versionCode = i;
    }

    public void setVersionName(String str) {
        this.versionName = str;
    }

    @Override
    public String toString() {
        return "UpdateAction{machineId='" + this.machineId + '\'' + ", platformModel='" + this.platformModel + '\'' + ", platformSn='" + this.platformSn + '\'' + ", upgradeNo='" + this.upgradeNo + '\'' + ", upgradeStauts=" + this.upgradeStatus + ", packageName='" + this.packageName + '\'' + ", versionName='" + this.versionName + '\'' + ", versionCode=" + this.versionCode + '}';
    }
}
