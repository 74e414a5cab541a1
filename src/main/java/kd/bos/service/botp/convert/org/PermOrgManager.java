/*
 * Works out which organizations the current user may use when conversion creates bills of the
 * target main type held in MainOrgContext. loadPermOrgResult computes the answer once and caches
 * it in permOrgResult. If the target type is bound to the add-new permission and isHasRight
 * reports no pre-granted right, it asks PermissionServiceHelper for the user's permitted orgs for
 * the request's app and target type. Otherwise it returns a result that grants every org.
 * isHasRight reads the botp_hasright option variable and falls back to the PushArgs flag.
 */
package kd.bos.service.botp.convert.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.botp.runtime.PushArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.permission.api.HasPermOrgResult;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

class PermOrgManager {

  private MainOrgContext context;

  private static final Log log = LogFactory.getLog(PermOrgManager.class);

  /**
   * Filled on the first loadPermOrgResult call and never cleared, so later calls return the same
   * object even if options change.
   */
  private HasPermOrgResult permOrgResult = null;

  public PermOrgManager(MainOrgContext context) {
    this.context = context;
  }

  public HasPermOrgResult loadPermOrgResult() {
    log.info("Start check permission");
    if (permOrgResult != null)
      return permOrgResult;
    log.info("permOrgResult == null");
    boolean isBindNewPerm = PermissionServiceHelper
        .isBindingAddNewPermission(context.getTargetMainType().getName());
    // if the caller already has the right, skip the permission org check
    if (isHasRight()) {
      // A pre-granted right overrides the binding, so no per-org lookup is made.
      isBindNewPerm = false;
      log.info("isBindNewPerm = false");
    }

    if (isBindNewPerm) {
      // The request's user id must be numeric text; otherwise parseLong throws
      // NumberFormatException.
      long userId = Long.parseLong(RequestContext.get().getUserId());
      log.info("getAllPermOrgs: " + userId + "; "
          + context.getConvertContext().getInputArgs().getAppId() + "; "
          + context.getTargetMainType().getName() + "; 47156aff000000ac");
      // The user id, app id, target type name and a fixed literal passed here are exactly the
      // values logged just above.
      permOrgResult = PermissionServiceHelper.getAllPermOrgs(userId,
          context.getConvertContext().getInputArgs().getAppId(),
          context.getTargetMainType().getName(), "47156aff000000ac");
    } else {
      // Fallback result: hasAllOrgPerm is true and the org list is empty, so callers must check
      // hasAllOrgPerm before trusting the list.
      permOrgResult = new HasPermOrgResult() {
        @Override
        public boolean hasAllOrgPerm() {
          return true;
        }

        @Override
        public List<Long> getHasPermOrgs() {
          return new ArrayList<>();
        }
      };
    }
    return permOrgResult;
  }
 
  
  /**
   * A non-blank botp_hasright variable wins and is parsed by Boolean.parseBoolean, so any text
   * other than true in some case means false; a blank variable or no variable defers to
   * PushArgs.isHasRight. The cast throws ClassCastException for input args of another type.
   */
  public boolean isHasRight(){
    if(context.getConvertContext().getOption().containsVariable("botp_hasright")){
      String hasRight = context.getConvertContext().getOption().getVariableValue("botp_hasright", String.valueOf(false));
      // 非参数配置，而是调用隐藏状态传递
      if (StringUtils.isBlank(hasRight)) {
        return ((PushArgs) context.getConvertContext().getInputArgs()).isHasRight();
      }
      else {
        return Boolean.parseBoolean(hasRight);
      }
    }else{
      return ((PushArgs) context.getConvertContext().getInputArgs()).isHasRight();
    }
  }
}
