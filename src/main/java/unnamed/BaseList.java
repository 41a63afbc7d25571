/*
 * An AbstractList whose size delegates to getSize; the constructor's modCount argument is not
 * stored.
 */
package unnamed;

import java.util.AbstractList;

public abstract class BaseList extends AbstractList {
    public BaseList(int modCount) {
    }

    public abstract int getSize();

    @Override
    public int size() {
        return getSize();
    }
}
