// Stand-in for the host platform's plugin proxy: creates the enabled plugins by class name and fires events on each.
package kd.bos.entity.botp.plugin;

import java.util.*;
import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.*;
import kd.bos.entity.botp.plugin.args.*;

public class ConvertPlugInProxy {
    private final List<IConvertPlugIn> plugIns = new ArrayList<>();

    public ConvertPlugInProxy(List<CRPlugin> plugins) {
        for (CRPlugin plugin : plugins) {
            if (plugin.isEnabled()) plugIns.add((IConvertPlugIn) TypesContainer.createInstance(plugin.getClassName()));
        }
    }

    public void setContext(ConvertOpType opType, BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule) {}
    public void setCreateReport(boolean createReport) {}
    public List<IConvertPlugIn> getPlugIns() { return plugIns; }
    public void fireAfterGetSourceData(AfterGetSourceDataEventArgs e) { plugIns.forEach(p -> p.afterGetSourceData(e)); }
    public void fireBeforeCreateLink(BeforeCreateLinkEventArgs e) { plugIns.forEach(p -> p.beforeCreateLink(e)); }
    public void fireAfterCreateLink(AfterCreateLinkEventArgs e) { plugIns.forEach(p -> p.afterCreateLink(e)); }
    public void fireAfterBizRule(AfterBizRuleEventArgs e) { plugIns.forEach(p -> p.afterBizRule(e)); }
}
