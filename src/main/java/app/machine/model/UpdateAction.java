/*
 * Plain data holder that records an upgrade for one machine: machine and platform identifiers,
 * upgradeNo, an integer upgradeStatus, and the packageName, versionName and versionCode involved.
 * packageName and upgradeNo start as empty strings, while machineId, platformModel, platformSn and
 * versionName start null and the integers start at 0.
 */
package app.machine.model;

public class UpdateAction {
    private String machineId;
    private String packageName = "";
    private String platformModel;
    private String platformSn;
    private String upgradeNo = "";
    /**
     * No meaning is attached to particular status values in this class. It holds whatever integer
     * is set, and 0 until then.
     */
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

    public void setUpgradeNo(String upgradeNo) {
        this.upgradeNo = upgradeNo;
    }

    public void setUpgradeStatus(int upgradeStatus) {
        this.upgradeStatus = upgradeStatus;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }

    public void setVersionName(String versionName) {
        this.versionName = versionName;
    }

    @Override
    public String toString() {
        // In this output the status appears under the label upgradeStauts, so anything matching
        // log text must use that spelling.
        return "UpdateAction{machineId='" + this.machineId + '\'' + ", platformModel='" + this.platformModel + '\'' + ", platformSn='" + this.platformSn + '\'' + ", upgradeNo='" + this.upgradeNo + '\'' + ", upgradeStauts=" + this.upgradeStatus + ", packageName='" + this.packageName + '\'' + ", versionName='" + this.versionName + '\'' + ", versionCode=" + this.versionCode + '}';
    }
}
