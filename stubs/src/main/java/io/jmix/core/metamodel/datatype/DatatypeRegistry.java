/*
 * Stand-in of the host framework (not its real code): datatypes by id and by Java class, with ISO
 * formats. Null formats as "", null or an empty text parses to null.
 */
package io.jmix.core.metamodel.datatype;

import java.math.BigDecimal;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Date;
import java.util.Map;
import java.util.function.Function;

import javax.annotation.Nullable;

import org.springframework.stereotype.Component;

@Component("core_DatatypeRegistry")
public class DatatypeRegistry {

    protected final Map<String, Datatype<?>> byId = Map.of(
            "date", new SimpleDatatype<>(Date.class, s -> new SimpleDateFormat("yyyy-MM-dd").parse(s),
                    d -> new SimpleDateFormat("yyyy-MM-dd").format(d)),
            "localDate", new SimpleDatatype<>(LocalDate.class, LocalDate::parse, Object::toString),
            "localDateTime", new SimpleDatatype<>(LocalDateTime.class, LocalDateTime::parse, Object::toString));

    protected final Map<Class<?>, Datatype<?>> byClass = Map.of(
            String.class, new SimpleDatatype<>(String.class, s -> s, s -> s),
            Long.class, new SimpleDatatype<>(Long.class, Long::valueOf, Object::toString),
            Integer.class, new SimpleDatatype<>(Integer.class, Integer::valueOf, Object::toString),
            Double.class, new SimpleDatatype<>(Double.class, Double::valueOf, Object::toString),
            Boolean.class, new SimpleDatatype<>(Boolean.class, Boolean::valueOf, Object::toString),
            BigDecimal.class, new SimpleDatatype<>(BigDecimal.class, BigDecimal::new, BigDecimal::toPlainString),
            Date.class, byId.get("date"),
            LocalDate.class, byId.get("localDate"),
            LocalDateTime.class, byId.get("localDateTime"));

    @SuppressWarnings("unchecked")
    public <T> Datatype<T> get(String id) {
        // An unknown id gives null in this stub, unlike Jmix, which throws
        // IllegalArgumentException.
        return (Datatype<T>) byId.get(id);
    }

    @SuppressWarnings("unchecked")
    public <T> Datatype<T> get(Class<T> javaClass) {
        // Only an exact class matches here and an unknown one gives null; Jmix also tries
        // supertypes and throws.
        return (Datatype<T>) byClass.get(javaClass);
    }

    protected interface Parser<T> {
        T parse(String text) throws Exception;
    }

    protected record SimpleDatatype<T>(Class<T> javaClass, Parser<T> parser, Function<T, String> formatter)
            implements Datatype<T> {

        @Override
        public String format(@Nullable Object value) {
            return value == null ? "" : formatter.apply(javaClass.cast(value));
        }

        @Nullable
        @Override
        public T parse(@Nullable String text) throws ParseException {
            if (text == null || text.isEmpty()) {
                return null;
            }
            try {
                return parser.parse(text);
            } catch (ParseException e) {
                throw e;
            } catch (Exception e) {
                throw new ParseException("Cannot parse \"" + text + "\" as " + javaClass.getSimpleName(), 0);
            }
        }

        @Override
        public Class<T> getJavaClass() {
            return javaClass;
        }
    }
}
