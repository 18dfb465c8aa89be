package io.github.sylavo.automobility.automobile.attachment.rear;

/** A car's rear attachment; the plain one does nothing. */
public class RearAttachment {}
