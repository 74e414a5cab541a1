// Stand-in for the host platform's conversion plugin contract; every event has an empty default.
package kd.bos.entity.botp.plugin;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.botp.plugin.args.*;

public interface IConvertPlugIn {
    default void setOption(OperateOption option) {}

    default void afterGetSourceData(AfterGetSourceDataEventArgs e) {}

    default void beforeCreateLink(BeforeCreateLinkEventArgs e) {}

    default void afterCreateLink(AfterCreateLinkEventArgs e) {}

    default void afterBizRule(AfterBizRuleEventArgs e) {}
}
