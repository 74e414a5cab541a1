// Stand-in for the host platform's plugin proxy: creates the enabled plugins by class name and fires events on each.
package kd.bos.entity.botp.plugin;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import kd.bos.dataentity.TypesContainer;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.botp.CRPlugin;
import kd.bos.entity.botp.ConvertOpType;
import kd.bos.entity.botp.ConvertRuleElement;
import kd.bos.entity.botp.plugin.args.AfterBizRuleEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;

public class ConvertPlugInProxy {
    private final List<IConvertPlugIn> plugIns = new ArrayList<>();
    private ConvertOpType opType;
    private ConvertRuleElement rule;
    private boolean createReport;

    public ConvertPlugInProxy(List<CRPlugin> plugins) {
        for (CRPlugin plugin : plugins) {
            if (plugin.isEnabled()) {
                plugIns.add((IConvertPlugIn) TypesContainer.createInstance(plugin.getClassName()));
            }
        }
    }

    public void setContext(ConvertOpType opType, BillEntityType srcMainType, BillEntityType tgtMainType, ConvertRuleElement rule) {
        this.opType = opType;
        this.rule = rule;
    }

    public ConvertOpType getOpType() { return opType; }
    public ConvertRuleElement getRule() { return rule; }
    public void setCreateReport(boolean createReport) { this.createReport = createReport; }
    public boolean isCreateReport() { return createReport; }
    public List<IConvertPlugIn> getPlugIns() { return plugIns; }

    private void fire(Consumer<IConvertPlugIn> event) {
        plugIns.forEach(event);
    }

    public void fireAfterGetSourceData(AfterGetSourceDataEventArgs e) {
        fire(p -> p.afterGetSourceData(e));
    }

    public void fireBeforeCreateLink(BeforeCreateLinkEventArgs e) {
        fire(p -> p.beforeCreateLink(e));
    }

    public void fireAfterCreateLink(AfterCreateLinkEventArgs e) {
        fire(p -> p.afterCreateLink(e));
    }

    public void fireAfterBizRule(AfterBizRuleEventArgs e) {
        fire(p -> p.afterBizRule(e));
    }
}
