// Stand-in for the host platform's localized text.
package kd.bos.dataentity.entity;

public class LocaleString {
    private final String text;

    public LocaleString(String text) { this.text = text; }

    @Override
    public String toString() { return text == null ? "" : text; }
}
