// Stand-in for Controlify's FactProvider: something that provides guide facts.
package dev.isxander.controlify.api.guide;

public interface FactProvider<T> {
}
