// Stand-in for the host platform's conversion plugin contract; every event has an empty default.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.plugin.args.AfterBizRuleEventArgs;
import kd.bos.entity.botp.plugin.args.AfterCreateLinkEventArgs;
import kd.bos.entity.botp.plugin.args.AfterGetSourceDataEventArgs;
import kd.bos.entity.botp.plugin.args.BeforeCreateLinkEventArgs;

public interface IConvertPlugIn {
    default void setOption(OperateOption option) {
    }

    default void afterGetSourceData(AfterGetSourceDataEventArgs e) {
    }

    default void beforeCreateLink(BeforeCreateLinkEventArgs e) {
    }

    default void afterCreateLink(AfterCreateLinkEventArgs e) {
    }

    default void afterBizRule(AfterBizRuleEventArgs e) {
    }
}
