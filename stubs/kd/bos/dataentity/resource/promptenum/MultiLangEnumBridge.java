// Stand-in for the host platform's multilingual text bridge.
package kd.bos.dataentity.resource.promptenum;

public class MultiLangEnumBridge {
    private final String text;

    public MultiLangEnumBridge(String text, String key, String project) { this.text = text; }
    public String loadKDString() { return text; }

    @Override
    public String toString() { return text; }
}
