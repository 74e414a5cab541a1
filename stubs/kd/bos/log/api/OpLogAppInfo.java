// Stand-in for the host platform's operation log entry.
package kd.bos.log.api;

import kd.bos.dataentity.resource.promptenum.MultiLangEnumBridge;

public class OpLogAppInfo extends AppLogInfo {
    public void setOpName(String opKey, MultiLangEnumBridge name) { setOpName(name == null ? null : name.loadKDString()); }

    public void setOpDesc(MultiLangEnumBridge fmt, String[] args) {
        String text = fmt == null ? null : fmt.loadKDString();
        values.put("opDesc", text == null || args == null || args.length == 0 ? text : String.format(text, (Object[]) args));
    }
}
