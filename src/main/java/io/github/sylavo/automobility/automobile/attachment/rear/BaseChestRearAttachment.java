package io.github.sylavo.automobility.automobile.attachment.rear;

/** Base of the rear attachments that carry a chest. */
public abstract class BaseChestRearAttachment extends RearAttachment {}
