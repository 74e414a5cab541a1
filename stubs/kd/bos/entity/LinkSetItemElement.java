// Stand-in for the host platform's link set item: a target entry and the link entry under it.
package kd.bos.entity;

import java.util.*;

public class LinkSetItemElement {
    private final String parentEntityKey;
    private final String linkEntityKey;
    private final List<String> ctrlFields = new ArrayList<>();

    public LinkSetItemElement(String parentEntityKey, String linkEntityKey) {
        this.parentEntityKey = parentEntityKey;
        this.linkEntityKey = linkEntityKey;
    }

    public String getParentEntityKey() { return parentEntityKey; }
    public String getLinkEntityKey() { return linkEntityKey; }
    public List<String> getCtrlFields() { return ctrlFields; }
}
