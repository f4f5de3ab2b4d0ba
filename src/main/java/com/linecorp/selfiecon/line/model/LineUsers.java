package com.linecorp.selfiecon.line.model;

import java.util.ArrayList;
import java.util.List;

/**
 * One list of friends or groups, as the server and the cache hold it: {"items": [...]}.
 */
public class LineUsers {
    public List<LineUser> items = new ArrayList<LineUser>();

    public boolean isEmpty() {
        return items.isEmpty();
    }
}
