/*
 * Chooses which source form layout a draw operation shows on desktop and mobile, and stores both
 * choices on the result manager. Each candidate is kept only if its metadata exists; otherwise the
 * desktop layout falls back to the source main entity's name.
 */
package kd.bos.service.botp.convert.actions;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.PushAndDrawUtil;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class BuildDrawLayoutAction extends AbstractConvertAction {

  public BuildDrawLayoutAction(ConvertContext context, ConvertResultManager resultManager) {
    super(context, resultManager);
  }

  @Override
  protected void doAction() {
    super.doAction();
    // 设置默认值
    String layout = getContext().getSourceMainType().getName();
    // 规则中配置了源单布局则优先使用
    if (StringUtils.isNotBlank(getRuleContext().getRule().getLinkEntityPolicy().getSourceLayout()))
      layout = getRuleContext().getRule().getLinkEntityPolicy().getSourceLayout();
    // A layout configured on the rule that has no existing metadata is dropped here in favour of
    // the source entity name.
    layout = PushAndDrawUtil.isMetadataExist(layout) ? layout : getContext().getSourceMainType().getName();
    getResultManager().setDrawSourceLayout(layout);
    String mobSourceLayout = getRuleContext().getRule().getLinkEntityPolicy().getMobSourceLayout();
    // The mobile layout has no fallback: when it is missing or its metadata does not exist, the
    // result manager's mobile layout is left unset.
    mobSourceLayout = PushAndDrawUtil.isMetadataExist(mobSourceLayout) ? mobSourceLayout : null;
    if (StringUtils.isNotBlank(mobSourceLayout)) {
      getResultManager().setMobDrawSourceLayout(mobSourceLayout);
    }
  }


}
