/*
 * Accepts an object only when it is non-null; it is first cast to TLObject.
 */
package org.telegram.ui.Components;

import java.util.Objects;
import java.util.function.Predicate;

import org.telegram.tgnet.TLObject;

public final class AlertsCreatorNonNullPredicate implements Predicate {
    @Override
    public final boolean test(Object object) {
        return Objects.nonNull((TLObject) object);
    }
}
