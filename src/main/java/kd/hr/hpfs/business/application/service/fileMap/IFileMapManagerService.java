/*
 * Declares the attachment-mapping operations. It saves computed FileMapManagerVO results under
 * extension attachment entry entities, with either an overwrite flag or an operate type, and fills
 * a form view's mapping entries from config rows, with a separate C-side variant. It resolves the
 * main entity of an extension entry entity and upserts person-info fields, with a C-side variant.
 * It also exposes the entity numbers whose save skips the person-info check, and an entity type's
 * black-listed person fields, taking a page cache for the latter.
 */
package kd.hr.hpfs.business.application.service.fileMap;

import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.MainEntityType;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.hr.hpfs.business.application.service.fileMap.vo.FileMapManagerVO;

/**
 * 附件映射处理接口
 */
public interface IFileMapManagerService {
    /**
     * 获取服务
     */
    static IFileMapManagerService getInstance() {
        // Each call returns a separate FileMapManagerService object rather than a shared one.
        return new FileMapManagerService();
    }

    /**
     * 保存
     *
     * @param extEntryEntityNumberList 实体扩展附件分录实体code列表
     * @param fileMapManagerVOList     附件数据计算结果集
     * @param overWrite                是否覆盖标识
     */
    void saveFileMapManager(List<String> extEntryEntityNumberList, List<FileMapManagerVO> fileMapManagerVOList, boolean overWrite);


    /**
     * 保存,包含操作标识
     *
     * @param extEntryEntityNumberList
     * @param fileMapManagerVOList
     * @param operateType              操作类型
     */
    void saveFileMapManager(List<String> extEntryEntityNumberList, List<FileMapManagerVO> fileMapManagerVOList, String operateType);


    /**
     * 设置映射配置列表
     *
     * @param fileMapEntryDy     附件映射配置分录行数据
     * @param entityViewDataMgrC 视图
     */
    void setSubEntryEntity(DynamicObjectCollection fileMapEntryDy, IFormView entityViewDataMgrC);

    /**
     * 设置映射配置列表-c端定制接口
     *
     * @param fileMapEntryDy
     * @param entityViewDataMgrC
     */
    void setSubEntryEntityC(DynamicObjectCollection fileMapEntryDy, IFormView entityViewDataMgrC);

    /**
     * 根据实体扩展附件分录实体获取其主实体
     *
     * @param entryEntityNumber
     */
    MainEntityType getEntityNameByExtEntityName(String entryEntityNumber);

    /**
     * 新增或编辑人员信息字段
     *
     * @param dynamicObject
     */
    void insertOrUpdatePersonfields(DynamicObject dynamicObject);

    /**
     * c端定制新增或编辑人员信息字段
     *
     * @param dynamicObject
     */
    void insertOrUpdatePersonFieldsOfC(DynamicObject dynamicObject);

    /**
     * 根据异动实体和业务状态组合的唯一标识判断此组合是否需要走保存时后台校验人员信息 并直接获取缓存
     *
     * @return 是否跳过校验
     */
    boolean isSkipWrapWritePersonInfoValid(String entityNumber);

    /**
     * 获取需要跳过人员信息后台校验逻辑的组合集合
     * 优先使用缓存
     *
     * @return 结果集合
     */
    Set<String> getSkipWrapWritePersonInfoValidEntities();

    /**
     * 获取所有的人员信息黑名单
     * 用缓存优化
     *
     * @param entityType
     * @param pageCache
     */
    Set<String> getAllBlackListFields(MainEntityType entityType, IPageCache pageCache);
}
