/*
 * Builds the conversion plugin proxy for a rule and stores it on the rule context. Plugins defined
 * on the rule are copied and sorted by sequence, then globally registered plugins are added in
 * front or at the end according to their registered position. The proxy receives the operation
 * type, source and target types, the rule and the report flag, and each of its plugins receives
 * the conversion option.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.constants.PluginPositionEnum;
import kd.bos.entity.botp.plugin.ConvertPlugInProxy;
import kd.bos.entity.botp.plugin.IConvertPlugIn;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.plugin.PluginRegistService;

import org.apache.commons.collections.MapUtils;

public class CreateConvertPlugAction extends AbstractConvertAction {

  private static final Log log = LogFactory.getLog(CreateConvertPlugAction.class);

  public CreateConvertPlugAction(ConvertContext context, ConvertResultManager resultManager) {
    super(context, resultManager);
  }

  @Override
  protected void doAction() {
    super.doAction();
    initializePlugIns();
  }

  /**
   * 初始化插件列表
   */
  private void initializePlugIns() {

    List<CRPlugin> pluginDefines = ruleContext.getRule().getPlugInPolicy().getPlugins();
    // Sorting a copy keeps the rule's own plugin list in its configured order.
    List<CRPlugin> sortPlugins = new ArrayList<>(pluginDefines);
    sortPlugins.sort(new Comparator<CRPlugin>() {
      @Override
      public int compare(CRPlugin o1, CRPlugin o2) {
        // Ascending by seq, so lower sequence numbers run first.
        return o1.getSeq() - o2.getSeq();
      }
    });
    Map<String, Integer> pluginMap = PluginRegistService.getPluginMap();
    if (MapUtils.isNotEmpty(pluginMap)) {
      log.info("注册的有全局插件。");
    }
    // Each BEFORE entry is inserted at index 0, so several BEFORE plugins end up ahead of the rule
    // plugins in reverse of map iteration order; other positions are appended after them.
    for (Iterator<Map.Entry<String, Integer>> iterator = pluginMap.entrySet().iterator(); iterator
        .hasNext();) {
      Map.Entry<String, Integer> entry = iterator.next();
      CRPlugin crPlugin = new CRPlugin();
      crPlugin.setClassName(entry.getKey());
      crPlugin.setEnabled(true);
      crPlugin.setType(0);
      if (entry.getValue().equals(PluginPositionEnum.BEFORE.getValue()))
        sortPlugins.add(0, crPlugin);
      else
        sortPlugins.add(crPlugin);
    }
    // 代理调用
    ConvertPlugInProxy plugProxy = new ConvertPlugInProxy(sortPlugins);
    plugProxy.setContext(context.getConvertOpType(), context.getSourceMainType(),
        context.getTargetMainType(), ruleContext.getRule());
    plugProxy.setCreateReport(ruleContext.isCreateReport());
    // Every plugin the proxy exposes gets the same option object from the context.
    for (IConvertPlugIn plugIn : plugProxy.getPlugIns()) {
      plugIn.setOption(context.getOption());
    }
    // The proxy is published on the shared rule context, where later code reaches it through
    // getPlugInProxy-style access.
    ruleContext.setPlugInProxy(plugProxy);
  }
}
