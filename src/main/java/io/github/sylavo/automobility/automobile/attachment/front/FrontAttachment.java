package io.github.sylavo.automobility.automobile.attachment.front;

import io.github.sylavo.automobility.automobile.attachment.FrontAttachmentType;
import io.github.sylavo.automobility.entity.AutomobileEntity;

/** A car's front attachment; the plain one does nothing. */
public class FrontAttachment {
	private final FrontAttachmentType<?> type;
	protected final AutomobileEntity automobile;

	public FrontAttachment(FrontAttachmentType<?> type, AutomobileEntity automobile) {
		this.type = type;
		this.automobile = automobile;
	}

	public FrontAttachmentType<?> type() {
		return type;
	}

	public AutomobileEntity automobile() {
		return automobile;
	}
}
