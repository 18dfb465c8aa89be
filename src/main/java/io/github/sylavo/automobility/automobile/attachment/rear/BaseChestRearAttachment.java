package io.github.sylavo.automobility.automobile.attachment.rear;

import io.github.sylavo.automobility.automobile.attachment.RearAttachmentType;
import io.github.sylavo.automobility.entity.AutomobileEntity;

/** Base of the rear attachments that carry a chest. */
public abstract class BaseChestRearAttachment extends RearAttachment {
	protected BaseChestRearAttachment(RearAttachmentType<?> type, AutomobileEntity automobile) {
		super(type, automobile);
	}
}
