// Stand-in for the host platform's link set of a target bill type.
package kd.bos.entity;

import java.util.*;

public class LinkSetElement {
    private final List<LinkSetItemElement> items = new ArrayList<>();

    public List<LinkSetItemElement> getItems() { return items; }
}
