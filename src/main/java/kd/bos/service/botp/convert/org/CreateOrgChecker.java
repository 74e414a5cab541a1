/*
 * Decides whether a target bill may be created under an organization. hasPermission checks the
 * add-permission organizations loaded through PermOrgManager. isAllowed adds the base-data control
 * range taken from the conversion context. toOrgId turns raw organization field values into ids.
 */
package kd.bos.service.botp.convert.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.service.botp.convert.ConvertContext;

// 判断目标单能否在某组织下创建：新增权限组织，以及基础资料管控下的创建组织范围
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

    // 有新增权限，且基础资料管控时组织在目标单的创建组织范围内
    public boolean isAllowed(Long orgId) {
        ConvertContext convertContext = context.getConvertContext();
        // Once permission holds, the org is allowed if base-data control is off or its parameter
        // check is off. Only when both are on must the org be in the target create-org list, and a
        // null list then rejects it.
        return hasPermission(orgId) && (!convertContext.isBaseDataCtrl() || !convertContext.isParamCheckBaseDataCtrl()
                || convertContext.getTargetCreateOrgList() != null && convertContext.getTargetCreateOrgList().contains(orgId));
    }

    // 组织字段值转为组织内码：基础资料对象取其内码，数字或数字文本直接转换，0 与无法转换的值为空
    public static Long toOrgId(Object value) {
        Object orgValue = value instanceof DynamicObject ? ((DynamicObject) value).getPkValue() : value;
        try {
            // Examples: a DynamicObject with primary key 5 gives 5, " 101 " gives 101 after
            // trimming, 3.9 truncates to 3, "abc" gives null through the caught exception, and a
            // Boolean falls to 0 and so to null.
            long id = orgValue instanceof Number ? ((Number) orgValue).longValue()
                    : orgValue instanceof String ? Long.parseLong(((String) orgValue).trim()) : 0L;
            return id == 0L ? null : id;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
