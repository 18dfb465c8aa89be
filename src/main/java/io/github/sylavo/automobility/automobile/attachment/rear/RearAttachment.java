package io.github.sylavo.automobility.automobile.attachment.rear;

import io.github.sylavo.automobility.automobile.attachment.RearAttachmentType;
import io.github.sylavo.automobility.entity.AutomobileEntity;

/** A car's rear attachment; the plain one does nothing. */
public class RearAttachment {
	private final RearAttachmentType<?> type;
	protected final AutomobileEntity automobile;

	public RearAttachment(RearAttachmentType<?> type, AutomobileEntity automobile) {
		this.type = type;
		this.automobile = automobile;
	}

	public RearAttachmentType<?> type() {
		return type;
	}

	public AutomobileEntity automobile() {
		return automobile;
	}
}
