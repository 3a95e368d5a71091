package kd.hrmp.hric.bussiness.domain.entityservice.init;

/**
 * @Description 附件表（pbss_attachmentdata）服务接口
 */
public interface IAttachmentDataService {

    /**
     * 判断附件是否存在
     *
     * @param busId 业务ID
     * @return 是否存在附件
     */
    boolean isExistAttachment (Long busId);
}
