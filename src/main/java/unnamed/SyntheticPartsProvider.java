package unnamed;

import java.util.Collection;
import java.util.Collections;

import kotlin.jvm.functions.Function1;

public interface SyntheticPartsProvider {
    /** Supertypes of a class descriptor; the descriptors here record none. */
    Function1<Object, Collection> SUPERTYPES = descriptor -> Collections.EMPTY_LIST;
}
