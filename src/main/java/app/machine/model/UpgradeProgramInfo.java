/*
 * Read-only description of one program to upgrade: upgradeNo, programName, packageName,
 * serviceName, downloadAddr, fileSign, and integer codes for keepAliveType, downloadType,
 * fileType, fileSizeKb and authType. Only getters are declared.
 */
package app.machine.model;

public class UpgradeProgramInfo {
    private int authType;
    /**
     * downloadAddr, fileSign and programName start null, while packageName, serviceName and
     * upgradeNo start as "". Null checks therefore depend on the field.
     */
    private String downloadAddr = null;
    private int downloadType;
    private String fileSign = null;
    /**
     * An int count, so sizes reach only up to Integer.MAX_VALUE kilobytes.
     */
    private int fileSizeKb;
    private int fileType;
    private int keepAliveType;
    private String packageName = "";
    private String programName = null;
    private String serviceName = "";
    private String upgradeNo = "";

    public int getAuthType() {
        return this.authType;
    }

    public String getDownloadAddr() {
        return this.downloadAddr;
    }

    public int getDownloadType() {
        return this.downloadType;
    }

    public String getFileSign() {
        return this.fileSign;
    }

    public int getFileSizeKb() {
        return this.fileSizeKb;
    }

    public int getFileType() {
        return this.fileType;
    }

    public int getKeepAliveType() {
        return this.keepAliveType;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public String getProgramName() {
        return this.programName;
    }

    public String getServiceName() {
        return this.serviceName;
    }

    public String getUpgradeNo() {
        return this.upgradeNo;
    }

    @Override
    public String toString() {
        return "UpgradeProgramInfo{upgradeNo='" + this.upgradeNo + '\'' + ", programName='" + this.programName + '\'' + ", packageName='" + this.packageName + '\'' + ", serviceName='" + this.serviceName + '\'' + ", downloadAddr='" + this.downloadAddr + '\'' + ", fileSign='" + this.fileSign + '\'' + ", keepAliveType=" + this.keepAliveType + ", downloadType=" + this.downloadType + ", fileType=" + this.fileType + ", fileSizeKb=" + this.fileSizeKb + ", authType=" + this.authType + '}';
    }
}
