/*
 * Decides which target form, desktop and mobile, a push operation opens, and records both on the
 * result manager. Option variables passed with the push win first: a single form id, or a JSON map
 * from target entity name to form id. Without them the desktop form comes from the target bill
 * type's layout solution, then the rule's target layout, then the entity name. Every candidate is
 * checked for existing metadata before being stored.
 */
package kd.bos.service.botp.convert.actions;

import java.sql.ResultSet;
import java.sql.Types;
import java.util.HashMap;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.SqlParameter;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.ResultSetHandler;
import kd.bos.entity.BillEntityType;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.ExtendedDataEntitySet;
import kd.bos.entity.botp.PushAndDrawUtil;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.service.botp.convert.ConvertContext;
import kd.bos.service.botp.convert.ConvertResultManager;

public class BuildPushLayoutAction extends AbstractConvertAction {

  public BuildPushLayoutAction(ConvertContext context, ConvertResultManager resultManager) {
    super(context, resultManager);
  }

  @Override
  protected void doAction() {
    super.doAction();
    // 设置默认值
    String layout = getContext().getTargetMainType().getName();
    // Default mobile form id is the target entity name plus "_mob", e.g. "sal_order" gives
    // "sal_order_mob".
    String layout_mob = layout + "_mob";
    String op_target_bill_formid = context.getOption().getVariableValue("botp_push_target_bill_formid", "");
    String op_target_bills_formid = context.getOption().getVariableValue("botp_push_target_bills_formid", "");
    // 获取下推参数中的移动端单据编号
    String op_target_bill_mobformid =
        context.getOption().getVariableValue("botp_push_target_bill_mobformid", "");
    String op_target_bills_mobformid =
        context.getOption().getVariableValue("botp_push_target_bills_mobformid", "");
    String mobTargetLayout = getRuleContext().getRule().getLinkEntityPolicy().getMobTargetLayout();

    // 如果传入单据编号就取单据编号中的值
    // 否则按照规则的单据类型>目标单编码的顺序取
    if (StringUtils.isNotBlank(op_target_bill_formid))
      layout = op_target_bill_formid;
    else if (StringUtils.isNotBlank(op_target_bills_formid)) {
      // The map is keyed by target entity name; if the key is absent the normal bill-layout lookup
      // still runs.
      Map<String, String> formidMap = fromJsonString(op_target_bills_formid);
      if (formidMap.containsKey(context.getTargetMainType().getName()))
        layout = formidMap.get(context.getTargetMainType().getName());
      else
        layout = getBillLayout();
    } else
      layout = getBillLayout();

    // 如果传入单据编号就取单据编号中的值
    // 否则按照规则中的取
    if (StringUtils.isNotBlank(op_target_bill_mobformid))
      layout_mob = op_target_bill_mobformid;
    else if (StringUtils.isNotBlank(op_target_bills_mobformid)) {
      // Unlike the desktop branch, a map without the target entity's key leaves the "_mob" default
      // in place and the rule's mobile layout is not consulted.
      Map<String, String> formidMap = fromJsonString(op_target_bills_mobformid);
      if (formidMap.containsKey(context.getTargetMainType().getName()))
        layout_mob = formidMap.get(context.getTargetMainType().getName());
    } else if (StringUtils.isNotBlank(mobTargetLayout)) {
      layout_mob = mobTargetLayout;
    }

    // Any chosen form id whose metadata does not exist is replaced by the entity-name default, so
    // both stored ids always name existing metadata or the defaults.
    layout = PushAndDrawUtil.isMetadataExist(layout) ? layout : getContext().getTargetMainType().getName();
    layout_mob = PushAndDrawUtil.isMetadataExist(layout_mob) ? layout_mob
        : getContext().getTargetMainType().getName() + "_mob";
    getResultManager().setTargetBillFormId(layout);
    getResultManager().setTargetBillMobFormId(layout_mob);
  }

  /**
   * Priority: bill-type layout, then the rule's target layout when allowed, then the target entity
   * name.
   */
  private String getBillLayout() {
    String billTypeLayout =getBillTypeLayout();
    if(StringUtils.isNotBlank(billTypeLayout)){
      return billTypeLayout;
    }
    String targetLayout = getRuleContext().getRule().getLinkEntityPolicy().getTargetLayout();
    boolean hasRuleLayout = StringUtils.isNotBlank(targetLayout);
    boolean isPushArgs = getContext().getInputArgs() instanceof PushArgs;
    // True for a push with more than one selected row and no rule id given, i.e. rules are matched
    // automatically.
    boolean batchPushAutoMatchRule = isPushArgs && ((PushArgs)getContext().getInputArgs()).getSelectedRows() != null && ((PushArgs)getContext().getInputArgs()).getSelectedRows().size() > 1 && StringUtils.isBlank(getContext().getInputArgs().getRuleId());
    boolean limitSingleRule = isPushArgs && ((PushArgs)getContext().getInputArgs()).getRuleIds() != null && ((PushArgs)getContext().getInputArgs()).getRuleIds().size() == 1;
    // The rule's layout is used unless auto-matching a batch; limiting the push to exactly one
    // rule id re-enables it. Example: three selected rows, blank rule id, ruleIds of size 1 gives
    // true.
    boolean useRuleLayout = hasRuleLayout && (!batchPushAutoMatchRule || limitSingleRule);
    return useRuleLayout ? targetLayout : getContext().getTargetMainType().getName();
  }


  /**
   * Blank input or any parse failure returns an empty map, so callers simply fall through to the
   * next source.
   */
  private Map<String, String> fromJsonString(String str) {
    try {
      if (StringUtils.isBlank(str))
        return new HashMap<String, String>(0);
      return SerializationUtils.fromJsonString(str, Map.class);
    } catch (Exception e) {
      return new HashMap<String, String>(0);
    }
  }


  /**
   * 从目标单数据中取单据类型，再按单据类型配置的布局方案找对应的表单编号
   */
  private String getBillTypeLayout() {
    String layoutId;
    BillEntityType targetMainType = getContext().getTargetMainType();
    // getBillType() holds the name of the target's bill-type field; a blank value means the target
    // has no bill type.
    if (StringUtils.isBlank(targetMainType.getBillType())) {
      return null;
    }
    // 获取目标单数据
    ExtendedDataEntitySet targetExtDataSet = getTargetExtendedDataEntities();
    // 获取表头数据
    ExtendedDataEntity[] headDataEntities =
        targetExtDataSet.FindByEntityKey(targetMainType.getName());
    if (headDataEntities == null || headDataEntities.length == 0) {
      return null;
    }
    // 获取单据类型id
    Long billTypeId = headDataEntities[0].getDataEntity().getLong(targetMainType.getBillType() + "_id");
    // A zero id is treated the same as no bill type.
    if (billTypeId == null || Long.compare(0L, billTypeId.longValue()) == 0)
      return null;

    ORM orm = ORM.create();
    QFilter[] filter = new QFilter[1];
    filter[0] = new QFilter("id", "=", billTypeId);
    // try-with-resources closes the DataSet on both the found and the not-found return.
    try (DataSet ds = orm.queryDataSet("BuildPushLayoutAction.getBillTypeLayout", "bos_billtype",
        "id, number, billformid, layoutsolution", filter)) {
      if (ds.hasNext()) {
        Row row = ds.next();
        layoutId = row.getString("layoutsolution");
      } else {
        return null;
      }
    }
    // The literal text "null", in any case, is treated as an empty layout solution.
    if (StringUtils.isBlank(layoutId) || StringUtils.equalsIgnoreCase("null", layoutId)) {
      return null;
    }
    // 按布局方案查找表单编号
    String billFormId = loadFormNumber(targetMainType.getName(), layoutId);
    if (StringUtils.isNotBlank(billFormId)) {
      return billFormId;
    }
    return null;
  }

  /**
   * Looks up the form design whose id is the layout solution and whose entity design number
   * matches the target entity, returning that form's number from the first row, or null when none
   * match.
   */
  private String loadFormNumber(String entityNumber, String layoutId) {

    StringBuilder sBuilder = new StringBuilder();
    sBuilder.append("SELECT t0.FId, t0.FNumber ");
    sBuilder
        .append("FROM T_META_FORMDESIGN t0 LEFT JOIN T_META_ENTITYDESIGN t1 on (t0.FEntityId = t1.FId)");
    sBuilder.append("WHERE t0.FId = ? AND t1.FNumber = ?");
    SqlParameter[] params = new SqlParameter[2];
    params[0] = new SqlParameter(":FId", Types.VARCHAR, layoutId);
    params[1] = new SqlParameter(":FNumber", Types.VARCHAR, entityNumber);

    ResultSetHandler<String> action = new ResultSetHandler<String>() {
      @Override
      public String handle(ResultSet rs) throws Exception {
        if (rs.next()) {
          return rs.getString("FNumber");
        }
        return null;
      }
    };
    return DB.query(DBRoute.meta, sBuilder.toString(), params, action);

  }


}
