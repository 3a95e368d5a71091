/*
 * Stand-in for the platform class kd.bos.util.FileNameUtils, written from this project's callers.
 */
package kd.bos.util;

/** Builds storage paths of attachment files. */
public class FileNameUtils {

    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String fileName) {
        return "/" + tenantId + "/" + accountId + "/" + appId + "/" + fileName;
    }
}
