// Stand-in for Android Upload Service 3.x UploadInfo: the state of one upload (getProgressPercent, toString).
package net.gotev.uploadservice;

/**
 * Bytes sent so far of one upload.
 */
public class UploadInfo {

    private final String uploadId;
    private final long uploadedBytes;
    private final long totalBytes;

    UploadInfo(String uploadId, long uploadedBytes, long totalBytes) {
        this.uploadId = uploadId;
        this.uploadedBytes = uploadedBytes;
        this.totalBytes = totalBytes;
    }

    /**
     * 0 to 100; 0 while the size is not known.
     */
    public int getProgressPercent() {
        if (totalBytes <= 0) {
            return 0;
        }
        return (int) (uploadedBytes * 100 / totalBytes);
    }

    @Override
    public String toString() {
        return "UploadInfo{uploadId=" + uploadId + ", uploadedBytes=" + uploadedBytes + ", totalBytes=" + totalBytes
                + ", progress=" + getProgressPercent() + "%}";
    }
}
