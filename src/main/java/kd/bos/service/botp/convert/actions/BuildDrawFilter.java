/*
 * Base for draw filter builders. A subclass builds a QFilter from the rule context held in the
 * BuildDrawFilterContext it was constructed with.
 */
package kd.bos.service.botp.convert.actions;

import kd.bos.orm.query.QFilter;

// 选单过滤条件构建器基类
public abstract class BuildDrawFilter {

    private final BuildDrawFilterContext buildDrawFilterContext;

    public BuildDrawFilter(BuildDrawFilterContext buildDrawFilterContext) {
        this.buildDrawFilterContext = buildDrawFilterContext;
    }

    public BuildDrawFilterContext getBuildDrawFilterContext() {
        return buildDrawFilterContext;
    }

    // 没有条件时返回 null
    public abstract QFilter buildFilter();
}
