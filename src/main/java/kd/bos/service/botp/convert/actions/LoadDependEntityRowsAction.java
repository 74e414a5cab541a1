/*
 * For each source entry the compiler lists as a depend entity, takes all rows of that entry from
 * every loaded source bill. Each row is flattened with the same builder LoadSourceDataAction uses.
 * The flat rows are stored per entry key in the link entity map, after rows from an earlier run
 * are cleared.
 */
package kd.bos.service.botp.convert.actions;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.EntityType;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;
import kd.bos.service.botp.convert.compiler.LinkEntityMap;

// 加载非直接关联的源单分录：已加载源单中这些分录的全部行，展开为扁平的源单数据行
public class LoadDependEntityRowsAction extends AbstractConvertAction {

    public LoadDependEntityRowsAction(ConvertContext context, ConvertResultManager resultManager) {
        super(context, resultManager);
    }

    @Override
    protected void doAction() {
        LinkEntityMap linkEntityMap = this.ruleContext.getRuleCompiler().getLinkEntityMap();
        linkEntityMap.getDependRows().clear();
        for (String srcEntryKey : linkEntityMap.getDependEntityKeys().keySet()) {
            EntityType srcEntry = this.context.getSourceMainType().getAllEntities().get(srcEntryKey);
            List<DynamicObject> dependRows = new ArrayList<>();
            for (DynamicObject bill : this.ruleContext.getSourceBills()) {
                // The fallback sequence restarts at 1 for each bill and is used only when a row
                // has no seq of its own.
                int seq = 0;
                for (DynamicObject entityRow : LoadSourceDataAction.getEntityRows(bill, srcEntry)) {
                    dependRows.add(LoadSourceDataAction.buildSourceRow(linkEntityMap.getSrcRowType(),
                            linkEntityMap.getSrcFldPropertys(), entityRow, bill.getPkValue(), ++seq));
                }
            }
            linkEntityMap.getDependRows().put(srcEntryKey, dependRows);
        }
    }
}
