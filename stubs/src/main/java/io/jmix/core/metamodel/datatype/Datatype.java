/*
 * Stand-in of the host framework (not its real code): formats and parses values of one type.
 */
package io.jmix.core.metamodel.datatype;

import java.text.ParseException;

import javax.annotation.Nullable;

public interface Datatype<T> {

    String format(@Nullable Object value);

    @Nullable
    T parse(@Nullable String text) throws ParseException;

    Class<T> getJavaClass();
}
