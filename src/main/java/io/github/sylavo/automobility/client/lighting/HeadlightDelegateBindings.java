/*
 * Records triples in which a reflective read of a field on an owner must return one exact object
 * reference, and freezes them into a set that can be rechecked. The Builder accepts captures until
 * one fails and then stays invalid for good. freeze throws unless every capture still holds at
 * that moment. A frozen instance rechecks all bindings in stillValid and, once any differs,
 * reports false on every later call.
 */
package io.github.sylavo.automobility.client.lighting;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

/**
 * A frozen observation of delegate fields. It is revoked as soon as any
 * observed field no longer holds the identical expected value.
 */
final class HeadlightDelegateBindings {
    /**
     * Shared instance for when nothing was captured; it has no bindings, so its stillValid stays
     * true.
     */
    static final HeadlightDelegateBindings EMPTY = new HeadlightDelegateBindings(new Binding[0]);
    private final Binding[] bindings;
    private boolean revoked;

    private record Binding(Object owner, Field field, Object expected) {
        boolean unchanged() {
            try {
                // Identity comparison, so an equal but distinct object counts as changed, and a
                // failed reflective read counts as changed too.
                return field.get(owner) == expected;
            } catch (IllegalAccessException | RuntimeException ignored) {
                return false;
            }
        }
    }

    private HeadlightDelegateBindings(Binding[] bindings) {
        this.bindings = bindings;
    }

    boolean stillValid() {
        if (revoked) return false;
        for (Binding binding : bindings) {
            if (!binding.unchanged()) {
                // Revocation is sticky: later calls return false without rereading the fields.
                revoked = true;
                return false;
            }
        }
        return true;
    }

    static final class Builder {
        private final ArrayList<Binding> bindings = new ArrayList<>();
        private boolean valid = true;

        boolean capture(Object owner, Field field, Object expected) {
            if (!valid) return false;
            // Static and primitive fields are refused; a primitive read comes back boxed, which
            // would defeat the identity check. The owner must also be an instance of the field's
            // declaring class.
            if (owner == null || field == null || expected == null || Modifier.isStatic(field.getModifiers())
                    || field.getType().isPrimitive() || !field.getDeclaringClass().isInstance(owner)) {
                valid = false;
                return false;
            }
            for (Binding previous : bindings) {
                // Recapturing the same owner and field adds nothing; the builder stays valid only
                // if the same expected reference is given and the field still holds it.
                if (previous.owner == owner && previous.field.equals(field)) {
                    valid &= previous.expected == expected && previous.unchanged();
                    return valid;
                }
            }
            // At most 256 distinct bindings; the 257th invalidates the whole builder.
            if (bindings.size() >= 256) {
                valid = false;
                return false;
            }
            Binding binding = new Binding(owner, field, expected);
            // The field must already hold the expected object when it is captured.
            if (!binding.unchanged()) {
                valid = false;
                return false;
            }
            bindings.add(binding);
            return true;
        }

        boolean stillValid() {
            if (!valid) return false;
            for (Binding binding : bindings) {
                if (!binding.unchanged()) {
                    valid = false;
                    return false;
                }
            }
            return true;
        }

        HeadlightDelegateBindings freeze() {
            if (!stillValid()) {
                throw new IllegalStateException("Revoked delegate observations");
            }
            // toArray copies the list, so the frozen set does not follow later builder changes.
            return bindings.isEmpty() ? EMPTY : new HeadlightDelegateBindings(bindings.toArray(Binding[]::new));
        }
    }
}
