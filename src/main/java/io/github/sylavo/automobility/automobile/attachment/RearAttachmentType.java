/*
 * Defines rear attachment kinds and their registry. Loading the class creates the registry with
 * EMPTY passed to it and then registers EMPTY under its own id, so EMPTY is present once the type
 * is used.
 */
package io.github.sylavo.automobility.automobile.attachment;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.attachment.rear.RearAttachment;
import io.github.sylavo.automobility.util.ContentRegistry;

import net.minecraft.resources.Identifier;

/** A kind of rear attachment, stored on a car as "rearAttachment" with its "type" id. */
public record RearAttachmentType<T extends RearAttachment>(Identifier id, AttachmentModel model) {
	public static final RearAttachmentType<RearAttachment> EMPTY = new RearAttachmentType<>(Automobility.rl("empty"),
		new AttachmentModel(Automobility.rl("rear_attachment/empty")));
	public static final ContentRegistry<RearAttachmentType<?>> REGISTRY = new ContentRegistry<>(EMPTY);

	static {
		REGISTRY.register(EMPTY.id(), EMPTY);
	}
}
