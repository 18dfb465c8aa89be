/*
 * Defines front attachment kinds and their registry. Loading the class creates the registry with
 * EMPTY passed to it and then registers EMPTY under its own id, so EMPTY is present as soon as the
 * type is first used.
 */
package io.github.sylavo.automobility.automobile.attachment;

import io.github.sylavo.automobility.Automobility;
import io.github.sylavo.automobility.automobile.attachment.front.FrontAttachment;
import io.github.sylavo.automobility.util.ContentRegistry;

import net.minecraft.resources.Identifier;

/** A kind of front attachment, stored on a car as "frontAttachment" with its "type" id. */
public record FrontAttachmentType<T extends FrontAttachment>(Identifier id, AttachmentModel model) {
	public static final FrontAttachmentType<FrontAttachment> EMPTY = new FrontAttachmentType<>(Automobility.rl("empty"),
		new AttachmentModel(Automobility.rl("front_attachment/empty")));
	public static final ContentRegistry<FrontAttachmentType<?>> REGISTRY = new ContentRegistry<>(EMPTY);

	static {
		REGISTRY.register(EMPTY.id(), EMPTY);
	}
}
