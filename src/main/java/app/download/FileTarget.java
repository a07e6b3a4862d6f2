/*
 * Plain holder for a download's URL, directory and file name; DownloadTask joins the last two.
 */
package app.download;

public class FileTarget {
    public String url;//下载链接
    public String filePath;//文件路径
    public String fileName;//文件名称

    public FileTarget(String url, String filePath, String fileName) {
        this.url = url;
        this.filePath = filePath;
        this.fileName = fileName;
    }
}
