// Stand-in for Controlify's InitContext: handed to entrypoints at init.
package dev.isxander.controlify.api.entrypoint;

public interface InitContext {
}
