// Stand-in for the sectionedrecyclerview library (not served here): a section and its child items.
package com.intrusoft.sectionedrecyclerview;

import java.util.List;

public interface Section<C> {
    List<C> getChildItems();
}
