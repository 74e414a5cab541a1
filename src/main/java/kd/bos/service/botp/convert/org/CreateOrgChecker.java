package kd.bos.service.botp.convert.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.botp.convert.ConvertContext;

/**
 * 判断目标单能否在某组织下创建：新增权限组织，以及基础资料管控下的创建组织范围
 */
public class CreateOrgChecker {

    private final MainOrgContext context;

    private final PermOrgManager permOrgManager;

    public CreateOrgChecker(MainOrgContext context) {
        this.context = context;
        this.permOrgManager = new PermOrgManager(context);
    }

    // 用户对该组织有目标单新增权限
    public boolean hasPermission(Long orgId) {
        HasPermOrgResult permOrgResult = permOrgManager.loadPermOrgResult();
        return permOrgResult.hasAllOrgPerm() || permOrgResult.getHasPermOrgs().contains(orgId);
    }

    // 基础资料管控时，组织须在目标单的创建组织范围内
    public boolean isCreateOrg(Long orgId) {
        ConvertContext convertContext = context.getConvertContext();
        if (!convertContext.isBaseDataCtrl() || !convertContext.isParamCheckBaseDataCtrl()) {
            return true;
        }
        return convertContext.getTargetCreateOrgList() != null && convertContext.getTargetCreateOrgList().contains(orgId);
    }

    public boolean isAllowed(Long orgId) {
        return hasPermission(orgId) && isCreateOrg(orgId);
    }

    // 组织字段值转为组织内码：基础资料对象取其内码，数字或数字文本直接转换
    public static Long toOrgId(Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        if (value instanceof Number) {
            long id = ((Number) value).longValue();
            return id == 0L ? null : id;
        }
        if (value instanceof String && !((String) value).trim().isEmpty()) {
            try {
                long id = Long.parseLong(((String) value).trim());
                return id == 0L ? null : id;
            } catch (NumberFormatException e) {
                return null;
            }
        }
        return null;
    }
}
