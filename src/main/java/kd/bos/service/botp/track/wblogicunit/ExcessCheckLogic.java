/*
 * Checks, during write-back, whether the quantity written back to source rows exceeds what each
 * rule allows, and raises a KDBizException when it does. doWriteBack groups each rule's executed
 * source rows by source row id, sets the shared RowDataModel's context to that source row, and
 * checks each rule version once per group. Rules that may exceed once get a second check in
 * doCheckAgain, which sums result values across every rule writing to the same row and treats a
 * pure rollback as not excessive. Plugins get a before event that can cancel a check and an after
 * event that carries the excess flag and the message built from target and source row
 * descriptions. ruleVerIds is shared between doWriteBack and excessCheckForWSRow and must be
 * cleared between source rows.
 */
package kd.bos.service.botp.track.wblogicunit;

import java.math.BigDecimal;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.EntryType;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.SubEntryType;
import kd.bos.entity.botp.ExcessCheckType;
import kd.bos.entity.botp.WriteBackType;
import kd.bos.entity.botp.plugin.args.AfterExcessCheckEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeExcessCheckEventArgs;
import kd.bos.entity.formula.RowDataModel;
import kd.bos.exception.KDBizException;
import kd.bos.service.botp.track.WriteBackContext;
import kd.bos.service.botp.track.bizentity.RowId;
import kd.bos.service.botp.track.bizentity.WRule;
import kd.bos.service.botp.track.bizentity.WSRow;
import kd.bos.service.botp.track.helper.WRuleCompiler;
import kd.bos.service.botp.track.helper.WRuleItemCompiler;

/**
 * Reports excess only by throwing KDBizException.
 */
class ExcessCheckLogic extends AbstractWriteBackLogicUnit {

    public ExcessCheckLogic(WriteBackContext writeBackContext) {
        super(writeBackContext);
    }

    @Override
    public void doWriteBack(RowDataModel rowDataModel, List<WRule> wRules) {
        Map<Long, WRuleCompiler> rules = this.writeBackContext.getRules();
        // LinkedHashMap keeps the order in which source rows are first met, so messages follow
        // that order. A source row written by several rules ends up with one list holding each
        // rule's WSRow.
        Map<RowId, List<WSRow>> dctByRowId = new LinkedHashMap<>(wRules.size());
        //#region 获取要超额检查的行和规则
        for (WRule wRule : wRules) {
            // isCheck returns true for every rule, so every rule's executed rows are grouped.
            if (!isCheck(wRule)) {
                continue;
            }
            for (WSRow wsRow : wRule.getExecuteSourceRows().values()) {
                List<WSRow> list = dctByRowId.get(wsRow.getSId());
                if (list == null) {
                    list = new ArrayList<>();
                    dctByRowId.put(wsRow.getSId(), list);
                }
                list.add(wsRow);
            }
        }

        //#endregion

        List<String> checkErrorMessages = new ArrayList<>(8);
        // Holds hash codes of source row ids already found excessive, so a row is reported at most
        // once even when several rules write back to it.
        List<Integer> checkExcessSids = new ArrayList<>(10);
        // Rule versions already checked for the current source row. Cleared after each group so
        // the next row checks its rules again.
        HashSet<Long> ruleVerIds = new HashSet<>();
        //#region 检查
        for (Map.Entry<RowId, List<WSRow>> entry : dctByRowId.entrySet()) {
            List<WSRow> list = entry.getValue();
            // Every WSRow in a list has the same source id, so the first one's active source row
            // serves as formula context for the whole group.
            rowDataModel.setRowContext(list.get(0).getSrcActiveRow());
            for (WSRow wsRow : list) {

                //不重复检查 (一个行被多个规则超数量反写时, 只对该行做一次超额检查)
                if (checkExcessSids.contains(wsRow.getSId().hashCode())) {
                    continue;
                }

                Optional<AfterExcessCheckEventArgs> checkEventArgs = excessCheckForWSRow(rowDataModel, rules, ruleVerIds, list, wsRow);

                if (checkEventArgs.isPresent() && checkEventArgs.get().isExcess()) {
                    checkExcessSids.add(wsRow.getSId().hashCode());
                    // The property defaults to "true". With that value, messages are collected and
                    // thrown together after all rows. Any other value throws at the first excess.
                    String excesscheckMsgLot = System.getProperty("botp_excesscheck_msg_lot", String.valueOf(true));
                    if (String.valueOf(true).equals(excesscheckMsgLot)) {
                        checkErrorMessages.add(checkEventArgs.get().getMessage());
                        continue;
                    }
                    throw new KDBizException(checkEventArgs.get().getMessage());

                }
            }
            // clear, next row
            ruleVerIds.clear();
        }
        //#endregion
        if (!checkErrorMessages.isEmpty()) {
            // Thrown only after every group was checked, with all collected messages joined.
            throw new KDBizException(this.getExcessCheckMessage(checkErrorMessages));
        }
    }

    /**
     * Joins messages with CRLF. With more than 200 messages, only the first 200 are kept and
     * "......" ends the text. For example, 201 messages give 200 lines followed by "......".
     */
    private String getExcessCheckMessage(List<String> checkErrorMessages) {

        StringBuilder stb = new StringBuilder();
        for (int i = 0; i < checkErrorMessages.size(); i++) {
            if (i >= 200) {
                stb.append("......");
                break;
            }
            stb.append(checkErrorMessages.get(i)).append("\r\n");
        }
        return stb.toString();
    }

    private Optional<AfterExcessCheckEventArgs> excessCheckForWSRow(RowDataModel rowDataModel, Map<Long, WRuleCompiler> rules,
                                                                    HashSet<Long> ruleVerIds, List<WSRow> list, WSRow wsRow) {
        // Rule version of the WRule that owns this WSRow.
        Long ruleVerId = wsRow.getParent().getRuleVerId();
        //同一个行只需要检查该行的一个规则
        if (ruleVerIds.contains(ruleVerId)) {
            //cancel, next wsRow
            return Optional.empty();
        }
        // Recorded before the plugin's before event, so a rule version cancelled by a plugin still
        // counts as checked for this row.
        ruleVerIds.add(ruleVerId);
        WRuleCompiler rule = rules.get(ruleVerId);

        // Cancelling returns an empty Optional, which the caller treats as no excess.
        BeforeExcessCheckEventArgs beforeEventArgs = firePlugBeforeEvent(rule, wsRow);
        if (beforeEventArgs.isCancel()) {
            //cancel, next wsRow
            return Optional.empty();
        }


        // The first check passes an empty value map. doCheckAgain later passes values summed per
        // source field name.
        boolean excess = rule.checkExcess(rowDataModel, new HashMap<>());
        if (excess) {
            // 判断多规则反写超额的情形
            excess = doCheckAgain(rowDataModel, rules, rule, list);
        }

        // 收集超量的数据行,在错误消息中拼接出来
        // 准备超额的数据行列表
        Set<DynamicObject> activeRowSet = new HashSet<>(1);
        // Collects the distinct, non-null target entity rows of every WSRow in this group that
        // belongs to the same rule version. The set drops duplicates and the list keeps their
        // order for the message.
        List<DynamicObject> activeRowList = new ArrayList<>(1);
        if (excess) {
            for (WSRow wsRow2 : list) {
                // Long.compare on the unboxed values avoids comparing boxed Long references.
                if (Long.compare(ruleVerId, wsRow2.getParent().getRuleVerId()) == 0) {
                    DynamicObject activeRow = wsRow2.getParent().getParent().getEntityRow();
                    if (activeRow != null && activeRowSet.add(activeRow)) {
                        activeRowList.add(activeRow);
                    }
                }
            }

        }

        //#region 规则执行之后
        AfterExcessCheckEventArgs afterEventArgs = firePlugAfterEvent(rule, wsRow, activeRowList.toArray(new DynamicObject[0]), excess);
        // The after event fires whether or not there was excess. The caller reads isExcess from
        // the same args object, so a plugin that sets excess to false keeps the row from being
        // reported.
        return Optional.of(afterEventArgs);
        //#endregion
    }

    private boolean isCheck(WRule wRule) {
        return true;
    }

    /**
     * Returns true unchanged when the rule has no one-time excess option. Otherwise it walks every
     * WSRow of this source row, across all rules, and skips Cover items. If every Add value is <=
     * 0 and every Lessen value is >= 0, the write-back only rolls back and the result is false.
     * This is also the case when every item is Cover. Otherwise the result values are summed per
     * source field and the rule is checked again. Example: Add items writing 5 and 3 to field qty
     * give {qty: 8}.
     */
    private boolean doCheckAgain(RowDataModel rowDataModel, Map<Long, WRuleCompiler> rules, WRuleCompiler rule, List<WSRow> wsRows) {
        boolean excess = true;
        if (checkAgain(rule)) {
            boolean isRollback = true;
            Map<String, BigDecimal> writeValues = new HashMap<>();
            for (WSRow wsRow : wsRows) {
                WRuleCompiler currRule = rules.get(wsRow.getParent().getRuleVerId());
                WRuleItemCompiler currRuleItem = currRule.getItems().get(wsRow.getParent().getRuleItemId());
                String srcField = currRuleItem.getSourceField().getName();
                // 判断是否可以反写
                if (currRuleItem.getItem().getWriteBackType() == WriteBackType.Cover) {
                    continue;
                }
                if (currRuleItem.getItem().getWriteBackType() == WriteBackType.Add) {
                    isRollback = isRollback && wsRow.getVal().compareTo(BigDecimal.ZERO) <= 0;
                } else if (currRuleItem.getItem().getWriteBackType() == WriteBackType.Lessen) {
                    isRollback = isRollback && wsRow.getVal().compareTo(BigDecimal.ZERO) >= 0;
                }
                // Only rows that have a result row for this source id add to the sum.
                WSRow resultRow = wsRow.getParent().getResultSourceRows().get(wsRow.getSId());
                if (resultRow != null) {
                    BigDecimal bigDecimal = writeValues.get(srcField);
                    if (bigDecimal == null) {
                        bigDecimal = resultRow.getVal();
                    } else {
                        bigDecimal = bigDecimal.add(resultRow.getVal());
                    }
                    writeValues.put(srcField, bigDecimal);
                }
            }
            if (isRollback) {
                return false;
            }
            excess = rule.checkExcess(rowDataModel, writeValues);
        }
        return excess;
    }

    /**
     * True when the rule's check type is CanExcessOneTime, or when it is SelectByFormula and
     * either branch is CanExcessOneTime.
     */
    private boolean checkAgain(WRuleCompiler rule) {
        if (rule.getRule().getExcessCheckType() == ExcessCheckType.CanExcessOneTime)
            return true;
        if (rule.getRule().getExcessCheckType() == ExcessCheckType.SelectByFormula
                && (rule.getRule().getExcessSelectTrue() == ExcessCheckType.CanExcessOneTime
                || rule.getRule().getExcessSelectFalse() == ExcessCheckType.CanExcessOneTime)) {
            return true;
        }
        return false;
    }

    private BeforeExcessCheckEventArgs firePlugBeforeEvent(WRuleCompiler rule, WSRow wsRow) {
        // Carries the rule, source sub main type, source entity type, source active row, target
        // entity type and target entity row, so a plugin can decide whether to cancel.
        BeforeExcessCheckEventArgs eventArgs = new BeforeExcessCheckEventArgs(
                rule.getRule(),
                writeBackContext.getSrcSubMainType(),
                getSrcEntityType(wsRow),
                wsRow.getSrcActiveRow(),
                writeBackContext.getLinkItemContext().getEntityType(),
                wsRow.getParent().getParent().getEntityRow());
        writeBackContext.getTrackerContext().getPlugInProxy().fireBeforeExcessCheck(eventArgs);
        return eventArgs;
    }

    private AfterExcessCheckEventArgs firePlugAfterEvent(WRuleCompiler rule, WSRow wsRow, DynamicObject[] activeRows, boolean excess) {

        AfterExcessCheckEventArgs eventArgs = new AfterExcessCheckEventArgs(
                rule.getRule(),
                writeBackContext.getSrcSubMainType(),
                getSrcEntityType(wsRow),
                wsRow.getSrcActiveRow(),
                writeBackContext.getLinkItemContext().getEntityType(),
                wsRow.getParent().getParent().getEntityRow());

        // The message is built before the plugin sees the args, so the plugin can read or replace
        // it.
        eventArgs.setExcess(excess);
        if (excess) {
            //构建超量时错误报告
            eventArgs.setMessage(buildExcessMessage(rule, wsRow, activeRows));
        }
        writeBackContext.getTrackerContext().getPlugInProxy().fireAfterExcessCheck(eventArgs);
        return eventArgs;
    }

    /**
     * Builds "[target] 反写 [source]". When the rule has its own excess message, it is appended
     * after ": ".
     */
    private String buildExcessMessage(WRuleCompiler rule, WSRow wsRow, DynamicObject[] activeRows) {
        // 创建消息模板: [目标行信息] 反写 [源行信息]
        // 目标行信息模板: [实体显示名称(单据编码)]第10行
        // 源行信息模板: [实体显示名称(单据编码)]第10行
        String targetRowInfo = "";
        // No target rows means a whole-bill write-back. The target is then named by the target
        // main type's display name and the bill number looked up by bill id.
        if ((activeRows == null) || (activeRows.length == 0)) {
            // 整单反写
            targetRowInfo = String.format("%s (%s)",
                    writeBackContext.getTrackerContext().getTargetMainType().getDisplayName().toString(),
                    writeBackContext.getLinkItemContext().getTrackerOpContext()
                            .getBillNo(wsRow.getParent().getParent().getId().getBillId()));
        } else {
            targetRowInfo = buildDataInfo(activeRows);
        }

        String message = String.format(
                ResManager.loadKDString("[%1$s] 反写 [%2$s]", "ExcessCheckLogic_0", "bos-mservice-botp"),
                targetRowInfo, buildDataInfo(new DynamicObject[]{wsRow.getSrcActiveRow()}));
        if (rule.getRule().getExcessCheckMessage() != null) {
            return message + ": " + rule.getRule().getExcessCheckMessage();
        } else {
            return message;
        }
    }

    /**
     * 获取实体信息
     * <br>
     * 单据级: 实体显示名称（单据编码）
     * 分录级: 实体显示名称第3行
     * 子分录级: 实体显示名称，分录行1，分录行2，第1行
     *
     * @param activeRows 数据行
     * @return 实体信息, 无数据行时返回空串
     */
    private String buildDataInfo(DynamicObject[] activeRows) {

        // Descriptions are collected from the innermost level outward, then reversed to read bill,
        // entry, subentry. Example: subentry rows 1 and 2 under entry row 3 of bill X read "Bill
        // (X) Entry第3行 Sub第1,2行".
        List<String> rowInfos = new ArrayList<>();
        if (activeRows == null || activeRows.length == 0) {
            return "";
        }
        DynamicObject billObj = null;
        if (activeRows[0].getDataEntityType() instanceof SubEntryType) {
            List<DynamicObject> subEntryRows = new ArrayList<>(activeRows.length);
            DynamicObject entryRow = null;
            for (DynamicObject activeRow : activeRows) {
                // Only rows under the same entry as the first row are kept. Rows under other
                // entries are left out of the description.
                if (entryRow == null || entryRow.equals(activeRow.getParent())) {
                    // 第一个查询出的行来源于哪个分录，超额行就来源于该分录
                    entryRow = (DynamicObject) activeRow.getParent();
                    subEntryRows.add(activeRow);
                }
            }
            // 子分录信息
            String rowInfo = buildRowInfo(subEntryRows.toArray(new DynamicObject[0]));
            rowInfos.add(rowInfo);
            if (entryRow != null) {
                // 分录信息
                rowInfo = buildRowInfo(new DynamicObject[]{entryRow});
                rowInfos.add(rowInfo);
                billObj = (DynamicObject) entryRow.getParent();
            }
        } else if (activeRows[0].getDataEntityType() instanceof EntryType) {
            List<DynamicObject> entryRows = new ArrayList<>(activeRows.length);
            for (DynamicObject activeRow : activeRows) {
                // Only entry rows of the same bill as the first row are kept.
                if (billObj == null || billObj.equals(activeRow.getParent())) {
                    billObj = (DynamicObject) activeRow.getParent();
                    entryRows.add(activeRow);
                }
            }
            String rowInfo = buildRowInfo(entryRows.toArray(new DynamicObject[0]));
            rowInfos.add(rowInfo);
        } else if (activeRows[0].getDataEntityType() instanceof MainEntityType) {
            // A bill-level row is its own bill object, and no row text is added for it.
            billObj = activeRows[0];
        }

        if (billObj != null) {
            BillEntityType mainType = (BillEntityType) billObj.getDataEntityType();
            String billName = mainType.getDisplayName().toString();
            IDataEntityProperty billNoProp = null;
            // The bill number field is read only when the bill type names one. Otherwise the
            // primary key stands in, as the else branch shows.
            if (StringUtils.isNotBlank(mainType.getBillNo())) {
                billNoProp = mainType.getProperties().get(mainType.getBillNo());
            }
            String billNo = null;
            if (billNoProp != null) {
                billNo = (String) billNoProp.getValueFast(billObj);
            } else {
                // 获取单据编码失败时取ID
                billNo = billObj.getPkValue().toString();
            }
            String billInfo = String.format("%s (%s)", billName, billNo);
            rowInfos.add(billInfo);
        }
        Collections.reverse(rowInfos);
        return StringUtils.join(rowInfos.toArray(), " ");
    }

    /**
     * 获取分录/子分录信息
     * <br>
     * 单行: 实体显示名称第3行
     * 多行: 实体显示名称第1,2,3行
     *
     * @param activeRows 同一分录/子分录的数据行
     * @return 行信息
     */
	private String buildRowInfo(DynamicObject[] activeRows) {
		// Callers pass rows of a single entry type, so the first row's type names them all.
		EntryType entryType = (EntryType) activeRows[0].getDataEntityType();
        String entryName = entryType.getDisplayName().toString();
        if (activeRows.length == 1) {
            int seq = getRowSeq(activeRows[0]);
            String seqStr = String.valueOf(seq);
            return String.format(
                ResManager.loadKDString("%1$s第%2$s行", "ExcessCheckLogic_3", "bos-mservice-botp"), entryName,
                seqStr);
        }
        // 多行时省略展示
        List<Integer> seqs = new ArrayList<>(activeRows.length);
        for (DynamicObject activeRow : activeRows) {
            seqs.add(getRowSeq(activeRow));
        }
        // Ascending order. Subtraction is adequate because row sequence numbers are small
        // non-negative ints.
        seqs.sort(new Comparator<Integer>() {

            @Override
            public int compare(Integer o1, Integer o2) {
                return o1 - o2;
            }
        });
        // More than five rows are shortened to the first five sorted numbers plus a total. For
        // example, seqs 1..7 give "Entry第1,2,3,4,5...(共7行)".
        int showCount = 5; // 最多显示5行
        if (seqs.size() <= showCount) {
            String seqStr = StringUtils.join(seqs.toArray(), ",");
            return String.format(
                            ResManager.loadKDString("%1$s第%2$s行", "ExcessCheckLogic_3", "bos-mservice-botp"),
                            entryName,
                            seqStr);
        } else {
            StringBuilder seqStrBuf = new StringBuilder();
            for (int i = 0; i < showCount && i < seqs.size(); i++) {
                if (i > 0) {
                    seqStrBuf.append(',');
                }
                seqStrBuf.append(String.valueOf(seqs.get(i)));
            }
            return MessageFormat.format(
                        ResManager.loadKDString("{0}第{1}...(共{2}行)", "ExcessCheckLogic_2",
                                "bos-mservice-botp"),
                        entryName, seqStrBuf.toString(), seqs.size());
        }
    }

    /**
     * Reads the row's seq property when the type has one. Otherwise it uses the row's 1-based
     * position in the parent's collection, named by the row type's name. A row absent from that
     * collection gets 0, since indexOf returns -1.
     */
    private int getRowSeq(DynamicObject activeRow) {
        int seq = 0;
        IDataEntityProperty seqProp = activeRow.getDataEntityType().getProperties().get("seq");
        if (seqProp != null) {
            seq = (Integer) seqProp.getValueFast(activeRow);
        } else {
            DynamicObject parent = (DynamicObject) activeRow.getParent();
            DynamicObjectCollection rows = parent.getDynamicObjectCollection(activeRow.getDataEntityType().getName());
            seq = rows.indexOf(activeRow) + 1;
        }
        return seq;
    }
}
