/*
 * Stand-in for the platform class kd.bos.servicehelper.AttachmentServiceHelper, written from this project's callers.
 */
package kd.bos.servicehelper;

import kd.bos.fileservice.FileServiceFactory;

/** Attachment files (kept by the attachment file service). */
public class AttachmentServiceHelper {

    /** The size in bytes of the attachment file stored under the path. */
    public static int getFileSizeByPath(String path) {
        return (int) FileServiceFactory.getAttachmentFileService().getFileSize(path);
    }
}
