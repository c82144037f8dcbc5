// Stand-in for the Tencent IM SDK: a message: its elements, time (seconds) and read flag.
package com.tencent.imsdk;

import java.util.ArrayList;
import java.util.List;

public class TIMMessage {
    private final List<TIMElem> elems = new ArrayList<>();
    /**
     * Here this is when the object was made, not a time from the server.
     */
    long time = System.currentTimeMillis() / 1000;
    boolean read;

    public void addElement(TIMElem elem) {
        elems.add(elem);
    }

    public int getElementCount() {
        return elems.size();
    }

    public TIMElem getElement(int i) {
        return elems.get(i);
    }

    public long timestamp() {
        return time;
    }

    public boolean isRead() {
        return read;
    }
}
