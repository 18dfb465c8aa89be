/*
 * Holds the model id that an attachment type is drawn with.
 */
package io.github.sylavo.automobility.automobile.attachment;

import net.minecraft.resources.Identifier;

public record AttachmentModel(Identifier modelId) {}
